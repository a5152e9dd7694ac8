/*
 * Drives MainActivity through startup, the error-and-retry path, being opened with an app.id
 * extra, and tab switching. It checks the stored session, which of contentLayout and errorLayout
 * is visible, the pager page and the colours of the three tab indicators. A clean start must
 * register, store a positive user id and a token, and show a remaining count equal to the server's
 * quota of 10.
 */
package com.pelmevex.app.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.utils.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import server.ApiServer;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startRegistersAndShowsTheQueryTab() {
        MainActivity activity = launchAndLoad();

        AppManager appManager = AppManager.getInstance(activity);
        assertTrue(appManager.getUserId() > 0);
        assertFalse(appManager.getAccessToken().isEmpty());
        assertEquals(0, activity.mainPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.contentLayout.getVisibility());
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertIndicator(activity, 0);
        assertEquals(text(R.string.query_benefit_left, 10), ((TextView) activity.findViewById(R.id.queryBenefitLeftTV)).getText().toString());
    }

    @Test
    public void aFailedStartShowsTheErrorAndTryAgainRecovers() throws Exception {
        server.stop();
        MainActivity activity = launch();
        waitFor(() -> activity.errorLayout.getVisibility() == View.VISIBLE);
        // A start that never reached the server stores no user, so the id stays at its preference
        // default of 0.
        assertEquals(0, AppManager.getInstance(activity).getUserId());

        // The same ApiServer instance listens again, so the retry reaches a server with the same
        // quota.
        server.listen(ApiServer.PORT);
        click(activity.findViewById(R.id.tryAgainButton));
        waitFor(() -> activity.contentLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertTrue(AppManager.getInstance(activity).getUserId() > 0);
    }

    @Test
    public void openedByAnotherAppOpensItAndFinishesWithoutRegistering() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("app.id", "com.example.other");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // One idle runs the activity's posted work so it can open the market link and finish.
        idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.other", opened.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(0, AppManager.getInstance(activity).getUserId());
    }

    @Test
    public void tabButtonsAndSelectTabMoveThePagerAndTheIndicator() {
        MainActivity activity = launchAndLoad();

        click(activity.findViewById(R.id.settingsButtonLayout));
        assertEquals(2, activity.mainPager.getCurrentItem());
        assertIndicator(activity, 2);
        click(activity.findViewById(R.id.myFollowUpsButtonLayout));
        assertEquals(1, activity.mainPager.getCurrentItem());
        assertIndicator(activity, 1);
        // selectTab is the call in code and must move the indicator just as a tab button does.
        activity.selectTab(0);
        assertEquals(0, activity.mainPager.getCurrentItem());
        assertIndicator(activity, 0);
    }

    private void assertIndicator(MainActivity activity, int selected) {
        LinearLayout indicators = activity.tabIndicatorsLayout;
        for (int i = 0; i < 3; i++) {
            // Each indicator's background must be a ColorDrawable, or the cast fails the test;
            // child i stands for pager page i.
            int color = ((ColorDrawable) indicators.getChildAt(i).getBackground()).getColor();
            assertEquals(activity.getColor(i == selected ? R.color.tab_selected_bg : R.color.tab_un_selected_bg), color);
        }
    }
}
