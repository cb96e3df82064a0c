/*
 * Talks to the Play Store's in-app billing service (API version 3, item type inapp only).
 * startSetup binds to the service; once its listener reports success, queryInventoryAsync,
 * launchPurchaseFlow and consumeAsync use the bound service object. Query and consume run on a
 * worker thread named IabHelper and return their results through a main-looper Handler. Only one
 * of them may run at a time: flagStartAsync takes the slot and finishAsync releases it, both under
 * the object's lock. Purchase results arrive through handleActivityResult, which the owning
 * activity must call from onActivityResult.
 */
package com.calvotor.sxc.sxcpurchase.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play アプリ内課金 (in-app billing version 3) のヘルパー
 *   Play ストアの課金サービスにバインドし、問い合わせと消費は別スレッドで行って
 *   結果をメインスレッドのリスナーへ返す
 */
public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are produced by this class itself, alongside service codes such as 0 and 3.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private final Context context;
    /**
     * Bound to the main looper, so finishAsync delivers listener calls on the main thread
     * whichever thread finishes the work.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    /**
     * Null until onServiceConnected, and again after disconnection or disposal; launchPurchaseFlow
     * and the worker threads call it directly, so they require a successful setup first.
     */
    private IInAppBillingService service;
    private ServiceConnection connection;

    /**
     * Guarded by the object's monitor: set by flagStartAsync and cleared on the main thread by
     * finishAsync; asyncOperation names the running job for the exception message.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * Set when disposeWhenFinished is called during a job, so the unbind waits until finishAsync
     * has cleared asyncInProgress.
     */
    private boolean disposeAfterAsync;

    /**
     * Remembered by launchPurchaseFlow so handleActivityResult can tell its result apart from
     * other activity results; only one pending purchase flow is tracked.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * @param base64PublicKey : 公開鍵 (受け取った購入をここでは検証しない: レシートと署名はゲーム側で検証する)
     */
    public IabHelper(Context context, String base64PublicKey)
    {
        // Only the application context is kept; base64PublicKey is not stored.
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLog = enable;
    }

    /**
     * 課金サービスへバインドし、結果をリスナーへ返す
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package limits the bind to the Play Store app, which hosts the billing
        // service.
        intent.setPackage("com.android.vending");
        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Called on the main thread when the bind completes, and the listener is called
                // from here, so setup finishes after startSetup has returned.
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try
                {
                    // Example: a device whose billing supports v3 for inapp returns 0, giving
                    // "Setup successful."; a RemoteException becomes -1001.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                }
                catch (RemoteException e)
                {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                logDebug("Billing service connected. isBillingSupported: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // Only the service reference is dropped; connection stays set, so
                // disposeWhenFinished still unbinds it.
                service = null;
            }
        };

        // No matching service, or a failed bind, reports code 3 synchronously, before startSetup
        // returns. connection is cleared so a later dispose does not unbind what was never bound.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            connection = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * 非同期処理が終わってからサービスのバインドを解除する
     */
    public synchronized void disposeWhenFinished()
    {
        // During a query or consume this only schedules the dispose; finishAsync calls back here
        // once asyncInProgress is false.
        if (asyncInProgress)
        {
            disposeAfterAsync = true;
            return;
        }
        logDebug("Disposing.");
        if (connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
        // Dropping the listener makes a later purchase result fall through handleActivityResult as
        // not handled.
        purchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * 未消費の購入と、querySkuDetails の時は moreItemSkus のプロダクト情報を問い合わせる
     * @param moreSubsSkus : 定期購入のプロダクト (このプラグインは定期購入を販売しないため使わない)
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        // Throws IabAsyncInProgressException on the caller's thread, before any worker starts, if
        // another query or consume has not finished.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory inventory = new Inventory();
                IabResult result;
                try
                {
                    int response = queryPurchases(inventory);
                    // Product details are requested only when the owned purchases were read
                    // successfully, querySkuDetails is true and the sku list is non-empty;
                    // otherwise the purchase code alone decides the result.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails && moreItemSkus != null && !moreItemSkus.isEmpty())
                        response = querySkuDetails(inventory, moreItemSkus);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The listener gets the inventory even on failure, holding whatever purchases were
                // added before the error.
                final IabResult finalResult = result;
                finishAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * 購入画面を開く。結果は handleActivityResult から listener へ返る
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
            throws RemoteException, IntentSender.SendIntentException
    {
        logDebug("Constructing buy intent for " + sku);
        // Runs on the calling thread and takes no async slot, so a running query or consume
        // neither blocks it nor is blocked by it.
        Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
        int response = buyIntentBundle.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            return;
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        // Stored before the launch so handleActivityResult can match the result; a second launch
        // before that result replaces both, and the first listener is never called.
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }

    /**
     * 購入画面の結果を処理する
     * @return false : launchPurchaseFlow の要求ではない
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A result whose code does not match, or one that arrives when no flow is pending, returns
        // false so the activity passes it on.
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;

        OnIabPurchaseFinishedListener listener = purchaseListener;
        // Cleared before any callback, so each purchase flow reports at most once.
        purchaseListener = null;
        logDebug("Purchase result. resultCode: " + resultCode);

        if (resultCode == Activity.RESULT_CANCELED)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as 0, and a missing data intent as -1002. Example:
        // RESULT_OK with no code extra and valid purchase data reports Success; code 0 with a
        // result other than RESULT_OK becomes -1006.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK)
            response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }

        Purchase purchase;
        try
        {
            // Any exception from parsing the purchase data is reported as -1002 instead of
            // escaping onActivityResult.
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        }
        catch (Exception e)
        {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * 購入を消費する
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        flagStartAsync("consume");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                try
                {
                    // The purchase token selects the purchase, and the service's code becomes the
                    // result unchanged.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase.getOriginalJson());
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, TAG).start();
    }

    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        // Purchases come in pages: each response may carry a continuation token for the next call,
        // and a null or empty token ends the loop. Example: two pages mean two calls, the second
        // passing the first page's token.
        String continuationToken = null;
        do
        {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK)
                return response;
            ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are paired by index.
            for (int i = 0; i < purchaseData.size(); i++)
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (continuationToken != null && !continuationToken.isEmpty());
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inventory, List<String> skus) throws RemoteException, JSONException
    {
        Bundle query = new Bundle();
        // All skus go into one request; they are copied because putStringArrayList takes an
        // ArrayList.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        // Skus missing from DETAILS_LIST get no entry, so getSkuDetails returns null for them.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inventory.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * synchronized pairs with the block in finishAsync, so testing and setting the flag is one
     * step across the caller's thread and the main thread.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException
    {
        if (asyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
        asyncInProgress = true;
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * 非同期処理を終了し、メインスレッドで結果を渡す
     */
    private void finishAsync(final Runnable deliver)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is cleared and any pending dispose runs before the listener is called,
                // so the listener may start the next query or consume, or dispose, straight away.
                synchronized (IabHelper.this)
                {
                    logDebug("Ending async operation: " + asyncOperation);
                    asyncInProgress = false;
                    if (disposeAfterAsync)
                    {
                        disposeAfterAsync = false;
                        // asyncInProgress is already false here, so this call unbinds instead of
                        // scheduling again.
                        disposeWhenFinished();
                    }
                }
                // Delivered outside the lock, on the main thread.
                deliver.run();
            }
        });
    }

    private void logDebug(String message)
    {
        if (debugLog)
            Log.d(TAG, message);
    }

    public static class IabAsyncInProgressException extends Exception
    {
        public IabAsyncInProgressException(String message)
        {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
