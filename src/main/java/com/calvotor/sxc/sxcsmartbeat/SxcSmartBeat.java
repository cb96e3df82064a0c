/*
 * Writes a handled exception with its stack trace to the Android log at warning level, tagged
 * SxcSmartBeat, naming the package, or null when no context is given.
 */
package com.calvotor.sxc.sxcsmartbeat;

import android.content.Context;
import android.util.Log;

/**
 * ハンドル済み例外の報告
 *   クラッシュレポートのサービスは無いため、ログに書き込む
 */
public final class SxcSmartBeat
{
    private SxcSmartBeat()
    {
    }

    public static void logHandledException(Context context, Throwable exception)
    {
        Log.w("SxcSmartBeat", "Handled exception in " + (context == null ? "null" : context.getPackageName()), exception);
    }
}
