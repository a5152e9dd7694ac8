/*
 * Talks to the Play Store billing service through its AIDL interface. setup binds the service and
 * reports whether subscriptions are supported. queryInventory pages through owned purchases and
 * keeps those whose ids were asked for. purchase opens the store's buy screen, and
 * handleActivityResult turns that screen's result into a Purchase. The other calls use the service
 * stored in onServiceConnected, so setup must have connected first; release unbinds. Listeners run
 * synchronously on the calling thread, except the setup result after a successful bind, which
 * comes from the connection callback.
 */
package com.pelmevex.app.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.pelmevex.app.utils.ErrorLogger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service (API 3): binds it, reads the owned
 * subscriptions and starts the store's buy screen. The store signs each purchase; the app's server
 * checks the signature, so the public key given here is not used on the device.
 */
public class BillingProcessor {
    private static final int API_VERSION = 3;
    private static final String SUBS = "subs";

    private final Context context;
    private boolean enabled;
    private IInAppBillingService service;
    private ServiceConnection connection;
    /**
     * Stays -1 until a buy screen starts. Together with the listener check, this keeps other
     * activity results from being taken as purchase answers.
     */
    private int purchaseRequestCode = -1;
    /**
     * Set only while a buy screen is open. handleActivityResult clears it before notifying, so a
     * repeated result is not delivered twice.
     */
    private PurchaseListener purchaseListener;

    public BillingProcessor(Context context, String publicKey) {
        // The application context keeps the bound service connection from holding the calling
        // activity.
        this.context = context.getApplicationContext();
    }

    // Logs each billing step when enabled.
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setup(final SetupFinishedListener listener) {
        // setPackage limits the bind intent to the Play Store package, so no other app's service
        // can answer it.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // Support is checked for subscriptions because purchase always asks for the
                    // "subs" type.
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), SUBS);
                } catch (RemoteException e) {
                    ErrorLogger.log(e);
                    response = BillingResult.ERROR;
                }
                log("billing supported: " + response);
                listener.onSetupFinished(new BillingResult(response));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // If no service resolves or the bind is refused, setup ends at once with
        // BILLING_UNAVAILABLE. Otherwise the result comes later from onServiceConnected. Because
        // of the short-circuit, no bind is tried when nothing resolves.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Cleared so release does not unbind a connection that was never bound.
            connection = null;
            log("billing service unavailable");
            listener.onSetupFinished(new BillingResult(BillingResult.BILLING_UNAVAILABLE));
        }
    }

    // Reads the owned purchases among the given product ids, subscriptions or one-time products.
    public void queryInventory(boolean subscriptions, List<String> skus, InventoryListener listener) {
        String type = subscriptions ? SUBS : "inapp";
        Inventory inventory = new Inventory();
        String continuationToken = null;
        try {
            // The store returns owned purchases in pages. A non-null continuation token asks for
            // the next page, and null ends the loop. For example, the first call returns token T,
            // and the call with T returns null, so there are two calls in all.
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), type, continuationToken);
                int response = owned.getInt("RESPONSE_CODE");
                // A failing page reports its own code, together with the purchases collected from
                // earlier pages.
                if (response != BillingResult.OK) {
                    listener.onInventoryReceived(new BillingResult(response), inventory);
                    return;
                }
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The two lists are parallel: signature i belongs to purchase data i.
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(type, data.get(i), signatures.get(i));
                    // Purchases with other product ids are dropped, so the inventory holds only
                    // the requested ones.
                    if (skus.contains(purchase.getProductId()))
                        inventory.addPurchase(purchase);
                }
                continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (continuationToken != null);
        } catch (RemoteException | JSONException e) {
            ErrorLogger.log(e);
            listener.onInventoryReceived(new BillingResult(BillingResult.ERROR), inventory);
            return;
        }
        listener.onInventoryReceived(new BillingResult(BillingResult.OK), inventory);
    }

    // Starts the store's buy screen for a subscription; its answer comes to handleActivityResult.
    public void purchase(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
        try {
            Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, SUBS, payload);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != BillingResult.OK) {
                listener.onPurchaseFinished(new BillingResult(response), null);
                return;
            }
            PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
            // Stored before launching, so the later activity result can be matched by its request
            // code.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The activity must pass its onActivityResult calls to handleActivityResult, or this
            // listener is never called.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            ErrorLogger.log(e);
            listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR), null);
        }
    }

    // True when the result is the answer to this processor's purchase.
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null)
            return false;
        PurchaseListener listener = purchaseListener;
        purchaseListener = null;
        // A missing result intent counts as ERROR; an intent without a RESPONSE_CODE extra counts
        // as OK.
        int response = data == null ? BillingResult.ERROR : data.getIntExtra("RESPONSE_CODE", BillingResult.OK);
        // A non-OK activity result is reported as USER_CANCELED, whatever code the intent carries.
        if (resultCode != Activity.RESULT_OK) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED), null);
        } else if (response != BillingResult.OK) {
            listener.onPurchaseFinished(new BillingResult(response), null);
        } else {
            try {
                Purchase purchase = new Purchase(SUBS, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                log("purchased " + purchase.getProductId());
                listener.onPurchaseFinished(new BillingResult(BillingResult.OK), purchase);
            } catch (JSONException | NullPointerException e) {
                ErrorLogger.log(e);
                listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR), null);
            }
        }
        // Returns true on failure too, because the request code matched and the result was handled
        // here.
        return true;
    }

    /**
     * Can be called more than once, and before a bind: the null check skips unbinding when there
     * is no connection.
     */
    public void release() {
        if (connection != null)
            context.unbindService(connection);
        connection = null;
        service = null;
    }

    private void log(String message) {
        if (enabled)
            ErrorLogger.log(message);
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onInventoryReceived(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }
}
