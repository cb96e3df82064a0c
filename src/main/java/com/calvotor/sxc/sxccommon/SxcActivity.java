/*
 * Unity's launch Activity, which creates the purchase and notification delegates in onCreate and
 * relays every lifecycle callback to them in array order. It also publishes the live instance
 * through a static field and tracks whether it is in the foreground. On the way in (create, start,
 * restore, resume, new intent) super runs before the delegates. On the way out (pause, stop,
 * destroy) the delegates run first, while the activity is still fully up.
 */
package com.calvotor.sxc.sxccommon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvotor.sxc.sxcnotification.SxcNotificationManager;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;
import com.unity3d.player.UnityPlayerActivity;

/**
 * 起動Activity
 *   プラグインのデリゲートを生成し、ライフサイクルを渡す
 */
public class SxcActivity extends UnityPlayerActivity
{
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance, so a
     * newer activity created before the old one is destroyed stays registered.
     */
    private static SxcActivity activity;

    /**
     * Starts empty rather than null, so every forwarding loop runs zero times until onCreate fills
     * it.
     */
    private InterfaceActivityDelegate[] delegates = new InterfaceActivityDelegate[0];

    private boolean active;

    /**
     * 生存中のインスタンス (破棄後は null)
     */
    public static SxcActivity getActivity()
    {
        return activity;
    }

    /**
     * @return true : 前面にある (onResume から onPause まで)
     */
    public boolean isActive()
    {
        return active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate, so code reached during Unity's setup can already find
        // this instance through getActivity.
        activity = this;
        super.onCreate(savedInstanceState);
        delegates = new InterfaceActivityDelegate[] { new PurchaseManager(), new SxcNotificationManager() };
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onStart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set after super.onResume and cleared before the delegates' onPause, so delegates see
        // true in their onResume and false in their onPause.
        active = true;
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onResume();
    }

    @Override
    protected void onPause()
    {
        active = false;
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onDestroy();
        if (activity == this)
            activity = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        for (InterfaceActivityDelegate delegate : delegates)
            delegate.onConfigurationChanged(newConfig);
    }

    /**
     * 結果を処理したデリゲートがあればそこで止める
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The first delegate that returns true ends the call: for example, if the purchase
        // delegate claims a request code, the notification delegate and super never see that
        // result.
        for (InterfaceActivityDelegate delegate : delegates)
        {
            if (delegate.onActivityResult(requestCode, resultCode, data))
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
