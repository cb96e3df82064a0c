/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine is not rebuilt here).
 * UnitySendMessage records each message in order, as "gameObject.method(message)", and logs it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
    public static Activity currentActivity;

    /** What reached Unity, oldest first. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        String text = gameObject + "." + method + "(" + message + ")";
        messages.add(text);
        Log.i("Unity", "UnitySendMessage " + text);
    }
}
