/*
 * Stand-in for Firebase's FirebaseApp (Firebase needs Play services, which no machine here has):
 * one default app per process; a second initializeApp throws IllegalStateException, as Firebase does.
 */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp
{
    private static FirebaseApp defaultApp;

    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options)
    {
        this.context = context;
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options)
    {
        if (defaultApp != null)
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        defaultApp = new FirebaseApp(context.getApplicationContext(), options);
        return defaultApp;
    }
}
