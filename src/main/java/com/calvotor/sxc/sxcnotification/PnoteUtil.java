/*
 * Sends device registration, read receipts and unregistration to a push server as form-encoded
 * POSTs to the configured address plus "/" plus a path. The address is read from the application's
 * manifest meta-data. Every request goes through post, which reads the address again, appends the
 * app id, key and secret from SxcNotificationManager, and counts only HTTP 200 as accepted.
 * registDevice works on a new thread and first waits for SxcNotificationManager's advertising-id
 * thread. sendRead and unregistDevice block the calling thread for the whole round trip.
 */
package com.calvotor.sxc.sxcnotification;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.calvotor.sxc.sxccommon.DebugUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pnote プッシュサーバーとの通信
 *   サーバーのアドレスはアプリの設定、マニフェストの application の meta-data
 *   "com.calvotor.sxc.pnote.SERVER_URL" で指定する
 */
public class PnoteUtil
{
    /** 端末登録の完了通知 */
    public interface RegistDeviceCallback
    {
        void registDeviceCallback();
    }

    public static final String SERVER_URL_KEY = "com.calvotor.sxc.pnote.SERVER_URL";

    /**
     * Static and shared by all callers; the worker in registDevice reads it once just before
     * posting, so a callback set after that read is not called for that registration.
     */
    private static RegistDeviceCallback registDeviceCallback;

    public static void setRegistDeviceCallback(RegistDeviceCallback callback)
    {
        registDeviceCallback = callback;
    }

    /**
     * 端末をバックグラウンドで登録し、サーバーが受理したらコールバックを呼ぶ
     * @return false : サーバーのアドレスが設定されていない
     */
    public static boolean registDevice(Context context, final String token)
    {
        // The worker outlives this call, so it keeps the application context rather than whatever
        // context was passed in.
        final Context applicationContext = context.getApplicationContext();
        // Checked up front only to produce the false return; post reads the address again on the
        // worker thread.
        if (serverUrl(applicationContext) == null)
            return false;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // 広告IDは SxcNotificationManager.onCreate で取得中なら待つ
                String advertisingId = null;
                SxcNotificationManager manager = SxcNotificationManager.currentInstance();
                if (manager != null)
                {
                    try
                    {
                        // join blocks this worker, not the caller, until the advertising-id thread
                        // ends; if interrupted it stops waiting and sends whatever advertisingId
                        // holds at that moment.
                        if (manager.advertisingThread != null)
                            manager.advertisingThread.join();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    advertisingId = manager.advertisingId;
                }

                // LinkedHashMap keeps insertion order, so the body lists token, noah_id,
                // advertising_id and os, then the app_id, app_key and secret that post appends.
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("token", token);
                params.put("noah_id", SxcNotificationManager.getNoahId());
                params.put("advertising_id", advertisingId);
                params.put("os", "android");
                RegistDeviceCallback callback = registDeviceCallback;
                // The callback fires only when the server answered 200; failures are only logged
                // inside post.
                if (post(applicationContext, "regist", params) && callback != null)
                    callback.registDeviceCallback();
            }
        }).start();
        return true;
    }

    /**
     * メッセージ mid の既読を送信する (呼び出したスレッドで通信する)
     */
    public static void sendRead(Context context, String mid)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", storedToken(context));
        params.put("mid", mid);
        post(context, "read", params);
    }

    /**
     * この端末の登録を削除する (呼び出したスレッドで通信する)
     */
    public static void unregistDevice(Context context)
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("token", storedToken(context));
        post(context, "unregist", params);
    }

    /**
     * SxcNotificationManager.storeToken が保存したトークン
     */
    private static String storedToken(Context context)
    {
        // Reads the key sxc_fcm_token from the private preferences file named after the package,
        // falling back to the getString default when nothing was stored.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("sxc_fcm_token", "");
    }

    private static String serverUrl(Context context)
    {
        try
        {
            // metaData is null when the manifest declares no meta-data at all; that case gives the
            // same null as a missing key.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(SERVER_URL_KEY);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * アプリID・キー・シークレットを付けて POST する
     * @return true : サーバーが受理した
     */
    private static boolean post(Context context, String path, Map<String, String> params)
    {
        String url = serverUrl(context);
        if (url == null)
            return false;

        // These puts modify the caller's map; each public method builds a fresh map, so nothing
        // carries over between requests.
        params.put("app_id", SxcNotificationManager.getPnoteAppId());
        params.put("app_key", SxcNotificationManager.getPnoteAppKey());
        params.put("secret", SxcNotificationManager.getPnoteSecret());
        try
        {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (body.length() > 0)
                    body.append('&');
                // A null value, such as an advertising id that was never found, is sent as an
                // empty field rather than the text null. Only values are URL-encoded; keys are
                // written as they are. Example: a token "a b" is sent as token=a+b.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }

            // Example: a server setting S and the path read post to S/read.
            HttpURLConnection connection = (HttpURLConnection)new URL(url + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream output = connection.getOutputStream();
            output.write(body.toString().getBytes("UTF-8"));
            output.close();
            // getResponseCode sends the request and waits for the reply; any status other than
            // 200, including 201, counts as not accepted.
            int status = connection.getResponseCode();
            connection.disconnect();
            DebugUtil.Log.i("Unity", "PnoteUtil." + path + " status:" + status);
            return status == HttpURLConnection.HTTP_OK;
        }
        catch (IOException e)
        {
            DebugUtil.Log.e("Unity", "Error PnoteUtil." + path + " " + e);
            return false;
        }
    }
}
