/*
 * Hosts a three-page pager and handles device registration, billing, rewarded ads and contact
 * picking for its fragments through HostCallbacks. startRegistration shows a loading dialog and
 * registers the device. A successful reply stores the user id and token, sends a user update and
 * then sets up billing. The inventory query that follows decides premium status, shows the content
 * and builds or updates the pager adapter. Purchases and subscriptions found in inventory are
 * posted to the server, and failed posts are retried every 500 ms. A Realm table of dated reward
 * rows is cut back to today's rows at start, and each earned rewarded-video reward adds one row.
 */
package com.pelmevex.app.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.facebook.CallbackManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.pelmevex.app.R;
import com.pelmevex.app.api.ApiCallback;
import com.pelmevex.app.api.ApiClient;
import com.pelmevex.app.api.ApiResponse;
import com.pelmevex.app.callbacks.HostCallbacks;
import com.pelmevex.app.utils.AppLauncher;
import com.pelmevex.app.utils.ContactUtils;
import com.pelmevex.app.utils.CountryRepository;
import com.pelmevex.app.utils.DeviceInfo;
import com.pelmevex.app.utils.DialogUtils;
import com.pelmevex.app.utils.ErrorLogger;
import com.pelmevex.app.iab.BillingProcessor;
import com.pelmevex.app.iab.BillingResult;
import com.pelmevex.app.iab.BillingSkus;
import com.pelmevex.app.iab.Inventory;
import com.pelmevex.app.iab.Purchase;
import com.pelmevex.app.ui.adapters.MainPagerAdapter;
import com.pelmevex.app.ui.fragments.QueryFragment;
import com.pelmevex.app.vo.IdentifiedValue;
import com.pelmevex.app.vo.ProductType;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flags premium, rewardEarned, rewardPending, needsRefresh and followUpsUpdateNeeded are plain
 * fields that fragments read and set through the host interface. This class never persists them,
 * so they last only as long as this activity instance.
 */
public class MainActivity extends BaseActivity implements HostCallbacks, RewardedVideoAdListener {


    @BindView(R.id.mainPager)
    ViewPager mainPager;

    @BindView(R.id.tabIndicatorsLayout)
    LinearLayout tabIndicatorsLayout;

    @BindView(R.id.contentLayout)
    RelativeLayout contentLayout;

    /**
     * Only the inventory listener sets this, and only to true when a monthly or weekly purchase is
     * found. Nothing here resets it, so once true it stays true for this instance.
     */
    boolean premium = false;

    /**
     * Schedules the subscription retries on the thread that created it. onDestroy nulls it, and
     * after that the retry callbacks stop scheduling new attempts.
     */
    Handler handler = new Handler();

    BillingProcessor billingProcessor;
    /**
     * Registration, billing setup, inventory and rewarded-ad loading all share this one reference.
     * Each new loading dialog overwrites it, so the callbacks can only dismiss the most recent
     * dialog.
     */
    SweetAlertDialog progressDialog;


    /**
     * Each tab button highlights its indicator and then switches page. Indices 0, 1 and 2 must
     * match both the adapter's page order and the child order of tabIndicatorsLayout.
     */
    @OnClick(R.id.queryButtonLayout)
    public void onQueryButtonLayoutClick() {
        updateTabIndicators(0);
        // mainPager is null before binding and after unbind, and in that case only the indicator
        // colours change.
        if (mainPager != null)
            mainPager.setCurrentItem(0);
    }

    @OnClick(R.id.myFollowUpsButtonLayout)
    public void onMyFollowUpsButtonLayoutClick() {
        updateTabIndicators(1);
        if (mainPager != null)
            mainPager.setCurrentItem(1);
    }

    @OnClick(R.id.settingsButtonLayout)
    public void onSettingsButtonLayoutClick() {
        updateTabIndicators(2);
        if (mainPager != null)
            mainPager.setCurrentItem(2);
    }


    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected boolean isNotFromApp() {
        // An app.id extra marks a launch that openAppFromIntent forwards to AppLauncher.openApp
        // before finishing. Without that extra, this is a normal launch.
        return !getIntent().hasExtra("app.id");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // On each touch down outside the focused EditText's visible bounds, focus is cleared and
        // the soft keyboard is hidden. Touches inside the field, and focus on views that are not
        // EditTexts, are left alone.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that dismisses the keyboard still reaches the
        // view under it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void startRegistration() {
        // Both layouts stay hidden while registering. Later callbacks show the error layout or the
        // content layout depending on the outcome.
        errorLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        progressDialog = DialogUtils.showLoading(this, getString(R.string.loading), R.color.tab_selected_bg);
        this.registerDevice();
    }

    /**
     * The first call creates and sets up the processor, then queries inventory for the SKUs from
     * BillingSkus. Later calls, for example after a purchase reruns startRegistration, reuse the
     * same processor and only query again.
     */
    private void initBilling() {
        if (billingProcessor == null) {
            billingProcessor = new BillingProcessor(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
            billingProcessor.setEnabled(true);
            billingProcessor.setup(new BillingProcessor.SetupFinishedListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    // If setup fails, the error layout is shown, content stays hidden and
                    // inventory is never queried.
                    if (result.isFailure()) {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        errorLayout.setVisibility(View.VISIBLE);
                        contentLayout.setVisibility(View.GONE);
                    } else {
                        billingProcessor.queryInventory(true, BillingSkus.getSkus(), inventoryListener);
                    }

                }
            });
        } else
            billingProcessor.queryInventory(true, BillingSkus.getSkus(), inventoryListener);
    }


    @Override
    protected void initComponents() {
        // This must exist before onActivityResult runs, because every activity result is forwarded
        // to it first.
        callbackManager = CallbackManager.Factory.create();
        // When the intent carries app.id, finish is requested here, but initAds and the Realm
        // cleanup below still run during this call.
        this.openAppFromIntent();
        this.initAds();
        this.deleteOldAdditionQueryBenefits();
    }

    private void openAppFromIntent() {
        if (getIntent().hasExtra("app.id")) {
            AppLauncher.openApp(this, getIntent().getStringExtra("app.id"));
            finish();
        }
    }

    /**
     * The first call builds the adapter, keeps every page alive and selects the query tab. Later
     * calls only pass the new premium flag to the existing adapter.
     */
    private void updatePagerAdapter(boolean premiumAvailable) {
        MainPagerAdapter adapter = (MainPagerAdapter) mainPager.getAdapter();
        if (adapter == null) {
            adapter = new MainPagerAdapter(getSupportFragmentManager(), premiumAvailable);
            mainPager.setAdapter(adapter);
            // A limit of 3 covers all three pages, so switching tabs never tears down a page,
            // including page 0, which handleContactPicked and recordAdReward fetch from the
            // adapter.
            mainPager.setOffscreenPageLimit(3);
            onQueryButtonLayoutClick();

            return;
        }
        adapter.setPremium(premiumAvailable);
    }

    @Override
    protected String getToolbarTitle() {
        return "";
    }

    /**
     * The child whose position equals index gets the selected colour and every other child gets
     * the unselected one. An index outside the child range leaves every child unselected.
     */
    private void updateTabIndicators(int index) {
        for (int i = 0; i < tabIndicatorsLayout.getChildCount(); i++) {
            View tabLayout = tabIndicatorsLayout.getChildAt(i);
            if (index == i) {
                tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_selected_bg));
            } else {
                tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_un_selected_bg));
            }
        }
    }

    @Override
    protected int getNavigationIconRes() {
        return 0;
    }

    @Override
    protected int getLogoResId() {
        return R.drawable.img_action_logo;
    }

    @Override
    public void pickContact() {
        // Request code 1 ties the picker result to the branch in onActivityResult that calls
        // handleContactPicked.
        AppLauncher.openContactPicker(this, 1);
    }

    @Override
    protected int getBottomBarRes() {
        return 0;
    }

    @Override
    public void requestContactsPermission() {
        // Request code 2 is matched in onRequestPermissionsResult, which opens the picker as soon
        // as the permission is granted.
        android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_CONTACTS},
                2);
    }

    @Override
    public void loadRewardedAd() {
        // The dialog is closed in onRewardedVideoAdLoaded or in onRewardedVideoAdFailedToLoad. On
        // a successful load, the ad is shown right away.
        progressDialog = DialogUtils.showLoading(this, getString(R.string.loading), R.color.action_bg);
        rewardedVideoAd.loadAd(getString(R.string.admob_rewarded_video_id), new AdRequest.Builder().build());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2) {
            // An empty grantResults array (an interrupted request) or a denial does nothing, so
            // the user has to start the request again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            }
        }
    }

    /**
     * Posts the device hash, the device id and device type 1 to app.user.register. If building the
     * JSON fails, the body stays an empty string and the request is still sent.
     */
    private void registerDevice() {
        DeviceInfo deviceInfo = new DeviceInfo(this);
        JSONObject json = new JSONObject();
        String postParams = "";
        try {
            json.put("unique_device_hash", deviceInfo.getUniqueHash().toString());
            json.put("device_id", getAppManager().getDeviceId());
            json.put("device_type", 1);
            postParams = json.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        ApiClient.request("app.user.register", postParams, null, new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // An error reply shows the error layout. Content is not touched here and stays
                // hidden only because startRegistration hid it.
                if (response.isError())
                    errorLayout.setVisibility(View.VISIBLE);
                else {
                    try {
                        int userId = response.getData().getInt("user_id");
                        String token = response.getData().getString("access_token");
                        getAppManager().setAccessToken(token);
                        getAppManager().setUserId(userId);
                        // updateUser must come after the two setters because it reads the token
                        // and user id back from the app manager. Billing starts only after a
                        // successful registration.
                        updateUser();
                        initBilling();
                    } catch (JSONException e) {
                        // Here "this" is the anonymous callback, so a reply without user_id or
                        // access_token is handled like a network failure: the dialog is closed,
                        // the error is logged and the error layout is shown.
                        this.onFailure(e);
                    }

                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                ErrorLogger.log(throwable);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Sends the user id, token and device id to app.user.update. The reply is ignored and a
     * failure is only logged, so this call never holds up the billing flow.
     */
    private void updateUser() {
        JSONObject json = new JSONObject();
        String postParams = "";
        try {
            json.put("user_id", getAppManager().getUserId());
            json.put("access_token", getAppManager().getAccessToken());
            json.put("device_id", getAppManager().getDeviceId());
            postParams = json.toString();
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        ApiClient.request("app.user.update", postParams, null, new ApiCallback() {

            @Override
            public void onResponse(ApiResponse response) {

            }

            @Override
            public void onFailure(Throwable throwable) {
                ErrorLogger.log(throwable);
            }
        });

    }

    /**
     * Monthly takes priority over weekly: if both are owned, only the monthly purchase is sent to
     * the server. Owning either one sets premium to true.
     */
    private BillingProcessor.InventoryListener inventoryListener = new BillingProcessor.InventoryListener() {
        @Override
        public void onInventoryReceived(BillingResult result, Inventory inventory) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            Purchase purchase = null;
            if (!result.isFailure()) {
                if (inventory.hasPurchase("monthly")) {
                    purchase = inventory.getPurchase("monthly");
                    premium = true;
                } else if (inventory.hasPurchase("weekly")) {
                    purchase = inventory.getPurchase("weekly");
                    premium = true;
                }
                // Content is shown and the pager is built even with no subscription. In that case
                // premium keeps its current value, which is false on a fresh instance.
                contentLayout.setVisibility(View.VISIBLE);
                updatePagerAdapter(premium);
                // Every successful inventory query posts an owned subscription to
                // app.user.subscribe again, so the same purchase is sent each time registration
                // runs.
                if (purchase != null)
                    sendPurchase(purchase);
            } else {
                errorLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
            }
            ErrorLogger.log("Premium Status -> " + premium);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result goes first to the callback manager and then to the billing processor. Only
        // results the processor does not claim reach the base class and the contact-picker check.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                this.handleContactPicked(data);
            }
        }

    }

    /**
     * Reads the picked contact's id and display name from the first row and looks up its phone
     * number. Only a valid mobile or fixed-line-or-mobile number is passed to the query page.
     * Every other outcome shows the same error dialog.
     */
    private void handleContactPicked(Intent data) {
        Uri uri = data.getData();
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToFirst()) {

            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String phoneNumber = ContactUtils.getPhoneNumber(this, contactId);
            if (TextUtils.isEmpty(phoneNumber)) {
                DialogUtils.showMessage(this, getString(R.string.error),
                        getString(R.string.wrong_number_or_empty_name), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                cursor.close();
                return;
            }
            Locale locale = Locale.getDefault();
            // A number that starts with neither + nor 00 gets the dial code for the locale's
            // country prepended. For example, 1701234567 becomes getDialCode(country) followed by
            // 1701234567.
            if (!phoneNumber.startsWith("+") && !phoneNumber.startsWith("00")) {
                phoneNumber = CountryRepository.getDialCode(locale.getCountry().toUpperCase()) + phoneNumber;
            }
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber phoneObject;
            try {
                // The locale's country is also passed as the default region, which the parser uses
                // only when the number has no international prefix.
                phoneObject = phoneUtil.parse(phoneNumber, locale.getCountry().toUpperCase());
                boolean isValid = phoneUtil.isValidNumber(phoneObject);
                PhoneNumberUtil.PhoneNumberType phoneNumberType = phoneUtil.getNumberType(phoneObject);
                if (isValid) {
                    // FIXED_LINE_OR_MOBILE is accepted because in some regions the two kinds
                    // cannot be told apart by number. Plain FIXED_LINE and every other type are
                    // rejected.
                    if (phoneNumberType == PhoneNumberUtil.PhoneNumberType.MOBILE ||
                            phoneNumberType == PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE) {
                        try {
                            // Page 0 is expected to be the QueryFragment. A missing adapter or
                            // fragment, or a failed cast, is caught and shown as the same error
                            // dialog.
                            QueryFragment qf = (QueryFragment) ((MainPagerAdapter) mainPager.getAdapter()).getFragment(0);
                            qf.setContactNumber(contactName, phoneObject);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            DialogUtils.showMessage(this, getString(R.string.error),
                                    getString(R.string.wrong_number_or_empty_name), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                        }

                    } else
                        DialogUtils.showMessage(this, getString(R.string.error),
                                getString(R.string.wrong_number_or_empty_name), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
                } else
                    DialogUtils.showMessage(this, getString(R.string.error),
                            getString(R.string.wrong_number_or_empty_name), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
            } catch (NumberParseException e) {
                ErrorLogger.log(e);
                DialogUtils.showMessage(this, getString(R.string.error),
                        getString(R.string.wrong_number_or_empty_name), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
            }


        }
        // Reached when the cursor has no rows and after a row is processed. The empty-number
        // branch closes the cursor itself and returns early.
        cursor.close();
    }

    @Override
    public void purchaseProduct(ProductType type) {
        if (billingProcessor != null) {
            // Request code 1001 marks the purchase flow whose result
            // billingProcessor.handleActivityResult consumes. The call is skipped if billing has
            // not been set up yet.
            billingProcessor.purchase(MainActivity.this, type.toString(), 1001, purchaseListener, "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
        }

    }

    @Override
    public boolean isPremium() {
        return premium;
    }

    @Override
    public void selectTab(int index) {
        if (mainPager != null) {
            mainPager.setCurrentItem(index);
            updateTabIndicators(index);
        }
    }

    @Override
    public void setRewardEarned(boolean rewardEarned) {
        // The reward flags are only stored here for the fragments to use. onRewarded does not set
        // rewardEarned; it records a Realm row instead.
        this.rewardEarned = rewardEarned;
    }

    @Override
    public boolean getRewardEarned() {
        return rewardEarned;
    }

    @Override
    public void setRewardPending(boolean rewardPending) {
        this.rewardPending = rewardPending;
    }

    @Override
    public boolean isRewardPending() {
        return rewardPending;
    }

    /**
     * A failed or cancelled purchase is ignored silently. On success, the purchase is posted to
     * the server and registration runs again, which queries inventory again and updates premium
     * and the pager.
     */
    BillingProcessor.PurchaseListener purchaseListener = new BillingProcessor.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase mPurchase) {
            if (result.isFailure()) {
                return;
            }

            JSONObject data = new JSONObject();
            try {
                data.put("signature", mPurchase.getSignature());
                data.put("productId", mPurchase.getProductId());
                data.put("transactionId", mPurchase.getOrderId());
                data.put("type", mPurchase.getType());
                data.put("productType", mPurchase.getType());
                data.put("receipt", mPurchase.getReceipt());
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
            sendSubscription(data.toString());
            // Hides content, shows a loading dialog and registers again. initBilling then reuses
            // the existing processor instead of creating a new one.
            startRegistration();
        }
    };


    CallbackManager callbackManager;


    /**
     * Wraps the purchase JSON string with the stored user id and token. On failure it retries the
     * same payload every 500 ms with no limit, until a request succeeds or onDestroy clears
     * handler.
     */
    private void sendSubscription(final String data) {
        JSONObject json = new JSONObject();
        String postData = "";
        try {
            json.put("user_id", getAppManager().getUserId());
            json.put("access_token", getAppManager().getAccessToken());
            json.put("data", data);
            postData = json.toString();

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        ApiClient.request("app.user.subscribe", postData, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                ErrorLogger.log("subscribe completed");
            }

            @Override
            public void onFailure(Throwable throwable) {
                ErrorLogger.log(throwable);
                if (handler != null) handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendSubscription(data);
                    }
                }, 500);
            }
        });
    }

    /**
     * Sends the same app.user.subscribe request as sendSubscription, but builds it from a Purchase
     * object found in inventory. Its retries stop under the same conditions.
     */
    private void sendPurchase(final Purchase purchase) {
        JSONObject data = new JSONObject();
        try {
            data.put("signature", purchase.getSignature());
            data.put("productId", purchase.getProductId());
            data.put("transactionId", purchase.getOrderId());
            data.put("type", purchase.getType());
            data.put("productType", purchase.getType());
            data.put("receipt", purchase.getReceipt());

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        JSONObject json = new JSONObject();
        String postData = "";
        try {
            json.put("user_id", getAppManager().getUserId());
            json.put("access_token", getAppManager().getAccessToken());
            json.put("data", data.toString());
            postData = json.toString();

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        ApiClient.request("app.user.subscribe", postData, null, new ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                ErrorLogger.log("subscribe completed");
            }

            @Override
            public void onFailure(Throwable throwable) {
                ErrorLogger.log(throwable);
                if (handler != null) handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendPurchase(purchase);
                    }
                }, 500);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releasing and nulling the processor ends billing work. Nulling handler stops new
        // retries: a retry already posted still runs once, and if it fails it finds handler null
        // and stops.
        super.onDestroy();
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        handler = null;
        if (rewardedVideoAd != null)
            rewardedVideoAd.destroy(this);
    }

    com.google.android.gms.ads.reward.RewardedVideoAd rewardedVideoAd;

    /**
     * Reward rows are matched by exact dd.MM.yyyy strings, so a row counts only on the calendar
     * day it was written. A row written yesterday no longer equals today's string and is deleted
     * at the next start.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Initialises the ads SDK with the app id and registers this activity as the listener of the
     * single rewarded video instance.
     */
    private void initAds() {
        com.google.android.gms.ads.MobileAds.initialize(this, getString(R.string.admob_app_id));
        rewardedVideoAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
    }



    @Override
    public void onResume() {
        // The ad instance is resumed before the base lifecycle call, and in onPause it is paused
        // first in the same way. Both calls are skipped if initAds has not run.
        if (rewardedVideoAd != null)
            rewardedVideoAd.resume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        if (rewardedVideoAd != null)
            rewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        // isLoaded is checked again before show, so the ad is displayed as soon as loading
        // completes.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        DialogUtils.showMessage(this, getString(R.string.error),
                getString(R.string.google_rewarded_video_problem), getString(R.string.ok), SweetAlertDialog.ERROR_TYPE);
    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    boolean rewardEarned;
    boolean rewardPending;
    boolean needsRefresh;
    boolean followUpsUpdateNeeded;

    @Override
    public boolean needsRefresh() {
        return needsRefresh;
    }

    @Override
    public void setNeedsRefresh(boolean needsRefresh) {
        this.needsRefresh = needsRefresh;
    }

    @Override
    public boolean isFollowUpsUpdateNeeded() {
        return followUpsUpdateNeeded;
    }

    @Override
    public void setFollowUpsUpdateNeeded(boolean followUpsUpdateNeeded) {
        this.followUpsUpdateNeeded = followUpsUpdateNeeded;
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
        // Each reward callback adds exactly one dated row through recordAdReward.
        recordAdReward();
    }


    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    private void recordAdReward() {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Ids are max plus one, starting at 1 for an empty table; for example, existing
                // ids 1 and 4 give 5. Reading the maximum and inserting inside one transaction
                // keeps the two steps together.
                Number maxId = realm.where(IdentifiedValue.class).max("id");

                int nextId = (maxId == null) ? 1 : maxId.intValue() + 1;
                IdentifiedValue identifiedValue = realm.createObject(IdentifiedValue.class, nextId);
                identifiedValue.setDate(sdf.format(Calendar.getInstance().getTime()));
            }
        });
        try {
            // Asks the query page to update its text after the new row is written. If the page
            // cannot be reached, the error is only logged.
            QueryFragment qf = (QueryFragment) ((MainPagerAdapter) mainPager.getAdapter()).getFragment(0);
            qf.updateAdditionBenefitText();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Deletes every row whose date differs from today's formatted date, so only rewards recorded
     * today survive an app start.
     */
    private void deleteOldAdditionQueryBenefits() {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                getRealm().where(IdentifiedValue.class).notEqualTo("date", sdf.format(Calendar.getInstance().getTime())).findAll().deleteAllFromRealm();
            }
        });
    }
}
