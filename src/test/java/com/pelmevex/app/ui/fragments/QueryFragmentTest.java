/*
 * Covers QueryFragment, the query tab. Tests load the remaining-query counter and the logs with
 * 30-row paging, and check the error view, a query's result row and the one-time rate prompt.
 * Others cover form checks made before any request, the server's error messages, and what users
 * with no queries left are offered. The rest cover extra queries earned by a rewarded video and
 * kept in Realm as IdentifiedValue rows dated by day, and the country picker. The static helpers
 * (adapter, query, queryAndWait, row) are package-visible, so QueryActionsTest and
 * MyFollowUpsFragmentTest drive the form and read rows the same way.
 */
package com.pelmevex.app.ui.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.ui.activities.MainActivity;
import com.pelmevex.app.ui.adapters.LogListAdapter;
import com.pelmevex.app.vo.IdentifiedValue;

import io.realm.Realm;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class QueryFragmentTest extends AppTestBase {

    /**
     * 40 is the starting count the assertions read back: 40 left with no query, 39 after one, and
     * 40 − 31 = 9 after the paging test's 31 queries.
     */
    @Override
    protected int quota() {
        return 40;
    }

    private QueryFragment load() {
        return fragment(launchAndLoad(), QueryFragment.class);
    }

    static LogListAdapter adapter(QueryFragment fragment) {
        // Unwraps the HeaderViewListAdapter the ListView adds for its header or footer, so counts
        // and positions cover logs only.
        return (LogListAdapter) ((HeaderViewListAdapter) fragment.logsLV.getAdapter()).getWrappedAdapter();
    }

    // Queries from the form as the user does.
    static void query(QueryFragment fragment, String name, String number) {
        fragment.nameED.setText(name);
        fragment.numberED.setText(number);
        // Only clicks; callers wait for the rows or for the dialog that answers.
        click(fragment.queryButtonLayout);
    }

    // Queries from the form and waits until the list holds the given number of rows.
    static void queryAndWait(QueryFragment fragment, String name, String number, int rows) {
        query(fragment, name, number);
        // The count covers the whole list, earlier rows included, so a second query waits for 2.
        waitFor(() -> adapter(fragment).getCount() == rows);
    }

    // The newest row, as the list shows it.
    static View row(QueryFragment fragment) {
        // Position 0 is the newest log; a null convertView makes a fresh row whose buttons can be
        // found.
        return adapter(fragment).getView(0, null, fragment.logsLV);
    }

    /**
     * Counts every dialog shown so far, so a difference of exactly one proves no extra dialog,
     * such as a loading one, appeared.
     */
    private int shownDialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    @Test
    public void loadShowsQuotaAndLogsAndPagesBy30() throws Exception {
        QueryFragment fragment = load();
        assertEquals(0, adapter(fragment).getCount());
        // Makes 31 queries through the API, each with a distinct number and name. i = 0 gives
        // "447400123410" and "P0", and i = 30 gives "447400123440" and "P30"; adding 10 keeps the
        // suffix at two digits.
        for (int i = 0; i < 31; i++) {
            int queryId = api("app.number.query", new JSONObject().put("number", "4474001234" + (10 + i)).put("name", "P" + i))
                    .getJSONObject("data").getInt("query_id");
            while (api("app.number.result", new JSONObject().put("query_id", queryId)).has("error")) ;
        }

        // onRefresh picks up the new queries; the first page holds 30 of the 31, newest (P30) on
        // top.
        fragment.onRefresh();
        waitFor(() -> adapter(fragment).getCount() == 30);
        assertEquals(fragment.getString(R.string.query_benefit_left, 9), fragment.queryBenefitLeftTV.getText().toString());
        assertEquals("P30", adapter(fragment).getItem(0).getName());

        // Scrolling to the last row loads the second page with the remaining one, P0. A further
        // scroll finds no more, and after idle() the footer progress bar is hidden.
        fragment.logsLV.setSelection(fragment.logsLV.getCount() - 1);
        waitFor(() -> adapter(fragment).getCount() == 31);
        assertEquals("P0", adapter(fragment).getItem(30).getName());
        fragment.logsLV.setSelection(fragment.logsLV.getCount() - 1);
        idle();
        assertEquals(View.GONE, fragment.footerProgressBar.getVisibility());
    }

    @Test
    public void aFailedLoadShowsTheErrorAndTryAgainReloads() throws Exception {
        QueryFragment fragment = load();
        // With the server stopped, the refresh fails and the error layout replaces the root
        // layout.
        server.stop();
        fragment.onRefresh();
        waitFor(() -> fragment.errorLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.rootLayout.getVisibility());

        // The server listens on 18089 again before try-again, so the reload succeeds and the
        // layouts swap back.
        server.listen(18089);
        click(fragment.getView().findViewById(R.id.tryAgainButton));
        waitFor(() -> fragment.rootLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, fragment.errorLayout.getVisibility());
    }

    @Test
    public void aQueryPutsItsResultOnTopAndKeepsTheForm() {
        QueryFragment fragment = load();
        queryAndWait(fragment, "Ann", "2015550123", 1);

        // The status text comes from the server's answer for this number.
        assertEquals("Hey there! I am using the app.", adapter(fragment).getItem(0).getStatus());
        assertEquals(fragment.getString(R.string.query_benefit_left, 39), fragment.queryBenefitLeftTV.getText().toString());
        // A successful query empties the form, yet the last name and number come back on a fresh
        // launch, as checked below.
        assertEquals("", fragment.nameED.getText().toString());
        assertEquals("", fragment.numberED.getText().toString());
        // The first successful query is followed by the rate prompt, the latest dialog at this
        // point.
        SweetAlertDialog rate = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(fragment.getString(R.string.rate_dialog_title), rate.getTitleText());
        confirm(rate);

        // The rate prompt comes once.
        int dialogs = shownDialogs();
        queryAndWait(fragment, "Bob", "2015550124", 2);
        // The second query adds only one dialog, the loading one going by
        // theFormIsCheckedBeforeAnyRequest, so no second rate prompt appears.
        assertEquals(dialogs + 1, shownDialogs());

        // Destroys the activity and launches again to check what survives: the last queried name
        // and number in the form, and both rows in the list.
        controller.pause().stop().destroy();
        QueryFragment restarted = load();
        assertEquals("Bob", restarted.nameED.getText().toString());
        assertEquals("2015550124", restarted.numberED.getText().toString());
        assertEquals(2, adapter(restarted).getCount());
    }

    @Test
    public void theFormIsCheckedBeforeAnyRequest() {
        QueryFragment fragment = load();
        // Empty fields are refused with please_fill_all_fields, and an unacceptable number
        // (8002345678 or 123) with wrong_number_or_empty_name.
        String[][] cases = {{"", "2015550123", fragment.getString(R.string.please_fill_all_fields)},
                {"Ann", "", fragment.getString(R.string.please_fill_all_fields)},
                {"Ann", "8002345678", fragment.getString(R.string.wrong_number_or_empty_name)},
                {"Ann", "123", fragment.getString(R.string.wrong_number_or_empty_name)}};
        for (String[] c : cases) {
            int dialogs = shownDialogs();
            query(fragment, c[0], c[1]);
            waitForDialog(c[2]);
            assertEquals("no loading, so no request", dialogs + 1, shownDialogs());
        }
        // The counter still reads 40, so none of the four cases used a query.
        assertEquals(fragment.getString(R.string.query_benefit_left, 40), fragment.queryBenefitLeftTV.getText().toString());
    }

    @Test
    public void eachServerErrorShowsItsMessage() throws Exception {
        QueryFragment fragment = load();
        // A name of two spaces is not refused like the "" case; the answer is
        // wrong_number_or_empty_name instead.
        query(fragment, "  ", "2015550123");
        waitForDialog(fragment.getString(R.string.wrong_number_or_empty_name));

        // The fragment is not refreshed after useUpQueries, so it still shows queries left and
        // sends the request, which the server answers with query_limit_exceeded.
        // withNoQueriesLeftOthersAreSentToPremium refreshes first and takes a different path.
        useUpQueries();
        query(fragment, "Ann", "2015550123");
        waitForDialog(fragment.getString(R.string.query_limit_exceeded));

        fragment.onRefresh();
        waitFor(() -> fragment.rootLayout.isShown());
        // After the refresh one extra query is earned, then five queries of type "additional" go
        // straight to the API, so the app's next query gets additional_query_limit_exceeded.
        earnExtraQuery(fragment);
        for (int i = 0; i < 5; i++)
            api("app.number.query", new JSONObject().put("number", "12015550123").put("name", "X").put("query_type", "additional"));
        query(fragment, "Ann", "2015550123");
        waitForDialog(fragment.getString(R.string.additional_query_limit_exceeded));
    }

    /**
     * Waits for the label to read 1, so it only holds when no extra query was earned before.
     */
    private void earnExtraQuery(QueryFragment fragment) {
        click(fragment.watchAndEarnLayout);
        waitFor(() -> fragment.additionQueryBenefitLeftTV.getText().toString().equals(fragment.getString(R.string.addition_query_benefit_left, 1)));
    }

    @Test
    public void withNoQueriesLeftOthersAreSentToPremium() throws Exception {
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);
        useUpQueries();
        // Refreshing after useUpQueries makes the counter read 0, so the fragment refuses without
        // a request and points a non-premium user to the premium screen.
        fragment.onRefresh();
        waitFor(() -> fragment.rootLayout.isShown());
        assertEquals(fragment.getString(R.string.query_benefit_left, 0), fragment.queryBenefitLeftTV.getText().toString());

        query(fragment, "Ann", "2015550123");
        confirm(waitForDialog(fragment.getString(R.string.no_query_right_desc)));
        waitFor(() -> activity.findViewById(R.id.buyMonthlyPremiumButton).isShown());
    }

    @Test
    public void withNoQueriesLeftPremiumUsersAreOfferedAVideoWhoseRewardIsUsedNext() throws Exception {
        store.markOwned("monthly", "");
        QueryFragment fragment = load();
        useUpQueries();
        fragment.onRefresh();
        waitFor(() -> fragment.rootLayout.isShown());

        query(fragment, "Ann", "2015550123");
        // For a premium user, the no-query dialog offers only the video; confirming it plays the
        // ad and earns one extra query.
        confirm(waitForDialog(fragment.getString(R.string.no_query_right_desc_only_video)));
        waitFor(() -> fragment.additionQueryBenefitLeftTV.getText().toString().equals(fragment.getString(R.string.addition_query_benefit_left, 1)));

        // The next query uses that extra query: the label drops to 0 and its IdentifiedValue row
        // is deleted from Realm.
        queryAndWait(fragment, "Ann", "2015550123", 1);
        assertEquals(fragment.getString(R.string.addition_query_benefit_left, 0), fragment.additionQueryBenefitLeftTV.getText().toString());
        assertEquals(0, Realm.getDefaultInstance().where(IdentifiedValue.class).count());
    }

    @Test
    public void extraQueriesCountTodayOnlyAndAFailedAdSaysSo() {
        Realm realm = Realm.getDefaultInstance();
        // A row dated 01.01.2000 is stored before launch; loading removes it, so only extra
        // queries earned today count.
        realm.executeTransaction(r -> r.createObject(IdentifiedValue.class, 7).setDate("01.01.2000"));
        QueryFragment fragment = load();
        assertEquals(0, realm.where(IdentifiedValue.class).count());
        assertEquals(fragment.getString(R.string.addition_query_benefit_left, 0), fragment.additionQueryBenefitLeftTV.getText().toString());

        earnExtraQuery(fragment);
        earnExtraQuery2(fragment);
        // Same dd.MM.yyyy form as the stored date above; both earned queries are saved as rows
        // dated today.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        assertEquals(2, realm.where(IdentifiedValue.class).equalTo("date", today).count());

        // With fill off, the next ad load reports no fill and the fragment shows the
        // rewarded-video problem dialog.
        com.google.android.gms.ads.reward.RewardedVideoAd.setFill(false);
        click(fragment.watchAndEarnLayout);
        waitForDialog(fragment.getString(R.string.google_rewarded_video_problem));
    }

    /**
     * Like earnExtraQuery but waits for 2, so it must follow exactly one earned query.
     */
    private void earnExtraQuery2(QueryFragment fragment) {
        click(fragment.watchAndEarnLayout);
        waitFor(() -> fragment.additionQueryBenefitLeftTV.getText().toString().equals(fragment.getString(R.string.addition_query_benefit_left, 2)));
    }

    @Test
    public void theCountryPickerFiltersByNameAndSetsTheCountry() {
        QueryFragment fragment = load();
        click(fragment.countryCodeTV);
        // The picker is looked up by the tag it is shown with, its class's simple name.
        CountriesDialogFragment picker = (CountriesDialogFragment) fragment.getFragmentManager()
                .findFragmentByTag(CountriesDialogFragment.class.getSimpleName());
        int all = picker.countriesLV.getAdapter().getCount();
        // A single letter leaves the list whole, while "germ" narrows it to one row.
        picker.searchedCountryED.setText("g");
        assertEquals(all, picker.countriesLV.getAdapter().getCount());
        picker.searchedCountryED.setText("germ");
        assertEquals(1, picker.countriesLV.getAdapter().getCount());

        // The first filtered row is picked, and idle() lets the pick reach the fragment before the
        // country label and region code are read.
        picker.countriesLV.performItemClick(null, 0, 0);
        idle();
        assertEquals("Germany (+49)", fragment.countryCodeTV.getText().toString());
        assertEquals("DE", fragment.selectedCountry.getRegionCode());
    }
}
