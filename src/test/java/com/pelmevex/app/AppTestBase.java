/*
 * Shared base for Robolectric tests that drive the whole app. Before each test it clears
 * IdentifiedValue records, calls RewardedVideoAd.setFill(true), starts ApiServer on its fixed port
 * with quota(), and binds StoreStandIn for the billing intent. After each test it stops the
 * server. Tests then launch MainActivity and move the main looper on with waitFor, idle or settle
 * while network answers come back. They drive views and dialogs through click and confirm, and
 * api() calls the server with the session the app stored.
 */
package com.pelmevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.vending.billing.StoreStandIn;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.pelmevex.app.ui.activities.MainActivity;
import com.pelmevex.app.utils.AppManager;
import com.pelmevex.app.vo.IdentifiedValue;

import io.realm.Realm;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import server.ApiServer;

/**
 * Runs the app from its launcher intent against the stand-in server, with the stand-in store
 * bound where the Play Store's billing service would be (the host's part).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ApiServer server;
    protected StoreStandIn store;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RewardedVideoAd.setFill(true);
        Realm realm = Realm.getDefaultInstance();
        realm.where(IdentifiedValue.class).findAll().deleteAllFromRealm();
        // Each test gets a new server with the count from quota(), so a subclass can override
        // quota() to start from a different number of queries.
        server = new ApiServer(quota()).listen(ApiServer.PORT);
        store = installStore(app);
    }

    @After
    public void tearDownHost() {
        if (server != null)
            server.stop();
    }

    // The normal queries the stand-in server gives a new user.
    protected int quota() {
        return 10;
    }

    /**
     * Makes bindService for the billing bind action, limited to StoreStandIn.PACKAGE, connect to
     * the given store. It also adds a matching ResolveInfo so the package manager reports a
     * service for that intent. Removing that ResolveInfo, as BillingTest does, leaves the app with
     * no store.
     */
    public static StoreStandIn installStore(Application app) {
        StoreStandIn store = new StoreStandIn(app);
        Intent bind = new Intent(StoreStandIn.BIND_ACTION).setPackage(StoreStandIn.PACKAGE);
        ComponentName component = new ComponentName(StoreStandIn.PACKAGE, "StoreService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, store);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = component.getPackageName();
        info.serviceInfo.name = component.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        return store;
    }

    protected MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible; the controller is
        // kept so a test can pause, stop and destroy the activity later.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    // Launches and waits for the query screen's content.
    protected MainActivity launchAndLoad() {
        MainActivity activity = launch();
        // Before the query tab is inflated, findViewById returns null and the condition is false;
        // if rootLayout is still missing, the NullPointerException also counts as not yet.
        waitFor(() -> activity.findViewById(R.id.queryBenefitLeftTV) != null && activity.findViewById(R.id.rootLayout).isShown());
        return activity;
    }

    // Idles the main looper until the condition holds; one that throws doesn't hold yet.
    public static void waitFor(Callable<Boolean> condition) {
        // Gives up after 15000 ms of real time. Each round moves the looper clock 100 ms and
        // sleeps 5 ms, so background HTTP threads get a chance to post their answers.
        long end = System.currentTimeMillis() + 15000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.call())
                    return;
            } catch (Exception e) {
                last = e;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out", last);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    // Idles the main looper for about a second while late answers arrive; a crash in one fails.
    public static void settle() throws InterruptedException {
        // 20 rounds sleep about 1 s of real time in total, while the looper clock moves 20 × 500
        // ms = 10 s, so delayed retries posted within that span also run.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
    }

    // Waits for a message dialog (not the loading one) and returns it.
    public static SweetAlertDialog waitForDialog(String content) {
        // The content text must match exactly; showLoading never sets content text, so the
        // progress dialog can't match, and a dismissed dialog fails the isShowing check.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && content.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText()));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void confirm(SweetAlertDialog dialog) {
        click(dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button));
    }

    public static void click(View view) {
        // Idling before the click lets posted layout work finish; idling after runs whatever the
        // click posted.
        idle();
        view.performClick();
        idle();
    }

    // Calls the stand-in server as a second client of the app's user.
    protected JSONObject api(String method, JSONObject json) throws Exception {
        AppManager appManager = AppManager.getInstance(app);
        json.put("user_id", appManager.getUserId()).put("access_token", appManager.getAccessToken());
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ApiServer.PORT + "/" + method).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    // Uses up the user's normal queries on the server.
    protected void useUpQueries() throws Exception {
        while (!api("app.number.query", new JSONObject().put("number", "12015550123").put("name", "X")).has("error")) ;
    }

    protected <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    protected String text(int resId, Object... args) {
        return app.getString(resId, args);
    }
}
