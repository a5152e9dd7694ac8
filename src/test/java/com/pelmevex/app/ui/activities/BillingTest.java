/*
 * Checks premium subscriptions end to end: buys go through StoreStandIn, the store's answer is fed
 * back as an activity result, and the server's view is read with api(). serverSaysPremium asks the
 * server to subscribe a number and takes every answer except the not_a_premium_member error as
 * premium, so a premium check also adds a subscription on the server. The two "not retried" tests
 * assert nothing; they fail only if work left running after destroy crashes.
 */
package com.pelmevex.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.ui.fragments.HowDoesItWorkFragment;
import com.pelmevex.app.ui.fragments.MyFollowUpsFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends AppTestBase {

    private boolean serverSaysPremium() throws Exception {
        return !"not_a_premium_member".equals(api("app.number.subscribe", new JSONObject().put("number", "12015550123").put("name", "A")).optString("error"));
    }

    @Test
    public void unpaidUsersSeeHowItWorksWhoseButtonGoesToBuyingWhereABuyEndsUnpaid() throws Exception {
        MainActivity activity = launchAndLoad();
        assertFalse(activity.isPremium());
        click(activity.findViewById(R.id.myFollowUpsButtonLayout));
        assertTrue(fragment(activity, HowDoesItWorkFragment.class).isVisible());

        click(activity.findViewById(R.id.updateToPremiumButtonLayout));
        // The upgrade button opens pager page 2, the same page buyMonthly reaches through
        // settingsButtonLayout, which holds the buy buttons.
        assertEquals(2, activity.mainPager.getCurrentItem());
        click(activity.findViewById(R.id.buyWeeklyPremiumButton));
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("weekly", buy.intent.getStringExtra("sku"));
        // A cancelled store screen must leave the user unpaid both in the app and on the server.
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(activity.isPremium());
        assertFalse(serverSaysPremium());
    }

    @Test
    public void anOwnedSubscriptionMakesTheUserPremium() throws Exception {
        // The subscription is owned before launch, so startup finds it, shows the follow-ups page
        // rather than the explainer, and reports it to the server.
        store.markOwned("monthly", "");
        MainActivity activity = launchAndLoad();
        assertTrue(activity.isPremium());
        assertTrue(fragment(activity, MyFollowUpsFragment.class) != null);
        waitFor(this::serverSaysPremium);
    }

    // Buys the monthly subscription; the store's paid answer reaches the app at once.
    private void buyMonthly(MainActivity activity) {
        click(activity.findViewById(R.id.settingsButtonLayout));
        click(activity.findViewById(R.id.buyMonthlyPremiumButton));
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // The sku and payload come from the app's own buy intent, so the paid answer matches what
        // the app asked for.
        Intent paid = store.completePurchase(buy.intent.getStringExtra("sku"), buy.intent.getStringExtra("payload"));
        shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_OK, paid);
    }

    @Test
    public void aCompletedPurchaseIsSentAndMakesTheUserPremium() throws Exception {
        MainActivity activity = launchAndLoad();
        buyMonthly(activity);

        waitFor(activity::isPremium);
        waitFor(() -> fragment(activity, MyFollowUpsFragment.class) != null);
        waitFor(this::serverSaysPremium);
    }

    // A purchase the server can't be reached for is sent again while the app is open, not after.
    @Test
    public void anUnsentPurchaseIsNotRetriedOnceTheAppCloses() throws Exception {
        MainActivity activity = launchAndLoad();
        server.stop();
        buyMonthly(activity);
        // The first settle lets sends fail for about 10 s of looper time; the second settle, after
        // destroy, fails the test if a retry posted earlier still runs and crashes.
        settle();
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void anUnsentOwnedSubscriptionIsNotRetriedOnceTheAppCloses() throws Exception {
        MainActivity activity = launchAndLoad();
        buyMonthly(activity);
        // The server answers the purchase and the new registration, which the app reads later;
        // then sending the owned subscription fails.
        Thread.sleep(1000);
        server.stop();
        waitFor(activity::isPremium);
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void withNoStoreSetupFailsAndTheErrorShows() {
        // The intent must match the one installStore registered, or the store would still resolve
        // and setup would succeed.
        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
        // launch rather than launchAndLoad, because the query content never appears when setup
        // fails.
        MainActivity activity = launch();
        waitFor(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.contentLayout.getVisibility());
    }
}
