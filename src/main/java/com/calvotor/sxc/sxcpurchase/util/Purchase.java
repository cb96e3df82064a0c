/*
 * Holds one purchase as the billing service returned it: the raw JSON and signature are kept
 * unchanged, and productId, orderId and purchaseToken are read out once at construction.
 */
package com.calvotor.sxc.sxcpurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入
 *   課金サービスが返した JSON と署名をそのまま保持する (検証はゲーム側で行う)
 */
public class Purchase
{
    private final String originalJson;
    private final String signature;
    private final String sku;
    private final String orderId;
    private final String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        // Malformed JSON throws JSONException here; a missing field does not, since optString then
        // returns an empty string.
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = json.optString("productId");
        this.orderId = json.optString("orderId");
        this.token = json.optString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getSku()
    {
        return sku;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getToken()
    {
        return token;
    }
}
