package com.calvotor.sxc.sxcnotification;

/**
 * プロジェクトに含まれるリソースファイルへのインデックスです
 */
public final class R {
    private R() {
    }
}
