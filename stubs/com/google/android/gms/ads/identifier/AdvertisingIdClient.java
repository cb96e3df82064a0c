/*
 * Stand-in for Play services' AdvertisingIdClient (no machine here has Play services): one random
 * advertising id for the device, ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient
{
    private static final String deviceId = UUID.randomUUID().toString();

    /**
     * Any thread works here; Play services throws IllegalStateException on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
    {
        return new Info(deviceId, false);
    }

    public static final class Info
    {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking)
        {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return limitAdTracking;
        }
    }
}
