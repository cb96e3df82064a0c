/*
 * Tests FcmService's two ways of posting notifications: localPush schedules an alarm that posts
 * one later, and onMessageReceived posts one straight from a message's data while also forwarding
 * that data to Unity. Each test starts an activity and a service, and creates a channel named sale
 * that is set as the notification channel. Posted notifications are then checked by ID through the
 * notification manager. The generate tests call the posting method directly and check its return
 * value.
 */
package com.calvotor.sxc.sxcnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.calvotor.sxc.sxccommon.SxcActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FcmServiceTest
{
    private ActivityController<SxcActivity> controller;
    private SxcActivity activity;
    private ShadowNotificationManager notifications;
    private FcmService service;

    @Before
    public void start()
    {
        // UnityPlayer.messages is static and shared by every test, so it is emptied first.
        UnityPlayer.messages.clear();
        controller = Robolectric.buildActivity(SxcActivity.class).setup();
        activity = controller.get();
        notifications = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
        service = Robolectric.setupService(FcmService.class);
        SxcNotificationManager.createChannel("sale", null, "Sale", NotificationManager.IMPORTANCE_HIGH, null);
        // generate needs a channel to post into, so sale is created and made the default before
        // anything is posted.
        SxcNotificationManager.setNotificationChannelID("sale");
    }

    /**
     * Reads the arguments as key, value pairs. An odd count fails on the missing value, so callers
     * must pass whole pairs.
     */
    private void receive(String... keysAndValues)
    {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void localPushSetsAnAlarmThatPostsTheNotification()
    {
        // Taking the time before the call and again at the check bounds the trigger: it must be
        // 60000 ms after some moment between the two.
        long before = System.currentTimeMillis();
        FcmService.localPush("Stamina", "Full again", "", "", "", 4, "", 60000, 7);
        ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);

        alarms.fireAlarm(alarm);
        // Firing the alarm runs its pending intent; idling the looper lets the post finish before
        // ID 7 is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = notifications.getNotification(7);
        assertEquals("Stamina", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Full again", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("sale", notification.getChannelId());
        // The 4 passed to localPush becomes the notification's number, and the empty channel
        // argument fell back to sale.
        assertEquals(4, notification.number);

        // localPushUtc takes an absolute time instead of a delay. Cancelling IDs 7 and 8 removes
        // the posted notification and leaves no alarm scheduled.
        FcmService.localPushUtc("Later", "", "sale", "", "", 0, "", System.currentTimeMillis() + 5000, 8);
        FcmService.cancelLocalPushNotification(7);
        FcmService.cancelLocalPushNotification(8);
        assertNull(notifications.getNotification(7));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void remoteMessageReachesUnityAndPostsANotificationThatReopensTheApp() throws Exception
    {
        SxcNotificationManager.getInstance().setSendMessage("Push", "OnMessage");
        // setSendMessage above chose the Unity object and method, so the whole data arrives as
        // JSON at Push.OnMessage.
        receive("title", "Sale", "alert", "Half price", "mid", "m-1", "launch", "shop", "badge", "2");
        assertEquals(1, UnityPlayer.messages.size());
        assertTrue(UnityPlayer.messages.get(0).startsWith("Push.OnMessage({"));
        assertTrue(UnityPlayer.messages.get(0).contains("\"mid\":\"m-1\""));

        Notification notification = notifications.getNotification(1);
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent starts SxcActivity with mid copied over and launch renamed
        // launchOption.
        notification.contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(SxcActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m-1", tap.getStringExtra("mid"));
        assertEquals("shop", tap.getStringExtra("launchOption"));
    }

    @Test
    public void notificationIdsRotateUpToTheCapAndAutoOffPostsNone()
    {
        // With a cap of 2, IDs go 1, 2 and then back to 1. So a, b and c land on 1, 2 and 1: c
        // replaces a, and only two notifications remain.
        SxcNotificationManager.setNotificationIDMax(2);
        for (String title : new String[] { "a", "b", "c" })
            receive("title", title);
        assertEquals(2, notifications.getAllNotifications().size());
        assertEquals("c", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("b", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        SxcNotificationManager.setNotificationAuto(false);
        receive("title", "d");
        // With auto off, d would have taken ID 2 next, so finding b still there shows nothing was
        // posted.
        assertEquals("b", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void generateNeedsAChannelAndFallsBackToTheAppIcon()
    {
        // A channel name that does not exist makes generate return 1. An empty name falls back to
        // sale, and the call returns 0.
        assertEquals(1, FcmService.generate(activity, 3, "t", "x", "missing", "", "", 0, "", null, null));
        SxcNotificationManager.setNotificationSmallIconName("not_a_raw_resource");
        assertEquals(0, FcmService.generate(activity, 3, "t", "x", "", "", "", 0, "", null, null));
        int appIcon = activity.getResources().getIdentifier("app_icon", "mipmap", activity.getPackageName());
        Notification notification = notifications.getNotification(3);
        // An icon name that matches no raw resource leaves the app's mipmap app_icon as the small
        // icon, and a large icon is still set.
        assertEquals(appIcon, notification.getSmallIcon().getResId());
        assertTrue(notification.getLargeIcon() != null);
    }

    @Test
    public void customSoundIsDroppedWhileTheAppIsActive()
    {
        FcmService.generate(activity, 4, "t", "x", "", "", "", 0, "chime", null, null);
        // While the activity is active, defaults is ~DEFAULT_SOUND, meaning every default bit
        // except sound. After pause it is DEFAULT_ALL.
        assertEquals(~Notification.DEFAULT_SOUND, notifications.getNotification(4).defaults);
        controller.pause();
        FcmService.generate(activity, 5, "t", "x", "", "", "", 0, "chime", null, null);
        assertEquals(Notification.DEFAULT_ALL, notifications.getNotification(5).defaults);
    }
}
