/*
 * Stand-in for Firebase's FirebaseApp (Firebase needs Play services, which no machine here has):
 * one default app per process; a second initializeApp throws IllegalStateException, as Firebase does.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp
{
    private static FirebaseApp defaultApp;

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options)
    {
        if (defaultApp != null)
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        // Ignores context and options, which Firebase keeps.
        defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
