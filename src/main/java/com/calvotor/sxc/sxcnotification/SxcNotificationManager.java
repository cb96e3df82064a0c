/*
 * Connects a Unity app to Android push notifications. Static setters store the Firebase options
 * and Pnote credentials, and firebaseInitialize then builds a FirebaseApp, checks Google Play
 * services, fetches an FCM token (falling back to a stored one) and creates a default channel on
 * API 26+. The activity delegate callbacks pull a "mid" extra from launch and new intents,
 * register the device with PnoteUtil using the token, and registDeviceCallback then sends a read
 * notice for that message. The setters must run before firebaseInitialize, and an instance must
 * already be constructed, because firebaseInitialize dereferences the static instance.
 */
package com.calvotor.sxc.sxcnotification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.calvotor.sxc.sxccommon.DebugUtil;
import com.calvotor.sxc.sxccommon.InterfaceActivityDelegate;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.calvotor.sxc.sxcsmartbeat.SxcSmartBeat;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Serves both as an activity lifecycle delegate and as the registration callback handed to
 * PnoteUtil; the live object is reachable through the static instance field.
 */
public class SxcNotificationManager implements InterfaceActivityDelegate, PnoteUtil.RegistDeviceCallback {

    /**
     * Set by the constructor and cleared by destroyInstance and onDestroy; firebaseInitialize uses
     * it without a null check.
     */
    private static SxcNotificationManager instance;

    /**
     * Firebase options written by setFirebaseInitializeInfo; gcmSenderId is also passed as the
     * authorized entity when requesting the FCM token.
     */
    private static String gcmSenderId;
    private static String databaseUrl;
    private static String projectId;
    private static String storageBucket;
    private static String applicationId;
    private static String apiKey;

    private FirebaseApp firebaseApp;

    /**
     * Written by the thread started in onCreate; stays null while the lookup runs, when it throws,
     * or when the user limits ad tracking, and it is read without any synchronization.
     */
    String advertisingId;
    Thread advertisingThread;
    /**
     * Holds the name and method pair recorded by setSendMessage.
     */
    SendMessage sendMessage = new SendMessage();

    /**
     * Pnote credentials and the noah id; the package-private getters return "" in place of null.
     */
    private static String pnoteAppId;
    private static String pnoteAppKey;
    private static String pnoteSecret;
    private static String noahId;

    /**
     * Current FCM token; it stays "" until firebaseInitialize sets it, and registerInBackground
     * does nothing while it is null or empty.
     */
    String token = "";

    /**
     * Message id from the "mid" extra of the latest intent with extras; kept until
     * registDeviceCallback sends the read notice, then reset to null.
     */
    private String pendingMid = null;

    final class SendMessage {
        String name;
        String method;
    }

    public SxcNotificationManager() {
        instance = this;
    }

    static String getPnoteAppId() {
        return pnoteAppId == null ? "" : pnoteAppId;
    }

    static String getPnoteAppKey() {
        return pnoteAppKey == null ? "" : pnoteAppKey;
    }

    static String getPnoteSecret() {
        return pnoteSecret == null ? "" : pnoteSecret;
    }

    /**
     * Deletes every channel the app owns; returns at once below API 26, where channels don't
     * exist, and otherwise needs a non-null UnityPlayer.currentActivity.
     */
    public static void clearAllChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channelList = manager.getNotificationChannels();
        if (channelList == null || channelList.size() <= 0)
        {
            return;
        }

        for (int i = 0; i < channelList.size(); i++)
        {
            NotificationChannel channel = channelList.get(i);
            String channelId = channel.getId();
            manager.deleteNotificationChannel(channelId);
        }
    }

    /**
     * Same walk as clearAllChannel, but over channel groups.
     */
    public static void clearAllChannelGroup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannelGroup> channelGroupList = manager.getNotificationChannelGroups();
        if (channelGroupList == null || channelGroupList.size() <= 0)
        {
            return;
        }

        for (int i = 0; i < channelGroupList.size(); i++)
        {
            NotificationChannelGroup channelGroup = channelGroupList.get(i);
            String channelId = channelGroup.getId();
            manager.deleteNotificationChannelGroup(channelId);
        }
    }

    /**
     * A null or empty groupId or description is simply not applied, so createChannel("news", "",
     * "News", IMPORTANCE_DEFAULT, null) yields an ungrouped channel with no description.
     */
    public static void createChannel(String id, String groupId, String name, int importance, String description) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        if (groupId != null && !groupId.isEmpty())
        {
            channel.setGroup(groupId);
        }
        if (description != null && !description.isEmpty())
        {
            channel.setDescription(description);
        }

        manager.createNotificationChannel(channel);
    }

    /**
     * Registers the group with the system; does nothing below API 26.
     */
    public static void createChannelGroup(String groupId, String groupName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }

        NotificationManager manager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannelGroup channelGroup = new NotificationChannelGroup(groupId, groupName);
        manager.createNotificationChannelGroup(channelGroup);
    }

    static String getNoahId()
    {
        return noahId == null ? "" : noahId;
    }

    public static void destroyInstance() {
        instance = null;
    }

    static SxcNotificationManager currentInstance() {
        return instance;
    }

    /**
     * Returns an editor for the preferences file named after the package, or null when there is no
     * current activity, application context or package name; callers skip the write in that case.
     */
    private static SharedPreferences.Editor getPreferencesEditor()
    {
        Activity context = UnityPlayer.currentActivity;

        if (context == null)
        {
            return null;
        }

        Context applicationContext = context.getApplicationContext();

        if (applicationContext == null)
        {
            return null;
        }

        String packageName = applicationContext.getPackageName();

        if (packageName == null || packageName.isEmpty())
        {
            return null;
        }

        SharedPreferences pref = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        return pref.edit();
    }

    // Firebase のトークン取得を初期化する
    public static void firebaseInitialize()
    {
        // Filled from the static fields, so setFirebaseInitializeInfo must run first or every
        // option is null.
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        builder.setGcmSenderId(gcmSenderId);
        builder.setDatabaseUrl(databaseUrl);
        builder.setProjectId(projectId);
        builder.setStorageBucket(storageBucket);
        builder.setApplicationId(applicationId);
        builder.setApiKey(apiKey);

        // An IllegalStateException from initializeApp is reported to SxcSmartBeat and the method
        // carries on, leaving firebaseApp at its previous value.
        try {
            instance.firebaseApp = FirebaseApp.initializeApp(UnityPlayer.currentActivity, builder.build());
        } catch (java.lang.IllegalStateException error) {
            SxcSmartBeat.logHandledException(UnityPlayer.currentActivity, error);
        }

        {
            // 登録完了時のコールバックを PnoteUtil に渡す
            PnoteUtil.setRegistDeviceCallback(instance);

            //駆動の端末か、端末の状態で利用不可能なら1、利用可能なら0
            int errorCode = 0;
            String token = null;

            // When Play services are unavailable, a resolvable error shows a dialog with request
            // code 9000, the services are requested, and errorCode becomes 1, so the token step is
            // skipped.
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            errorCode = availability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);

            // Google Play 開発者サービスが利用できない場合
            if(errorCode != ConnectionResult.SUCCESS) {
                if(availability.isUserResolvableError(errorCode)) {
                    availability.getErrorDialog(UnityPlayer.currentActivity, errorCode, 9000).show();
                }
                availability.makeGooglePlayServicesAvailable(UnityPlayer.currentActivity);
                errorCode = 1;
            } else {
                errorCode = 0;
            }

            // Token の取得
            if (errorCode == 0)
            {
                try {
                    // Synchronous call; an IOException is swallowed, leaving token null so the
                    // stored-token branch below runs.
                    token = FirebaseInstanceId.getInstance().getToken(gcmSenderId, "FCM");
                } catch (java.io.IOException e) {
                }

                Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();

                // token が取れなかった場合はストレージに保存されているtokenを取得してみる
                if(token == null || token == "") {
                    // ストレージに保存されている token を取得
                    String readToken = readStoredToken(applicationContext);

                    if(readToken != null && readToken != "") {
                        // The fallback only fills instance.token; nothing is written to storage on
                        // this path.
                        instance.token = readToken;
                    }
                }
                // token が取れた場合は
                else
                {
                    // ストレージに保存されている token を取得
                    String readToken = readStoredToken(applicationContext);

                    //  ストレージに保存されているtokenと取得したtokenが異なっている場合は
                    if (readToken != token && (token != null && readToken != null))
                    {
                        // 取得したtokenをストレージに保存
                        instance.storeToken(token);
                    }
                    // The fetched token becomes current whether or not it was written to storage.
                    instance.token = token;
                }
            }

            // Oreo(Android サポートレベル 26)以降であるか確認します。
            Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
            // On API 26+ with no channels yet, a channel with id "Default" is created and that id
            // is saved under NOTIFY_CHANNEL_ID, the same key setNotificationChannelID writes; if
            // any channel exists, neither is touched.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager)applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                List<android.app.NotificationChannel> list = manager.getNotificationChannels();
                if(list == null || list.size() <= 0)
                {
                    // チャンネルIDを設定します。
                    // ここでは、「Default」という名称にしています。
                    SharedPreferences preferences = applicationContext.getSharedPreferences(applicationContext.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    final String DEFAULT_CHANNEL_ID = "Default";
                    editor.putString("NOTIFY_CHANNEL_ID", DEFAULT_CHANNEL_ID);
                    editor.apply();

                    // ユーザに表示されるチャンネル名を設定します。
                    CharSequence name = "通知";

                    // チャンネルの重要度を設定します。
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    android.app.NotificationChannel channel = new android.app.NotificationChannel(DEFAULT_CHANNEL_ID, name, importance);

                    // チャンネルを作成します。
                    manager.createNotificationChannel(channel);
                }
            }
        }
    }

    /**
     * Same as currentInstance, but public.
     */
    public static SxcNotificationManager getInstance() {
        return instance;
    }

    /**
     * Only stores the values; they take effect at the next firebaseInitialize.
     */
    public static void setFirebaseInitializeInfo(String pGcmSenderId, String pDatabaseUrl, String pProjectId, String pStorageBucket, String pApplicationId, String pApiKey)
    {
        gcmSenderId = pGcmSenderId;
        databaseUrl = pDatabaseUrl;
        projectId = pProjectId;
        storageBucket = pStorageBucket;
        applicationId = pApplicationId;
        apiKey = pApiKey;
    }

    /**
     * Stored under NOTIFY_AUTO; skipped silently when getPreferencesEditor returns null.
     */
    public static void setNotificationAuto(boolean bool) {
        SharedPreferences.Editor prefEditor = getPreferencesEditor();

        if (prefEditor != null) {
            prefEditor.putBoolean("NOTIFY_AUTO", bool);
            prefEditor.apply();
        }
    }

    /**
     * A null or empty id is logged and rejected before anything is written under
     * NOTIFY_CHANNEL_ID.
     */
    public static void setNotificationChannelID(String channel_id)
    {
        if (channel_id == null || channel_id.isEmpty())
        {
            DebugUtil.VerboseLog.e("Unity", "Error SxcNotificationManager.setNotificationChannelID.  channel_id is null or empty.");
            return;
        }

        SharedPreferences.Editor prefEditor = getPreferencesEditor();
        if (prefEditor != null) {
            prefEditor.putString("NOTIFY_CHANNEL_ID", channel_id);
            prefEditor.apply();
        }
    }

    /**
     * Stored under NOTIFY_ID_MAX as given, with no range check.
     */
    public static void setNotificationIDMax(int max) {
        SharedPreferences.Editor prefEditor = getPreferencesEditor();

        if (prefEditor != null) {
            prefEditor.putInt("NOTIFY_ID_MAX", max);
            prefEditor.apply();
        }
    }

    /**
     * Stored by name only under NOTIFY_LARGE_ICON; the name is not checked against resources here.
     */
    public static void setNotificationLargeIconName(String iconName)
    {
        SharedPreferences.Editor prefEditor = getPreferencesEditor();
        if (prefEditor != null) {
            prefEditor.putString("NOTIFY_LARGE_ICON", iconName);
            prefEditor.apply();
        }
    }

    /**
     * Stored by name only under NOTIFY_SMALL_ICON, like the large icon.
     */
    public static void setNotificationSmallIconName(String iconName)
    {
        SharedPreferences.Editor prefEditor = getPreferencesEditor();
        if (prefEditor != null) {
            prefEditor.putString("NOTIFY_SMALL_ICON", iconName);
            prefEditor.apply();
        }
    }

    public static void settingNoahID(String pNoahId)
    {
        noahId = pNoahId;
    }

    /**
     * The argument order is key, id, secret, which differs from the order of the fields.
     */
    public static void settingPnote(String pPnoteAppKey, String pPnoteAppId, String pPnoteSecret)
    {
        pnoteAppKey = pPnoteAppKey;
        pnoteAppId = pPnoteAppId;
        pnoteSecret = pPnoteSecret;
    }

    /**
     * Returns "" before firebaseInitialize has set a token, or the stored token when fetching
     * failed.
     */
    public String getToken()
    {
        return token;
    }
    
    /**
     * Always returns false.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    @Override
	public void onConfigurationChanged(Configuration config)
	{

	}
	
	/**
	 * Starts the advertising id lookup in the background, then handles the launch intent
	 * immediately, without waiting for the lookup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        advertisingId = null;
        // Any exception from getAdvertisingIdInfo is swallowed, so advertisingId stays null.
        advertisingThread = new Thread (new Runnable(){
            public void run(){
                Activity activity = UnityPlayer.currentActivity;
                AdvertisingIdClient.Info adInfo = null;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (Exception e) {
                }

                if (adInfo != null){
                    if(adInfo.isLimitAdTrackingEnabled()){
                        // ユーザーが広告トラッキングを制限している場合
                        advertisingId = null;
                    } else {
                        advertisingId = adInfo.getId();
                    }
                }
            }
        });
        advertisingThread.start();

        // Pnie着信の引数有
        Intent intent = SxcActivity.getActivity().getIntent();
        // If no token has been set yet, registerInBackground returns false, and the mid waits in
        // pendingMid until a later registration completes.
        retrieveIntent(intent);
    }

    @Override
    public void onStart()
	{	
	
	}
	
	@Override
	public void onResume()
	{

	}

    @Override
	public void onPause()
	{

	}
	
	@Override
	public void onStop()
	{
	
	}
	
	@Override
	public void onDestroy()
	{
        // After this, currentInstance and getInstance return null until a new object is
        // constructed.
        instance = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle state)
	{

	}
	
	@Override
	public void onRestoreInstanceState(Bundle state)
	{

	}

    @Override
	public void onNewIntent(Intent intent)
	{
        // アプリ起動中のPne着信
        retrieveIntent(intent);
    }

    /**
     * Any intent carrying extras overwrites pendingMid, even one with no "mid" (which sets it to
     * null), and then re-registers this object as the callback and tries registration.
     */
    public void retrieveIntent(Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra != null) {
            pendingMid = extra.getString("mid");
            PnoteUtil.setRegistDeviceCallback(this);
            registerInBackground();
        }
    }

    /**
     * Sends the read notice at most once per pending mid, because the id is cleared afterwards and
     * a repeat callback returns early.
     */
    @Override
    public void registDeviceCallback() {
        // 登録完了後に呼び出されるメソッド
        if(this.pendingMid == null) {
            // 未処理のPnie着信がなければ何もしない
            return;
        }

        // 既読送信
        PnoteUtil.sendRead(UnityPlayer.currentActivity.getApplicationContext(), this.pendingMid);

        // 処理したメッセージのIDをクリア
        this.pendingMid = null;
    }

    /**
     * Returns false without calling PnoteUtil when no token is available; otherwise returns
     * registDevice's result.
     */
    public boolean registerInBackground() {
        if(token == null || token.isEmpty()) {
            return false;
        }
        return PnoteUtil.registDevice(UnityPlayer.currentActivity, token);
    }

    /**
     * Uses commit, which writes synchronously, unlike the apply calls used by the setters; the key
     * sxc_fcm_token is the one readStoredToken reads.
     */
    public void storeToken(String token) {
        SharedPreferences prefs = getPreferences(UnityPlayer.currentActivity.getApplicationContext());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("sxc_fcm_token", token);
        editor.commit();
    }

    /**
     * Returns "" when no token has been stored.
     */
    private static String readStoredToken(Context context) {
        SharedPreferences prefs = getPreferences(context);

        return prefs.getString("sxc_fcm_token", "");
    }

    /**
     * The file name comes from the given context's package, but the file is opened through
     * UnityPlayer.currentActivity, which must be non-null.
     */
    private static SharedPreferences getPreferences(Context context) {
        Activity activity = UnityPlayer.currentActivity;
        return activity.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the single shared SendMessage object in place.
     */
    public void setSendMessage(String name, String method) {
        sendMessage.name = name;
        sendMessage.method = method;
    }

    /**
     * deleteInstanceId runs first; unregistDevice runs even when it throws, and any exception
     * is swallowed.
     */
    public void unregisterInBackground() {
        // The application context is captured before the thread starts, so the thread never reads
        // UnityPlayer.currentActivity.
        final Context context = UnityPlayer.currentActivity.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                    } finally {
                        PnoteUtil.unregistDevice(context);
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
