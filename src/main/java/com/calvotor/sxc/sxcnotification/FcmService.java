/*
 * Receives Firebase Cloud Messaging data messages, forwards them to Unity as JSON, and turns them
 * into status bar notifications. It also holds static helpers for building, scheduling and
 * cancelling local notifications. onMessageReceived passes the data map to the Unity target
 * registered on SxcNotificationManager. Then, unless the NOTIFY_AUTO preference is false, it picks
 * an ID from a rotating range kept in the package's SharedPreferences and calls generate.
 * localPush and localPushUtc set an AlarmManager alarm whose broadcast LocalPushReceiver turns
 * into a generate call. cancelLocalPushNotification removes both the shown notification and the
 * pending alarm for an ID.
 */
package com.calvotor.sxc.sxcnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

/**
 * FCMハンドラ
 */
public class FcmService extends FirebaseMessagingService
{
    /**
     * メッセージ受信時処理
     * @param message : メッセージ本体
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // データ取得
        Map<String, String> data = message.getData();
        // Messages with a null or empty data map are skipped entirely: Unity gets no message and
        // no local notification is shown.
        if (data != null && !data.isEmpty())
        {
            // Unityへ送信
            SxcNotificationManager notificationManager = SxcNotificationManager.getInstance();
            if (notificationManager != null)
            {
                // The whole map becomes one JSON object with string values. For example, title=Hi
                // and badge=2 are sent as {"title":"Hi","badge":"2"}.
                JSONObject json = new JSONObject(data);
                final String jsonText = json.toString();
                // The Unity target is read once and copied into final locals, so the Runnable
                // below uses these values even if the manager's fields change later.
                final SxcNotificationManager.SendMessage sendMessage = notificationManager.sendMessage;
                if (sendMessage != null && sendMessage.name != null && sendMessage.method != null &&
                        !sendMessage.name.isEmpty() && !sendMessage.method.isEmpty())
                {
                    final String name = sendMessage.name;
                    final String callbackMethod = sendMessage.method;

                    Activity activity = UnityPlayer.currentActivity;
                    if (activity != null)
                    {
                        // onMessageReceived runs off the main thread, so the send is posted to the
                        // activity's UI thread. With no current activity the Unity message is
                        // dropped, but the notification below is still shown.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                UnityPlayer.UnitySendMessage(name, callbackMethod, jsonText);
                            }
                        });
                    }

                }
            }

            // 自動でローカルプッシュ通知を表示？
            String packageName = getPackageName();
            // The preferences file is named after the package, which is the same file generate
            // reads for its fallback channel and icon names.
            SharedPreferences settings = getSharedPreferences(packageName, Context.MODE_PRIVATE);

            // NOTIFY_AUTO defaults to true, so notifications are shown unless false has been
            // stored.
            boolean autoNotify = settings.getBoolean("NOTIFY_AUTO", true);
            if (!autoNotify)
                return;

            // IDs rotate within 1..max. With max 5 and a stored NOTIFY_ID of 5, next becomes 6,
            // exceeds 5 and wraps to 1, so the sixth notification replaces the first instead of
            // adding another.
            int currentNotificationId = settings.getInt("NOTIFY_ID", 0);

            int nextNotificationId = currentNotificationId + 1;
            int maxNotificationId = this.maxNotificationId;
            // The first message stores the constructor's default as NOTIFY_ID_MAX. Later messages
            // use the stored value, so changing that preference changes the range.
            if (settings.contains("NOTIFY_ID_MAX"))
                maxNotificationId = settings.getInt("NOTIFY_ID_MAX", maxNotificationId);
            else
            {
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("NOTIFY_ID_MAX", maxNotificationId);
                editor.apply();
            }

            if (nextNotificationId > maxNotificationId)
                nextNotificationId = 1;

            String title = data.get("title");
            String alert = data.get("alert");
            String channel = data.get("channel");
            String icon = data.get("small_icon");
            String largeIcon = data.get("large_icon");
            String sound = data.get("sound");
            // badge stays 0 when the data has no badge entry. A non-numeric badge string makes
            // parseInt throw NumberFormatException out of this method before generate is called.
            int badge = 0;
            // mid is handed to generate, which puts it on the launch intent.
            String mid = data.get("mid");

            String addBadgeText = data.get("badge");
            if (addBadgeText != null && !addBadgeText.isEmpty())
                badge = Integer.parseInt(addBadgeText);

            // ローカルプッシュ通知
            generate(getApplicationContext(), nextNotificationId, title, alert, channel, icon, largeIcon, badge, sound, mid, data);

            // NOTIFY_ID is saved whatever generate returned, so the ID advances even when no
            // notification was posted, for example because the channel is not registered.
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("NOTIFY_ID", nextNotificationId);
            editor.apply();
        }
    }
    /**
     * FCMトークン更新時
     * @param token : 新しいトークン
     */
    @Override
    public void onNewToken(String token)
    {
        super.onNewToken(token);
        SxcNotificationManager notificationManager = SxcNotificationManager.getInstance();
        // The token is passed to storeToken and also kept in the manager's token field for direct
        // reads.
        notificationManager.storeToken(token);
        notificationManager.token = token;
    }
    /**
     * The ring size starts at 5 and is only used until NOTIFY_ID_MAX has been written to
     * preferences.
     */
    public FcmService()
    {
        super();
        maxNotificationId = 5;
    }

    /**
     *  Play Servicesチェック
     */
    public boolean checkPlayServices()
    {
        // Unity's current activity is both the context for the availability check and the host for
        // any dialog, which is why both follow-up calls below need it non-null.
        Activity activity = UnityPlayer.currentActivity;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // SUCCESS means Play Services is available. Any other code returns false, even when no
        // activity exists to prompt the user.
        if (result != ConnectionResult.SUCCESS)
        {
            // For a user-resolvable error a dialog is shown, and makeGooglePlayServicesAvailable
            // is started whenever an activity exists.
            if (googleAPI.isUserResolvableError(result) && activity != null)
                googleAPI.getErrorDialog(activity, result,9000).show();
            if (activity != null)
                googleAPI.makeGooglePlayServicesAvailable(activity);
            return false;
        }
        else
            return true;
    }

    /**
     * 通知初期化
     * @param context : Context
     * @param channelId : チャンネルId
     * @param channelName : チャンネル名
     * @param channelDescription : チャンネルの説明文
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void initChannel(Context context, String channelId, String channelName, String channelDescription)
    {
        // 1.NotificatonChannelのインスタンス化
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // The importance is fixed at IMPORTANCE_DEFAULT. Calling this again with an existing ID
        // can update the name and description, but the platform keeps the original importance.
        channel.setDescription(channelDescription);

        // 2.NotificationManagerにチャンネルを登録
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, generate refuses to post until a channel with the ID it uses has
        // been created this way.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * ローカルプッシュ通知
     * @param context : Context
     * @param notificationId : 通知ID
     * @param title : 通知のタイトル
     * @param alert : 通知の本文
     * @param channel : チャンネル
     * @param icon_res_name : 小さい方のアイコンリソース名
     * @param icon_large_res_name : 大きい方のアイコンリソース名
     * @param badgeCount : バッジカウント
     * @param sound : 通知音のファイル名
     * @param mid : 起動Intentに付与するmid
     * @param mapData : 追加データ（launch, subtext等）
     * @return 0 : 成功   1 : NotificationManagerが無い、またはチャンネルが登録されていない
     */
    public static int generate(Context context, int notificationId, String title, String alert, String channel, String icon_res_name, String icon_large_res_name, int badgeCount, String sound, String mid, Map<String, String> mapData)
    {
        // The optional extras stay null unless mapData supplies them. LocalPushReceiver passes
        // null, so scheduled notifications get none of them and no launch option.
        String subText = null;
        String info = null;
        String bigContentTitle = null;
        String bigText = null;
        String summaryText = null;
        String launchOption = null;

        if (mapData != null)
        {
            launchOption = mapData.get("launch");
            subText = mapData.get("subtext");
            info = mapData.get("info");
            bigContentTitle = mapData.get("big-content-title");
            bigText = mapData.get("big-text");
            summaryText = mapData.get("summary-text");
        }

        String packageName = context.getPackageName();
        SharedPreferences settings = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);

        // ローカルプッシュ通知で引数が無いものは前回保存値から取得
        if (channel == null || channel.isEmpty())
            channel = settings.getString("NOTIFY_CHANNEL_ID", "");
        // Each missing name falls back to the value stored under its NOTIFY_* key. The stored
        // default is an empty string, so a name can still end up empty.
        if (icon_res_name == null || icon_res_name.isEmpty())
            icon_res_name = settings.getString("NOTIFY_SMALL_ICON", "");
        if (icon_large_res_name == null || icon_large_res_name.isEmpty())
            icon_large_res_name = settings.getString("NOTIFY_LARGE_ICON", "");
        // If both the argument and the preference are empty, the large icon falls back to the
        // resource name app_icon, which is then looked up as mipmap and then as drawable.
        if (icon_large_res_name == null || icon_large_res_name.isEmpty())
            icon_large_res_name = "app_icon";   // 大きいアイコンが無いときはデフォルトとしてapp_iconを表示する。

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return 1;

        // On O and later a channel is required: an empty name or an ID the manager does not know
        // returns 1 before any builder work. Below O the channel string goes to the builder
        // unchecked.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            // チャンネルが未登録なら通知しない
            if (channel == null || channel.isEmpty())
            {
                return 1;
            }
            NotificationChannel notificationChannel = null;
            try
            {
                // Any exception from the lookup is treated the same as an unknown channel.
                notificationChannel = manager.getNotificationChannel(channel);
            }
            catch(Exception e)
            {
                notificationChannel = null;
            }
            if (notificationChannel == null)
            {
                return 1;
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);

        if (title != null && !title.isEmpty())
            builder.setContentTitle(title);
        if (alert != null && !alert.isEmpty())
            builder.setContentText(alert);
        builder.setWhen(System.currentTimeMillis());

        Resources resources = context.getResources();
        int smallIcon = 0;
        if (icon_res_name != null && !icon_res_name.isEmpty())
        {
            // The small icon is looked up in the raw resource type, not drawable. A name that does
            // not resolve leaves smallIcon at 0.
            smallIcon = resources.getIdentifier(icon_res_name, "raw", packageName);
            if (smallIcon != 0)
                builder.setSmallIcon(smallIcon);
        }

        if (icon_large_res_name != null && !icon_large_res_name.isEmpty())
        {
            // The large icon is searched in mipmap first and in drawable second.
            int largeDrawable = resources.getIdentifier(icon_large_res_name,"mipmap",packageName);
            if (largeDrawable == 0)
                largeDrawable = resources.getIdentifier(icon_large_res_name,"drawable",packageName);
            if (largeDrawable != 0)
            {
                Bitmap largeBmp = BitmapFactory.decodeResource(resources, largeDrawable);
                if (largeBmp != null)
                    builder.setLargeIcon(largeBmp);

                // When no small icon resolved, the large icon's resource ID is reused as the small
                // icon. If neither resolves, no small icon is set.
                if (smallIcon == 0)
                    builder.setSmallIcon(largeDrawable);
            }
        }

        // A badgeCount of 0 is also set, and only negative values skip setNumber.
        if (badgeCount >= 0)
            builder.setNumber(badgeCount);

        boolean soundFlag = false;
        if (sound != null && !sound.isEmpty())
            soundFlag = true;

        // A custom sound is dropped while SxcActivity reports itself active, so notifications
        // built in the foreground are silent.
        if (soundFlag)
        {
            SxcActivity activity = SxcActivity.getActivity();
            if (activity != null && activity.isActive())
                soundFlag = false;
        }

        // 既定の通知音以外のデフォルト設定
        int defaults = ~Notification.DEFAULT_SOUND;

        // defaults starts as every bit except DEFAULT_SOUND, so vibration and lights follow the
        // system while sound stays off unless set here. A named raw sound is attached with
        // setSound. A name with no raw resource switches to DEFAULT_ALL, which plays the system
        // default sound.
        if (soundFlag)
        {
            int wavId = resources.getIdentifier(sound, "raw", packageName);
            if( wavId == 0)
            {
                defaults = Notification.DEFAULT_ALL;
            }
            else
            {
                Uri uri = Uri.parse("android.resource://" + packageName + "/raw/" + sound);
                builder.setSound(uri);
            }
        }

        if (subText != null && !subText.isEmpty())
            builder.setSubText(subText);
        if (info != null && !info.isEmpty())
            builder.setContentInfo(info);

        // The BigTextStyle is applied only if big-content-title, big-text or summary-text is
        // present. When big-text alone is missing, the expanded text falls back to the alert body.
        boolean isStyle = false;

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        if (bigContentTitle != null && !bigContentTitle.isEmpty())
        {
            bigTextStyle.setBigContentTitle(bigContentTitle);
            isStyle = true;
        }
        if (bigText != null && !bigText.isEmpty())
            isStyle = true;
        else
            bigText = alert;
        bigTextStyle.bigText(bigText);
        if (summaryText != null && !summaryText.isEmpty())
        {
            bigTextStyle.setSummaryText(summaryText);
            isStyle = true;
        }
        if (isStyle)
            builder.setStyle(bigTextStyle);

        // Tapping the notification removes it.
        builder.setAutoCancel(true);
        Intent resultIntent = new Intent(context, SxcActivity.class);
        // The notification extra records whether an SxcActivity instance existed when the
        // notification was built, not when it is tapped.
        resultIntent.putExtra("notification", SxcActivity.getActivity() != null);
        if (mid != null)
            resultIntent.putExtra("mid", mid);
        if (launchOption != null)
            resultIntent.putExtra("launchOption", launchOption);

        // Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent,
        // because extras are not part of PendingIntent matching. Tapping any of them therefore
        // delivers the extras of the most recently built one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(channel);

        Notification notification = builder.build();
        // Assigning defaults on the built Notification overrides whatever defaults the builder had
        // set.
        notification.defaults = defaults;

        if (manager == null)
            return 1;
        // Posting with an ID that is already shown replaces that notification.
        manager.notify(notificationId, notification);

        return 0;
    }

    /**
     * ローカルプッシュ通知
     * @param title : 通知のタイトル
     * @param message : 通知の本文
     * @param channel : チャンネル
     * @param smallIconName : 小さい方のアイコンリソース名
     * @param largeIconName : 大きい方のアイコンリソース名
     * @param badgeCount : バッジカウント
     * @param sound : 通知音のファイル名
     * @param delay : 通知までの待ち時間(ms)
     * @param id : スロットID
     * @return 常に0を返す
     */
    public static int localPush(String title, String message, String channel, String smallIconName, String largeIconName, int badgeCount, String sound, long delay, int id)
    {
        // delay is in milliseconds from now. For example, a delay of 60000 schedules the alarm one
        // minute after this call, and localPushUtc does the rest.
        long etime = System.currentTimeMillis() + delay;
        return localPushUtc(title, message, channel, smallIconName, largeIconName, badgeCount, sound, etime, id);
    }

    /**
     * ローカルプッシュ通知 UTC指定Ver
     * @param title : 通知のタイトル
     * @param message : 通知の本文
     * @param channel : チャンネル
     * @param smallIconName : 小さい方のアイコンリソース名
     * @param largeIconName : 大きい方のアイコンリソース名
     * @param badgeCount : バッジカウント
     * @param sound : 通知音のファイル名
     * @param utc : 通知時間
     * @param id : スロットID
     * @return 常に0を返す
     */
    public static int localPushUtc(String title, String message, String channel, String smallIconName, String largeIconName, int badgeCount, String sound, long utc, int id)
    {
        // getActivity must return an instance here, since its application context is used for the
        // intent and the system services.
        Context context = SxcActivity.getActivity().getApplicationContext();

        Intent intent = new Intent(context, LocalPushReceiver.class);
        // The action Sxc<id> together with request code id makes each slot a distinct
        // PendingIntent. Scheduling the same id again therefore replaces its extras and its alarm
        // rather than adding a second one.
        intent.setAction("Sxc" + id);

        intent.putExtra("EX_ID", id);
        intent.putExtra("EX_TITLE", title);
        intent.putExtra("EX_MSG", message);
        intent.putExtra("EX_CHANNEL", channel);
        intent.putExtra("EX_ICON", smallIconName);
        intent.putExtra("EX_ICONL", largeIconName);
        intent.putExtra("EX_WAV", sound);
        intent.putExtra("EX_BADGE", badgeCount);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // アラームへ登録
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds since the epoch and wakes the device when it
        // fires. On newer platform versions set lets the system defer delivery somewhat.
        alarmManager.set(AlarmManager.RTC_WAKEUP, utc, pendingIntent);

        return 0;
    }

    /**
     * ローカルプッシュ通知の登録解除
     * @param notificationId : 通知ID
     * @return 0 : 成功   1 : NotificationManagerが無い
     */
    public static int cancelLocalPushNotification(int notificationId)
    {
        int result = 0;

        Context context = SxcActivity.getActivity().getApplicationContext();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            result = 1;
        else
            manager.cancel(notificationId);

        // The intent must match localPushUtc's action and request code for AlarmManager.cancel to
        // find the alarm, and extras play no part in that match.
        Intent intent = new Intent(context, LocalPushReceiver.class);
        intent.setAction("Sxc" + notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled even when the manager was missing, so a result of 1 only means a
        // shown notification could not be removed.
        alarmManager.cancel(pendingIntent);

        return result;
    }

    /**
     * The default upper bound of the rotating notification ID range used by onMessageReceived.
     */
    private final int maxNotificationId;
}
