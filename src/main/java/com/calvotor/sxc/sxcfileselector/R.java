package com.calvotor.sxc.sxcfileselector;

/**
 * リソースクラス
 */
public final class R
{
    private R()
    {
    }

    /** string */
    public static final class string
    {
        /** コンストラクタ */
        private string ()
        {
        }

        /** アプリケーション名 */
        public static final int app_name = 2131558429;
    }
}
