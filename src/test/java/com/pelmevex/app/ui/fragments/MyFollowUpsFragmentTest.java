/*
 * Drives the follow-ups tab of MainActivity as a premium user. It covers the three-slot strip of
 * followed people with its add buttons, the logs list with paging and pull-to-refresh, leaving a
 * follow, a per-row query that flags the query tab for reload, and the error view with try-again.
 * start() must run first in each test, because it sets the activity and fragment fields that
 * follow(), adapter() and the assertions read. follow() types into QueryFragment's form on tab 0
 * and comes back to tab 1, so follows are made the way the user makes them.
 */
package com.pelmevex.app.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.ui.activities.MainActivity;
import com.pelmevex.app.ui.adapters.LogListAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyFollowUpsFragmentTest extends AppTestBase {
    private MainActivity activity;
    private MyFollowUpsFragment fragment;

    @Override
    protected int quota() {
        return 40;
    }

    // A premium user whose follow-ups tab is loaded.
    private void start() {
        // Marked before launchAndLoad, so the owned "monthly" subscription is already in the
        // store's purchase list when the app starts.
        store.markOwned("monthly", "");
        activity = launchAndLoad();
        fragment = fragment(activity, MyFollowUpsFragment.class);
        // Either element counts as loaded: the tab strip once follows exist, or the first add
        // button when there are none.
        waitFor(() -> fragment.tabLayout.isShown() || fragment.firstAddButton.isShown());
    }

    // Follows from the query form, as the user does, then opens the follow-ups tab.
    private void follow(String... namesAndNumbers) {
        activity.selectTab(0);
        QueryFragment query = fragment(activity, QueryFragment.class);
        // Arguments go in name, number pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at namesAndNumbers[i + 1] after the last full pair.
        for (int i = 0; i < namesAndNumbers.length; i += 2) {
            query.nameED.setText(namesAndNumbers[i]);
            query.numberED.setText(namesAndNumbers[i + 1]);
            click(query.followButtonLayout);
            // Each success dialog is confirmed before the next pair is typed, so the follows
            // happen strictly one after another.
            confirm(waitForDialog(query.getString(R.string.subscribed_successfully)));
        }
        activity.selectTab(1);
        // Until the first tab's logs are in, a tap on another tab could be overwritten by them.
        waitFor(() -> fragment.tabLayout.isShown() && !ShadowDialog.getLatestDialog().isShowing());
    }

    private LogListAdapter adapter() {
        // The ListView wraps its adapter in HeaderViewListAdapter because it has header or footer
        // views, so the LogListAdapter is unwrapped to count and read logs without those extra
        // rows.
        return (LogListAdapter) ((HeaderViewListAdapter) fragment.logsLV.getAdapter()).getWrappedAdapter();
    }

    /**
     * One tab slot is a person button plus an add button; this checks both visibilities at once.
     */
    private void assertTab(View person, View add, int personVisibility, int addVisibility) {
        assertEquals(personVisibility, person.getVisibility());
        assertEquals(addVisibility, add.getVisibility());
    }

    @Test
    public void tabsShowEachFollowedNumberWithAnAddButtonAfterTheLast() {
        start();
        // With no follows, slot one shows only its add button, and the second slot and the content
        // stay hidden.
        assertTab(fragment.firstPersonButton, fragment.firstAddButton, View.GONE, View.VISIBLE);
        assertEquals(View.GONE, fragment.secondTabLayout.getVisibility());
        assertEquals(View.GONE, fragment.contentLayout.getVisibility());

        follow("Ann", "2015550123");
        waitFor(() -> fragment.firstPersonButton.isShown());
        assertEquals("Ann", fragment.firstPersonButton.getText().toString());
        // After one follow, Ann takes slot one and the add button moves on to slot two, while slot
        // three stays hidden.
        assertTab(fragment.secondPersonButton, fragment.secondAddButton, View.GONE, View.VISIBLE);
        assertEquals(View.GONE, fragment.thirdTabLayout.getVisibility());
        waitFor(() -> adapter().getCount() == 1);
        assertEquals("Ann", adapter().getItem(0).getName());
        assertEquals(fragment.getString(R.string.next_query_text, adapter().getItem(0).getNextAutoquery()), fragment.nextQueryDateTV.getText().toString());
        View row = adapter().getView(0, null, fragment.logsLV);
        // A row on this tab is already followed, so its follow button is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.logFollowButton).getVisibility());

        follow("Bob", "2015550124", "Cid", "2015550125");
        waitFor(() -> fragment.thirdPersonButton.isShown());
        assertEquals("Cid", fragment.thirdPersonButton.getText().toString());
        // With three follows no slot shows an add button, matching the three-follow limit
        // QueryActionsTest checks.
        assertTab(fragment.secondPersonButton, fragment.secondAddButton, View.VISIBLE, View.GONE);
        assertTab(fragment.thirdPersonButton, fragment.thirdAddButton, View.VISIBLE, View.GONE);

        click(fragment.thirdPersonButton);
        // Tapping a slot reloads the list for that person only: one row, Cid's.
        waitFor(() -> adapter().getCount() == 1 && adapter().getItem(0).getName().equals("Cid"));
    }

    @Test
    public void logsPageBy30AndPullToRefreshReloads() throws Exception {
        start();
        follow("Ann", "2015550123");
        waitFor(() -> adapter().getCount() == 1);
        // Thirty more queries for Ann's number go through the API, on top of the follow's one log.
        for (int i = 0; i < 30; i++) {
            int queryId = api("app.number.query", new JSONObject().put("number", "12015550123").put("name", "Ann"))
                    .getJSONObject("data").getInt("query_id");
            while (api("app.number.result", new JSONObject().put("query_id", queryId)).has("error")) ;
        }
        // 1 + 30 = 31 logs: the first page holds 30, and scrolling to the last row fetches the
        // second page with the 31st.
        fragment.onRefresh();
        waitFor(() -> adapter().getCount() == 30);
        fragment.logsLV.setSelection(fragment.logsLV.getCount() - 1);
        waitFor(() -> adapter().getCount() == 31);
    }

    @Test
    public void addButtonsExplainAndGoToTheQueryTab() {
        start();
        // Tab 1 is selected with no follow made, so the empty strip with its first add button is
        // on screen.
        activity.selectTab(1);
        click(fragment.firstAddButton);
        confirm(waitForDialog(fragment.getString(R.string.follow_up_add_text)));
        // nameED belongs to QueryFragment, so its being shown means the query tab is open.
        waitFor(() -> activity.findViewById(R.id.nameED).isShown());
    }

    @Test
    public void leaveFollowUnsubscribesAndReloads() {
        start();
        follow("Ann", "2015550123");
        waitFor(() -> fragment.firstPersonButton.isShown());
        click(fragment.getView().findViewById(R.id.leaveFollowButton));
        confirm(waitForDialog(fragment.getString(R.string.are_you_sure_to_want_leave_follow_this_person)));
        // After leaving, the reload puts slot one back to its add button and hides the content.
        waitFor(() -> fragment.firstAddButton.isShown() && !fragment.firstPersonButton.isShown());
        assertEquals(View.GONE, fragment.contentLayout.getVisibility());
    }

    @Test
    public void aRowQueryPollsItsResultAndTheQueryScreenReloadsWhenShown() {
        start();
        follow("Ann", "2015550123");
        waitFor(() -> adapter().getCount() == 1);
        QueryFragment query = fragment(activity, QueryFragment.class);
        // The query tab starts empty here; the follow adds no row to it.
        assertEquals(0, QueryFragmentTest.adapter(query).getCount());

        click(adapter().getView(0, null, fragment.logsLV).findViewById(R.id.logQueryButton));
        confirm(waitForDialog(fragment.getString(R.string.are_you_sure_to_want_to_query)));
        // The row query only flags the activity; the query tab reloads when it is shown, not
        // before.
        waitFor(() -> activity.needsRefresh());
        activity.selectTab(0);
        // The reload shows the follow's first log and the new result.
        waitFor(() -> QueryFragmentTest.adapter(query).getCount() == 2);
    }

    @Test
    public void aFailedLoadShowsTheContentErrorAndTryAgainReloads() throws Exception {
        start();
        follow("Ann", "2015550123");
        waitFor(() -> adapter().getCount() == 1);
        // Stopping the server makes the refresh fail.
        server.stop();
        fragment.onRefresh();
        waitFor(() -> fragment.errorContentLayout.isShown());

        // The server listens on 18089 again before try-again, so the reload can reach it.
        server.listen(18089);
        click(fragment.getView().findViewById(R.id.tryAgainContentButton));
        // Success brings back the refresh layout with the one log and hides the error content.
        waitFor(() -> fragment.refreshLayout.isShown() && adapter().getCount() == 1);
        assertEquals(View.GONE, fragment.errorContentLayout.getVisibility());
    }
}
