/*
 * Tests the notification manager's static set-up calls against the device's notification manager
 * and the app's shared preferences. Those preferences are named after the package and hold the
 * token under sxc_fcm_token and the default channel ID under NOTIFY_CHANNEL_ID. Before each test
 * the activity is built and the Firebase info is set, with sender 1234, so the token can be
 * compared with what FirebaseInstanceId gives for that sender.
 */
package com.calvotor.sxc.sxcnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.calvotor.sxc.Device;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SxcNotificationManagerTest
{
    private SxcActivity activity;
    private NotificationManager notifications;
    private SharedPreferences settings;

    @Before
    public void start()
    {
        activity = Robolectric.buildActivity(SxcActivity.class).setup().get();
        notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        SxcNotificationManager.setFirebaseInitializeInfo("1234", "https://db", "project", "bucket", "app", "key");
    }

    @Test
    public void channelsAndGroupsAreCreatedAndCleared()
    {
        SxcNotificationManager.createChannelGroup("events", "Events");
        SxcNotificationManager.createChannel("sale", "events", "Sale", NotificationManager.IMPORTANCE_HIGH, "Sales");
        // An empty group name leaves the channel ungrouped, as the null group below shows.
        SxcNotificationManager.createChannel("plain", "", "Plain", NotificationManager.IMPORTANCE_LOW, null);
        // initChannel also creates a channel with a description, so the count below is three:
        // sale, plain and news, in one group.
        FcmService.initChannel(activity, "news", "News", "What is new");
        NotificationChannel sale = notifications.getNotificationChannel("sale");
        assertEquals("events", sale.getGroup());
        assertEquals("Sales", sale.getDescription());
        assertEquals(null, notifications.getNotificationChannel("plain").getGroup());
        assertEquals("What is new", notifications.getNotificationChannel("news").getDescription());
        assertEquals(3, notifications.getNotificationChannels().size());
        assertEquals(1, notifications.getNotificationChannelGroups().size());

        // Both clear calls are needed: channels and groups are removed separately.
        SxcNotificationManager.clearAllChannel();
        SxcNotificationManager.clearAllChannelGroup();
        assertTrue(notifications.getNotificationChannels().isEmpty());
        assertTrue(notifications.getNotificationChannelGroups().isEmpty());
    }

    @Test
    public void initializeFetchesAndStoresTheTokenAndMakesTheDefaultChannel() throws Exception
    {
        Device.installPlayServices();
        // With Play services present, the token is fetched and stored. Because no channel exists
        // yet, a Default channel is created and its ID saved.
        SxcNotificationManager.firebaseInitialize();
        String token = FirebaseInstanceId.getInstance().getToken("1234", "FCM");
        assertEquals(token, SxcNotificationManager.getInstance().getToken());
        assertEquals(token, settings.getString("sxc_fcm_token", ""));
        assertNotNull(notifications.getNotificationChannel("Default"));
        assertEquals("Default", settings.getString("NOTIFY_CHANNEL_ID", ""));
        assertTrue(new FcmService().checkPlayServices());

        // the Firebase app exists now: a repeated initialize is logged
        SxcNotificationManager.firebaseInitialize();
        // The error is logged and not thrown, so the test goes on.
        assertTrue(ShadowLog.getLogsForTag("SxcSmartBeat").get(0).throwable instanceof IllegalStateException);

        FcmService service = Robolectric.setupService(FcmService.class);
        // A renewed token replaces both the manager's copy and the stored one.
        service.onNewToken("renewed");
        assertEquals("renewed", SxcNotificationManager.getInstance().getToken());
        assertEquals("renewed", settings.getString("sxc_fcm_token", ""));
    }

    @Test
    public void withoutPlayServicesTheDialogShowsAndNoTokenIsFetched()
    {
        SxcNotificationManager.createChannel("sale", null, "Sale", NotificationManager.IMPORTANCE_HIGH, null);
        // Without Play services, initialize leaves the token empty, shows a dialog, and starts the
        // store page for Play services instead of fetching a token.
        SxcNotificationManager.firebaseInitialize();
        assertEquals("", SxcNotificationManager.getInstance().getToken());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("market://details?id=com.google.android.gms", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(new FcmService().checkPlayServices());
        // the app has a channel: no Default one
        assertEquals(null, notifications.getNotificationChannel("Default"));
    }
}
