/*
 * Immutable record of one store purchase. It keeps the billing type, the raw receipt JSON and its
 * signature unchanged so they can be passed on, plus product and order ids read once from the
 * receipt.
 */
package com.pelmevex.app.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data (the receipt) and the store's signature of it.
 */
public class Purchase {
    private final String type;
    private final String receipt;
    private final String signature;
    private final String productId;
    private final String orderId;

    Purchase(String type, String receipt, String signature) throws JSONException {
        this.type = type;
        this.receipt = receipt;
        this.signature = signature;
        // A receipt that is not a JSON object throws JSONException. Missing productId or orderId
        // keys do not throw, because optString is used for both.
        JSONObject json = new JSONObject(receipt);
        productId = json.optString("productId");
        orderId = json.optString("orderId");
    }

    public String getType() {
        return type;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }
}
