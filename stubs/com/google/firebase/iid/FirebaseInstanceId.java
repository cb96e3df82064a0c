/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase needs Play services, which no machine here has):
 * issues one token per sender and gives the same one until deleteInstanceId.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String instanceId = UUID.randomUUID().toString();
    private final Map<String, String> tokens = new HashMap<String, String>();

    public static FirebaseInstanceId getInstance()
    {
        return instance;
    }

    /**
     * Returns at once on any thread; Firebase blocks on the network and refuses the main thread
     * with IOException.
     */
    public synchronized String getToken(String senderId, String scope) throws IOException
    {
        if (senderId == null || senderId.isEmpty())
            throw new IOException("INVALID_SENDER");
        String token = tokens.get(senderId);
        if (token == null)
        {
            token = instanceId + ":" + scope + "-" + UUID.randomUUID();
            tokens.put(senderId, token);
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException
    {
        tokens.clear();
        instanceId = UUID.randomUUID().toString();
    }
}
