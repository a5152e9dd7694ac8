// Stand-in for the Play Store's billing service (the store can't be had here). It supports
// billing, owns nothing, and its buy screen never pays: only a test's own call marks a
// subscription owned (markOwned) or completes a purchase (completePurchase).
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreStandIn extends IInAppBillingService.Stub {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";

    private final Context context;
    private final ArrayList<String> ownedData = new ArrayList<>();
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private int orders;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 ? 0 : 3;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (String data : ownedData)
            signatures.add(sign(data));
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (ownedSkus.contains(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        Intent buyScreen = new Intent(PACKAGE + ".BUY").setPackage(PACKAGE).putExtra("sku", sku).putExtra("payload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    // The test's own call: the user owns this subscription from now on.
    public String markOwned(String sku, String payload) {
        try {
            String data = new JSONObject().put("orderId", "GPA.stand-in." + (++orders)).put("packageName", context.getPackageName())
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + orders).toString();
            ownedSkus.add(sku);
            ownedData.add(data);
            return data;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The test's own call: the buy screen for this sku pays, and this is what it answers.
    public Intent completePurchase(String sku, String payload) {
        String data = markOwned(sku, payload);
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", sign(data));
    }

    // Not the store's RSA signature: a digest that stands for it.
    private static String sign(String data) {
        return Integer.toHexString(data.hashCode());
    }
}
