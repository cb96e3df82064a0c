/*
 * Callbacks that SxcActivity forwards to each plugin object, one for each Activity lifecycle
 * event. All return nothing except onActivityResult: when it returns true, later delegates and the
 * activity's superclass are not offered that result.
 */
package com.calvotor.sxc.sxccommon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * SxcActivityのライフサイクルを受け取るデリゲート
 */
public interface InterfaceActivityDelegate
{
    /**
     * @return true : 結果を処理した (以降のデリゲートには渡さない)
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onCreate(Bundle savedInstanceState);

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onResume();

    void onSaveInstanceState(Bundle outState);

    void onStart();

    void onStop();
}
