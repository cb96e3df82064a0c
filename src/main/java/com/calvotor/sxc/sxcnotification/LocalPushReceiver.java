/*
 * Turns the broadcast fired by an alarm from FcmService.localPushUtc into a notification. It reads
 * the EX_* extras that localPushUtc stored and calls FcmService.generate with the slot ID as the
 * notification ID, so a later alarm for the same slot replaces the shown notification.
 */
package com.calvotor.sxc.sxcnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * ローカルプッシュ受信
 *   ローカルプッシュを受け取ってNotificationManagerに通知
 */
public class LocalPushReceiver extends BroadcastReceiver
{
    /**
     * 通知
     * @param context : Context
     * @param intent : Intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle bundle = intent.getExtras();
        int id = bundle.getInt("EX_ID");
        String title = bundle.getString("EX_TITLE");
        String msg = bundle.getString("EX_MSG");
        String channel = bundle.getString("EX_CHANNEL");
        String icon = bundle.getString("EX_ICON");
        String icon_large = bundle.getString("EX_ICONL");
        String wav = bundle.getString("EX_WAV");
        int badge = bundle.getInt("EX_BADGE");

        // localPushUtc does not add a mid extra, so mid is null on that path.
        String mid = bundle.getString("mid");

        FcmService.generate(context, id, title, msg, channel, icon, icon_large, badge, wav, mid, null);
    }
}
