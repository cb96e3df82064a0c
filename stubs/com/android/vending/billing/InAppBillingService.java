/*
 * Stand-in for Google Play's in-app billing service (the Play Store's), which no machine here has.
 * The example and tests register it with Robolectric as the device's. It answers unpaid: its products
 * are the ones its caller lists, nothing is owned at first, and getBuyIntent only opens a purchase
 * screen. A purchase becomes paid only through pay(), a test's own call, which gives what that screen
 * would return and makes the item owned until it is consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub
{
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    private static final int OK = 0;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> pendingPayloads = new LinkedHashMap<String, String>();
    /** Owned purchases: token to purchase data. */
    private final Map<String, String> owned = new LinkedHashMap<String, String>();

    public InAppBillingService(Context context)
    {
        this.context = context;
    }

    /** Lists a product of the store, its price given in micros of the currency. */
    public synchronized void addProduct(String sku, String type, String title, String description, long priceMicros, String currencyCode)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        Currency currency = Currency.getInstance(currencyCode);
        format.setCurrency(currency);
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        try
        {
            products.put(sku, new JSONObject()
                    .put("productId", sku).put("type", type).put("title", title).put("description", description)
                    .put("price", format.format(priceMicros / 1000000.0))
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A test's own call: the user pays on the purchase screen that getBuyIntent opened for sku. Gives
     * the screen's result data, and the item is owned until it is consumed.
     */
    public synchronized Intent pay(String sku) throws JSONException
    {
        if (!pendingPayloads.containsKey(sku))
            throw new IllegalStateException("no purchase screen is open for " + sku);
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token.substring(0, 18)).put("packageName", context.getPackageName())
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", pendingPayloads.remove(sku)).put("purchaseToken", token).toString();
        owned.put(token, data);
        return new Intent().putExtra("RESPONSE_CODE", OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : DEVELOPER_ERROR;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            JSONObject product = products.get(sku);
            if (product != null && type.equals(product.optString("type")))
                details.add(product.toString());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        JSONObject product = products.get(sku);
        if (product == null || !type.equals(product.optString("type")))
        {
            bundle.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
            return bundle;
        }
        for (String data : owned.values())
        {
            if (sku.equals(skuOf(data)))
            {
                bundle.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                return bundle;
            }
        }
        pendingPayloads.put(sku, developerPayload);
        Intent screen = new Intent(PURCHASE_ACTION).setPackage(PACKAGE).putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> datas = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        // continuationToken is ignored and every owned purchase comes back in one bundle with no
        // INAPP_CONTINUATION_TOKEN, whereas Google Play's service pages a long list through that
        // token.
        for (String data : owned.values())
        {
            String sku = skuOf(data);
            if (!type.equals(products.get(sku).optString("type")))
                continue;
            items.add(sku);
            datas.add(data);
            signatures.add(sign(data));
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) == null ? ITEM_NOT_OWNED : OK;
    }

    private static String skuOf(String data)
    {
        try
        {
            return new JSONObject(data).getString("productId");
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The store's signature over the purchase data; here a digest, as this stand-in holds no key. */
    private static String sign(String data)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
