/*
 * Walks the plug-in through one whole session, in the order the game's scripts would call it:
 * starting SxcActivity, picking a file, setting up billing and buying, managing notification
 * channels, fetching the Firebase token, posting local and remote pushes, and sending the Pnote
 * read when a notification is tapped. Each step ends with print, which drains the main looper and
 * then dumps and clears UnityPlayer.messages, so each block of output holds only what that step
 * caused. All steps share one activity, one billing service and one Pnote server, so their order
 * matters: for example, the tap in the Pnote step opens the notification that the remote-push step
 * posted.
 */
package com.calvotor.sxc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.calvotor.sxc.sxcfileselector.SxcFileSelector;
import com.calvotor.sxc.sxcnotification.FcmService;
import com.calvotor.sxc.sxcnotification.SxcNotificationManager;
import com.calvotor.sxc.sxcpurchase.PurchaseManager;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import pnote.PnoteServer;

/**
 * Runs the plug-in as the game's scripts would, in Unity's place, and prints what reached Unity and
 * what the device shows. Run it with: mvn -q test -Dtest=SxcExample
 */
@RunWith(RobolectricTestRunner.class)
public class SxcExample
{
    /**
     * Idling the main looper first lets queued callbacks run, so their Unity messages print under
     * this heading and not the next. Clearing the list afterwards keeps each heading's messages
     * apart.
     */
    private static void print(String what)
    {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + what);
        for (String message : UnityPlayer.messages)
            System.out.println("   Unity got  " + message);
        UnityPlayer.messages.clear();
    }

    /**
     * One long test in place of several small ones, because later steps reuse the activity, the
     * managers and the notifications that earlier steps created.
     */
    @Test
    public void run() throws Exception
    {
        // The device: Play services and the Play Store's billing service; the app's Pnote server.
        Device.installPlayServices();
        InAppBillingService billing = Device.installBilling();
        // The price is given in micros, and the same value is printed back by
        // getPriceAmountMicros. PurchaseManagerTest shows that 120000000 micros in JPY format as
        // ¥120, so this one should print as ¥480.
        billing.addProduct("gem_pack", "inapp", "Gem pack", "100 gems", 480000000L, "JPY");
        PnoteServer pnote = new PnoteServer("app-1", "key-1", "secret-1");
        // The Pnote server's reads and devices collections are what the last step waits on, so it
        // has to be running and known to Device before the plug-in sends anything.
        Device.setPnoteServer(pnote.start());

        // 1. Start
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class).setup();
        SxcActivity activity = controller.get();
        // isActive prints true because setup has resumed the activity, and both managers already
        // exist once it has started.
        print("start: active " + activity.isActive() + ", delegates " + PurchaseManager.getInstance().getClass().getSimpleName()
                + " and " + SxcNotificationManager.getInstance().getClass().getSimpleName());

        // 2. File pick
        SxcFileSelector selector = SxcFileSelector.showFileSelector("Files", "OnPicked", "OnError", "OnCancel", "Pick a save", "*/*", null);
        // The looper is idled so the picker request has been started before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The started intent is a chooser, and the actual document picker travels in its
        // EXTRA_INTENT.
        System.out.println("   device opened " + picker.intent.getParcelableExtra(Intent.EXTRA_INTENT));
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/12");
        // 2500 zero bytes are registered for the content URI, so the read after the result below
        // reports exactly 2500 bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(new byte[2500]));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
        print("file pick: " + selector.getBinData().length + " bytes read");
        // dispose drops the bytes the selector read; SxcFileSelectorTest shows getBinData
        // returning null afterwards.
        selector.dispose();

        // 3-6. Purchases
        PurchaseManager purchases = PurchaseManager.getInstance();
        purchases.initialize("Shop");
        Device.waitForBilling();
        // Setup finishes in the background, so the test waits for billing before it reads
        // canMakePayments and the error code.
        print("purchase set-up: canMakePayments " + purchases.canMakePayments() + ", error " + purchases.getErrorCode());
        purchases.addProductsId("gem_pack");
        purchases.requestProductsInfo();
        Device.waitForBilling();
        print("product info: " + purchases.getTitle("gem_pack") + " / " + purchases.getContent("gem_pack") + " / " + purchases.getPrice("gem_pack")
                + " / " + purchases.getPriceAmountMicros("gem_pack") + " " + purchases.getPriceCurrencyCode("gem_pack") + " / " + purchases.getProductType("gem_pack"));
        purchases.buy("gem_pack", "player-7");
        // buy opens the store's purchase screen through an intent sender; printing its request
        // code shows the 10001 that the next line answers with.
        System.out.println("   device opened the purchase screen, request code " + shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A cancelled result with no data plays the user leaving the purchase screen.
        // PurchaseManagerTest shows this sends TransactionCancelled and sets error code -1005.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        print("buy, the user backs out");
        // Nothing was bought, so both counts should print as 0.
        print("transactions: " + purchases.startTransactionCommit() + " to commit, " + purchases.getRemainingTransactionNum() + " remaining");

        // 7-8. Channels and settings
        SxcNotificationManager.createChannelGroup("events", "Events");
        SxcNotificationManager.createChannel("sale", "events", "Sale", NotificationManager.IMPORTANCE_HIGH, "Sales");
        FcmService.initChannel(activity, "news", "News", "What is new");
        NotificationManager notifications = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel channel : notifications.getNotificationChannels())
            System.out.println("   device has channel " + channel.getId() + " in group " + channel.getGroup());
        // Both calls together remove everything created above, including the channel made by
        // initChannel, so 0 channels are left.
        SxcNotificationManager.clearAllChannel();
        SxcNotificationManager.clearAllChannelGroup();
        print("channels cleared: " + notifications.getNotificationChannels().size() + " left");

        // 11. Token
        SxcNotificationManager.setFirebaseInitializeInfo("1234", "https://example-db", "example", "example-bucket", "app-1", "api-key");
        // firebaseInitialize uses the info set just before it. With Play services installed it
        // fetches the token that getToken returns.
        SxcNotificationManager.firebaseInitialize();
        SxcNotificationManager manager = SxcNotificationManager.getInstance();
        print("firebase: token " + manager.getToken() + ", Play services " + new FcmService().checkPlayServices());
        // With a cap of 3, remote pushes take IDs 1, 2, 3 and then 1 again, as FcmServiceTest
        // shows with a cap of 2.
        SxcNotificationManager.setNotificationIDMax(3);
        SxcNotificationManager.setNotificationSmallIconName("");

        // 9. Local push
        FcmService.localPush("Stamina", "Full again", "", "", "", 1, "", 60000, 100);
        // The local push with a delay of 60000 and ID 100 becomes one scheduled alarm about a
        // minute from now.
        ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        System.out.println("   device alarm at " + alarm.triggerAtTime + " for " + shadowOf(alarm.operation).getSavedIntent());
        // Firing the alarm directly posts the notification now, instead of waiting a minute.
        alarms.fireAlarm(alarm);
        print("local push fired");

        // 10. Remote push
        manager.setSendMessage("Push", "OnMessage");
        // The Bundle is the message's data. Title and alert become the notification's title and
        // text, mid is what Pnote receives when the notification is tapped, and launch comes back
        // as the launchOption extra.
        Bundle data = new Bundle();
        data.putString("title", "Sale");
        data.putString("alert", "Half price today");
        data.putString("mid", "m-42");
        data.putString("launch", "shop");
        Robolectric.setupService(FcmService.class).onMessageReceived(new RemoteMessage(data));
        print("remote push");
        // Both the local push, ID 100, and the remote push are listed here.
        for (Notification notification : shadowOf(notifications).getAllNotifications())
            System.out.println("   device shows " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        // Removes notification 100 and anything still scheduled under that ID.
        FcmService.cancelLocalPushNotification(100);

        // 12. Pnote: the user taps the notification
        SxcNotificationManager.settingPnote("key-1", "app-1", "secret-1");
        SxcNotificationManager.settingNoahID("noah-1");
        // The remote push took ID 1, the first in the rotation, so its content intent is the one
        // tapped here.
        shadowOf(notifications).getNotification(1).contentIntent.send();
        Intent tap = shadowOf(activity.getApplication()).getNextStartedActivity();
        // Passing the tap to the running activity as a new intent is what sends the read of m-42.
        // The wait holds until the server has recorded it.
        controller.newIntent(tap);
        Device.waitUntil(() -> pnote.reads.size() == 1);
        manager.unregisterInBackground();
        // Unregistering removes the device from the server in the background, so the test waits
        // for the devices map to empty.
        Device.waitUntil(() -> pnote.devices.isEmpty());
        print("pnote: reads " + pnote.reads);

        controller.pause().stop().destroy();
        // After destroy, getActivity should print null.
        print("shut down: activity " + SxcActivity.getActivity());
        pnote.stop();
    }
}
