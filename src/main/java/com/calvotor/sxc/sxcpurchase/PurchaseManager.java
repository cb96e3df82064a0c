/*
 * Runs in-app billing through IabHelper for a Unity caller and reports every result through
 * PurchaseCallback. initialize must run before the other calls, because it creates the helper and
 * the callback and starts setup. When setup succeeds, setup restores unconsumed purchases into the
 * purchases map. Product ids gathered with addProductsId are queried by requestProductsInfo, and
 * its listener caches each product's details as JSON for the getX lookups. Purchases from the
 * restore or from buy are keyed by order id or token. startTransactionCommit announces each key,
 * and finishTransactionCommit consumes that purchase, whose listener drops the entry and confirms.
 * Listener failures are only recorded in lastErrorCode, which is read through isError and
 * getErrorCode.
 */
package com.calvotor.sxc.sxcpurchase;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.calvotor.sxc.sxccommon.InterfaceActivityDelegate;
import com.calvotor.sxc.sxccommon.SxcActivity;
import com.calvotor.sxc.sxcpurchase.util.IabHelper;
import com.calvotor.sxc.sxcpurchase.util.IabResult;
import com.calvotor.sxc.sxcpurchase.util.Inventory;
import com.calvotor.sxc.sxcpurchase.util.Purchase;
import com.calvotor.sxc.sxcpurchase.util.SkuDetails;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入チャンネルマネージャー
 *
 */
public class PurchaseManager implements InterfaceActivityDelegate
{
    /**
     * Overwritten by every constructor call, so getInstance and destroyInstance act on the most
     * recently built manager.
     */
    static PurchaseManager instance;

    /**
     * Null until initialize runs.
     */
    private PurchaseCallback callback;

    IabHelper helper;

    /**
     * Kept in insertion order with duplicates. Only clearProductsId empties it.
     */
    private ArrayList<String> productIds = new ArrayList<String>();
    /**
     * Each successful product query appends to this list without clearing it. After repeated
     * queries the older entries come first, and every lookup returns the first match.
     */
    private ArrayList<JSONObject> productDetails =
    		new ArrayList<JSONObject>();
    /**
     * Keyed by transaction id. Insertion order is kept, so startTransactionCommit reports
     * purchases in the order they were stored.
     */
    private Map<String, Purchase> purchases =
    		new LinkedHashMap<String, Purchase>();

    /**
     * Becomes true once setup succeeds and the restore query has been started.
     */
    boolean ready;
    /**
     * Zero means no error. Otherwise it holds the response code of the last failed setup, query,
     * purchase or consume.
     */
    int lastErrorCode;

    private String developerPayload;

    public PurchaseManager()
    {
		instance = this;
	}

    /**
     * Nulls the helper so that later calls take their helper == null paths and a later initialize
     * builds a new helper.
     */
    final void disposeHelper()
    {
    	if ( helper != null )
    	{
    		helper.disposeWhenFinished();
    		helper = null;
    	}
    }

    /**
     * Releases only the helper. The instance and the purchases it stored stay in place.
     */
    public static void destroyInstance()
    {
    	if ( instance != null )
    	{
    		instance.disposeHelper();
    	}
    }

    public static PurchaseManager getInstance()
    {
    	return instance;
    }

    public void addProductsId(String productsId)
    {
    	productIds.add(productsId);
    }

    /**
     * Returns true once the purchase flow has been launched, not when it completes. The outcome
     * arrives in purchaseFinishedListener. Any exception, including the one thrown while the
     * helper is null, sends onPurchaseFailed and returns false.
     */
    public boolean buy(String productsId, String developerPayload)
    {
    	this.developerPayload = developerPayload;

    	try
    	{
			Activity activity = SxcActivity.getActivity();
	        helper.launchPurchaseFlow( activity, productsId,
	                               	10001, purchaseFinishedListener,
	                               	developerPayload );

	        return true;
		}
        catch ( Exception e )
        {
        	callback.onPurchaseFailed();
        }

        return false;
    }

    public boolean canMakePayments()
    {
        return ready;
    }

    public void clearError()
    {
    	lastErrorCode = 0;
    }

    public void clearProductsId()
    {
    	productIds.clear();

    	synchronized ( productDetails )
    	{
    		productDetails.clear();
    	}
    }

    /**
     * True only means that the helper and the purchase were non-null. A consume already in
     * progress is ignored silently. The real result comes back in consumeFinishedListener.
     */
    public boolean consumePurchase(Purchase purchase)
    {
        if ( ( helper == null ) || ( purchase == null ) )
        {
            return false;
        }

        try
        {
            helper.consumeAsync(purchase, consumeFinishedListener);
        }
        catch ( IabHelper.IabAsyncInProgressException e )
        {
        }

        return true;
    }

    /**
     * An unknown transaction id does nothing, and no callback is sent for it.
     */
    public synchronized void finishTransactionCommit(String transactionId)
    {
    	Purchase purchase = purchases.get(transactionId);

    	if ( purchase != null )
        {
    		 consumePurchase(purchase);
        }
    }

    /**
     * Scans the cached details linearly. Entries whose productId cannot be read are skipped.
     * Returns the description of the first match, or null when the id is null or not found.
     */
    public String getContent(String productsId)
    {
    	if ( productsId == null )
    	{
    		return null;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.getString("description");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return null;
    }

    public int getErrorCode()
    {
        return lastErrorCode;
    }

    /**
     * Returns the same first match as getContent, but reads the formatted price string.
     */
    public String getPrice(String productsId)
    {
    	if ( productsId == null )
    	{
    		return null;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.getString("price");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return null;
    }

    /**
     * Returns zero for a null id, for an unknown id, and for a missing field, since optLong
     * defaults to 0. For example, a price of 1.99 is stored as 1990000 micros.
     */
    public long getPriceAmountMicros(String productsId)
    {
    	if ( productsId == null )
    	{
    		return 0;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.optLong("price_amount_micros");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return 0;
    }

    public String getPriceCurrencyCode(String productsId)
    {
    	if ( productsId == null )
    	{
    		return null;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.getString("price_currency_code");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return null;
    }

    /**
     * Returns the SKU of the stored purchase, or null while the id is not stored.
     */
    public synchronized String getProductId(String transactionId)
    {
    	Purchase purchase = purchases.get(transactionId);
        if ( purchase != null )
        {
        	return purchase.getSku();
        }
        return null;
    }

    public String getProductType(String productsId)
    {
    	if ( productsId == null )
    	{
    		return null;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.getString("type");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return null;
    }

    /**
     * Returns the purchase's original JSON unchanged.
     */
    public synchronized String getReceipt(String transactionId)
    {
        Purchase purchase = purchases.get(transactionId);
        if ( purchase != null )
        {
	        String json = purchase.getOriginalJson();
	        return json;
        }

        return null;
    }

    public synchronized int getRemainingTransactionNum()
    {
        return purchases.size();
    }

    /**
     * Returns an empty string rather than null for an unknown id, unlike the other transaction
     * lookups.
     */
    public synchronized String getSignature(String transactionId)
    {
        Purchase purchase = purchases.get(transactionId);
        if ( purchase != null )
        {
    		return purchase.getSignature();
        }

        return "";
    }

    public String getTitle(String productsId)
    {
    	if ( productsId == null )
    	{
    		return null;
    	}

    	synchronized ( productDetails )
    	{
	    	for ( JSONObject details : productDetails )
	    	{
		    	try
		    	{
		    		if ( !productsId.equals(details.getString("productId")) )
		    		{
		    			continue;
		    		}

		    		return details.getString("title");
		    	}
		        catch ( JSONException e)
		        {
		        }
	    	}
    	}

        return null;
    }

    // カスタムコールバックGameObject名を指定して初期化実行
    public void initialize(String callbackObjectName)
    {
		// Reset before setup so that canMakePayments reads false until the async setup succeeds.
		// On a repeat call with an existing helper the setup block is skipped, so the flag remains
		// false.
		ready = false;

    	// 既にオブジェクトがある場合は何もしない
    	if ( helper == null )
    	{
    		// Activityを取得して、IabHelperインスタンスを生成
    		Activity activity = SxcActivity.getActivity();
        	helper = new IabHelper( activity.getApplicationContext(), "" );

        	// LogCatでのデバッグログ出力をONにする
        	helper.enableDebugLogging(true);

        	// 生成したIabHelperインスタンスの初期化処理を行う
        	helper.startSetup(new IabHelper.OnIabSetupFinishedListener()
    		{
    			@Override
    			public void onIabSetupFinished( IabResult result )
    			{
    				// On failure the helper is disposed, and ready stays false.
    				if ( !result.isSuccess() )
    				{
    					// 失敗時はインスタンスの破棄
    					disposeHelper();

        				lastErrorCode = result.getResponse();

    					return;
    				}

            		try
            		{
	    		        // 購入済アイテムのリストアを行う。
            			// ここで未消費アイテムリストを取得する。
	            		helper.queryInventoryAsync(restoreListener);
            		}
            		catch ( Exception e )
            		{
            		}

            		// Set as soon as the restore query starts, even if starting it threw. The
            		// purchases map may still be empty when canMakePayments first returns true.
            		ready = true;
    			}
    		});
    	}

    	// 受け取ったUnity側のGameObject名を使用して
        // コールバッククラスを生成
    	callback = new PurchaseCallback(callbackObjectName);
    }

    public boolean isError()
    {
    	return lastErrorCode != 0;
    }

    // 購入フロー実行時、結果をハンドリングするためのパイプ処理
    @Override
    public boolean onActivityResult(int requestCode, int resultCode,
    								Intent data)
    {
        // Returns false when there is no helper or when handling throws. Otherwise it returns
        // whatever the helper reports.
        if ( helper == null )
        {
        	return false;
        }

        try
        {
            return helper.handleActivityResult(requestCode, resultCode, data);
        }
        catch ( Exception e )
        {
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	}

    /**
     * The only lifecycle event this class acts on. The other overrides are empty.
     */
    @Override
    public void onDestroy()
    {
        destroyInstance();
	}

    @Override
    public void onNewIntent(Intent intent)
    {
	}

    @Override
    public void onPause()
    {
	}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
	}

    @Override
    public void onResume()
    {
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
	}

    @Override
    public void onStart()
    {
    	}

    @Override
    public void onStop()
    {
	}

    // プロダクト情報取得フロー
    // ここでIDをもとに、プロダクト名や価格などの情報を取得できる。
    public void requestProductsInfo()
    {
    	// With no helper, for example before setup or after a failed setup, the request fails at
    	// once through the callback.
    	if ( helper == null )
    	{
    		callback.onRequestFailed();
    		return;
    	}

        try
        {
        	helper.queryInventoryAsync( true, productIds, null,
        								productsInfoListener );
        }
        catch ( Exception e )
        {
        	callback.onRequestFailed();
        }
    }

    // 本体から送信された未消化のコンテンツ情報を読み出して、そのリスト数を返す。
    // このリスト数だけonTransactionCommitコールバックを呼び出す。
    public synchronized int startTransactionCommit()
    {
    	// Sends one onTransactionCommit per stored purchase and returns the count, which matches
    	// getRemainingTransactionNum at that moment. Entries stay in the map until a consume
    	// succeeds.
    	int committed = 0;

        for ( Map.Entry<String,Purchase> entry: purchases.entrySet() )
        {
        	callback.onTransactionCommit(entry.getKey());

        	committed++;
        }

    	return committed;
    }

    //
    // リスナークラスの定義
    //
    IabHelper.QueryInventoryFinishedListener restoreListener
    	= new IabHelper.QueryInventoryFinishedListener()
    {
    	@Override
    	public void onQueryInventoryFinished( IabResult result,
    										  Inventory inv )
    	{
    		// A restore failure only records the code. Unity gets no message for it.
    		if ( result.isFailure() )
    		{
    			//an error occurred
    			lastErrorCode = result.getResponse();

    		    return;
    		}

           List<Purchase> purchaseList = inv.getAllPurchases();
           if ( purchaseList != null )
           {
               for ( Purchase purchase: purchaseList )
               {
            	    // The order id wins when it is non-empty, otherwise the token is used. For
            	    // example, orderId "" and token "abc" give the key "abc". If both are empty or
            	    // null, the key is null.
            	    String transactionId = null;

            		String orderId = purchase.getOrderId();
            	    if ( ( orderId != null ) && !orderId.isEmpty() )
            	    {
            	    	transactionId = orderId;
            	    }
            	    else
            	    {
            	    	String token = purchase.getToken();
	            	    if
	            	    ( ( token != null ) && !token.isEmpty() )
	            	    {
	            	    	transactionId = token;
	            	    }
            	    }

            	    synchronized ( purchases )
            	    {
            	    	purchases.put(transactionId, purchase);
            	    }
               }
           }
    	}
    };

    IabHelper.QueryInventoryFinishedListener productsInfoListener
		= new IabHelper.QueryInventoryFinishedListener()
    {
		@Override
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory)
		{
			if ( result.isFailure() )
			{
				lastErrorCode = result.getResponse();

				callback.onRequestFailed();

				return;
			}

			// Stays true unless at least one requested id returns details. For example, ids [a, b]
			// with only b found still count as complete.
			boolean invalid = true;

  		    try
  		    {
				for ( String productsId: productIds )
				{
					SkuDetails details = inventory.getSkuDetails(productsId);
					if ( details != null )
					{
					   	// These keys are the ones the getX lookups read back.
					   	JSONObject detailsJson = new JSONObject();

					   	detailsJson.put("productId", details.getSku());
					   	detailsJson.put("price", details.getPrice());
					   	detailsJson.put("title", details.getTitle());
					   	detailsJson.put("description",
					   					details.getDescription());
					   	detailsJson.put( "price_currency_code",
					   					 details.getPriceCurrencyCode() );
					   	detailsJson.put("type", details.getType());
					   	detailsJson.put("price_amount_micros",
					   		  			details.getPriceAmountMicros());

					   	synchronized ( productDetails )
					   	{
					   		productDetails.add(detailsJson);
	
					   		invalid = false;
					   	}
					}
				}
		    }
		    catch ( Exception e )
		    {
		    	// The exception ends the loop, and the completion check below still runs.
		    	// onRequestFailed is then followed by complete or invalid, depending on whether an
		    	// entry was added first.
		    	callback.onRequestFailed();
		    }

		    if ( !invalid )
		    {
		    	callback.onRequestComplete();
		    }
		    else
		    {
		    	callback.onRequestInvalid();
		    }
		}
	};

	IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
		= new IabHelper.OnIabPurchaseFinishedListener()
	{
        @Override
        public void onIabPurchaseFinished(IabResult result,
        								  Purchase purchase)
        {
            if ( result.isFailure() )
            {
                lastErrorCode = result.getResponse();

                // This sorts every failure into cancel or fail. The result of the purchase is not
                // stored.
                int response = result.getResponse();
                // -1005 と 1 はユーザーによるキャンセル
                if ( ( response == -1005 ) ||
                	 ( response == 1 ) )
                {
                	callback.onPurchaseCanceled();
                }
                else
                {
                	callback.onPurchaseFailed();
                }

				return;
            }

            try
            {
      			// Sent before the purchase is keyed and stored. An exception during that step then
      			// also sends onPurchaseFailed.
      			callback.onPurchaseSuccess();

  		    	String transactionId = null;

        		String orderId = purchase.getOrderId();
      	    	if ( ( orderId != null ) && !orderId.isEmpty() )
      	    	{
      	    		transactionId = orderId;
      	    	}
      	    	else
      	    	{
	      	    	String token = purchase.getToken();
	      	    	if ( ( token != null ) && !token.isEmpty() )
	      	    	{
	      	    		transactionId = token;
	      	    	}
      	    	}

      	    	synchronized ( purchases )
      	    	{
      	    		purchases.put(transactionId, purchase);
      	    	}
            }
            catch ( Exception e )
            {
            	callback.onPurchaseFailed();
            }
        }
	};

	IabHelper.OnConsumeFinishedListener consumeFinishedListener
		= new IabHelper.OnConsumeFinishedListener()
	{
    	@Override
    	public void onConsumeFinished( Purchase purchase,
    								   IabResult result )
    	{
    		// A failed consume leaves the purchase in the map, so the next startTransactionCommit
    		// reports it again.
    		if ( !result.isSuccess() )
    		{
                lastErrorCode = result.getResponse();

				return;
    		}

    		// Uses the same order-id-then-token rule as the listeners that stored the purchase, so
    		// the removal hits the same key.
    		String transactionId = null;

    		String orderId = purchase.getOrderId();
    	    if ( ( orderId != null ) && !orderId.isEmpty() )
    	    {
    	    	transactionId = orderId;
    	    }
    	    else
    	    {
    	    	String token = purchase.getToken();
        	    if ( ( token != null ) && !token.isEmpty() )
        		{
        	    	transactionId = token;
        		}
    	    }

    	    synchronized ( purchases )
    	    {
    	    	purchases.remove(transactionId);
    	    }

    	    // Sent even when no entry was removed.
    	    callback.onFinishTransactionCommit(transactionId);

    		return;
    	}
	};
}
