/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (FCM needs Play services, which no machine
 * here has): a message whose data map holds the bundle's string entries.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage
{
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle)
    {
        this.bundle = bundle;
    }

    public Map<String, String> getData()
    {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet())
        {
            Object value = bundle.get(key);
            // Reserved keys stay here; Firebase drops from and google.-prefixed keys.
            if (value instanceof String)
                data.put(key, (String)value);
        }
        return data;
    }
}
