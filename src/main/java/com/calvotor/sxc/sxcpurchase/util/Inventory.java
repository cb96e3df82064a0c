/*
 * Collects what one queryInventoryAsync run finds: product details and owned purchases, each keyed
 * by sku. IabHelper's worker fills it through the package-private adders, and its listener reads
 * it afterwards.
 */
package com.calvotor.sxc.sxcpurchase.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 所有している未消費の購入と、問い合わせたプロダクトの情報
 */
public class Inventory
{
    private final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    /**
     * Insertion order keeps the service's order in getAllPurchases; a second purchase with the
     * same sku replaces the value but keeps the first one's position.
     */
    private final Map<String, Purchase> purchaseMap = new LinkedHashMap<String, Purchase>();

    /**
     * @return null : 問い合わせていない、またはストアに無いプロダクト
     */
    public SkuDetails getSkuDetails(String sku)
    {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases()
    {
        return new ArrayList<Purchase>(purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details)
    {
        skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase)
    {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
