/*
 * Keys purchases by product id for lookups after a query. Only the same package can add to it, and
 * a repeated id replaces the earlier purchase.
 */
package com.pelmevex.app.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's owned purchases by product id.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getProductId(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
