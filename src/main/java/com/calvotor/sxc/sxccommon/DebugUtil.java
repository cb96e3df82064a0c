/*
 * Static log helpers over android.util.Log: Log always writes, while VerboseLog writes errors only
 * when the constant IsDebug is true. With IsDebug false, VerboseLog calls do nothing.
 */
package com.calvotor.sxc.sxccommon;

/**
 * デバッグ用ログ出力
 */
public final class DebugUtil
{
    /**
     * Private so the class is never instantiated; only its static members are used.
     */
    private DebugUtil()
    {
    }

    /** デバッグログを出力するか */
    public static final boolean IsDebug = true;

    /** ログ出力 (android.util.Log へ書き込む) */
    public static class Log
    {
        public static void i(String tag, String message)
        {
            android.util.Log.i(tag, message);
        }

        public static void e(String tag, String message)
        {
            android.util.Log.e(tag, message);
        }
    }

    /** IsDebug の時だけ出力するログ */
    public static final class VerboseLog
    {
        public static void e(String tag, String message)
        {
            if (IsDebug)
                android.util.Log.e(tag, message);
        }
    }
}
