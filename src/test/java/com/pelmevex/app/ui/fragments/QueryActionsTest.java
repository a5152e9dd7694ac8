/*
 * Exercises the side actions of QueryFragment's query form. These are filling the form from a
 * contact served by an in-test contacts provider, and asking for the contacts permission first
 * when it is missing. They also cover following from the form with and without a subscription, and
 * the buttons on a result row: query again, follow, open another app, and picture. Each test
 * launches the app through AppTestBase and reuses QueryFragmentTest's static helpers to make a
 * query and read the newest row.
 */
package com.pelmevex.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class QueryActionsTest extends AppTestBase {

    // The phone's contacts: contact 1 has a UK mobile number, contact 2 has none.
    public static class Contacts extends ContentProvider {
        /**
         * Serves two lookups. A URI whose path starts with "/contacts/" gets one row with the id
         * from its last segment and the name "Contact <id>". Any other URI is treated as the
         * phone-number lookup and keyed on args[0]: contact 1 gets "+44 7400 123456", and every
         * other id gets an empty cursor. A null args array on that second path would throw
         * NullPointerException.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.getPath().startsWith("/contacts/")) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[]{uri.getLastPathSegment(), "Contact " + uri.getLastPathSegment()});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            if (args[0].equals("1"))
                cursor.addRow(new Object[]{"+44 7400 123456"});
            return cursor;
        }

        /**
         * The remaining ContentProvider methods are abstract and must exist; onCreate returns true
         * so the provider counts as loaded, and the rest do nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Takes the next activity-for-result start, so no other start may be pending. It returns the
     * picker intent so that receiveResult can answer that exact request (request code 1).
     */
    private Intent pickContact(MainActivity activity, QueryFragment fragment) {
        click(fragment.chooseContactButton);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        return picker.intent;
    }

    @Test
    public void aPickedContactFillsTheForm() {
        // The provider is registered under ContactsContract.AUTHORITY and the permission is
        // granted before launch, so the button goes straight to the picker.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);

        Intent picker = pickContact(activity, fragment);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
        // Picking contact 1 splits "+44 7400 123456": the +44 selects United Kingdom, and the
        // rest, with its spaces removed, becomes 7400123456.
        assertEquals("Contact 1", fragment.nameED.getText().toString());
        assertEquals("7400123456", fragment.numberED.getText().toString());
        assertEquals("United Kingdom (+44)", fragment.countryCodeTV.getText().toString());

        picker = pickContact(activity, fragment);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/2")));
        // Contact 2 has no number, so the pick is refused with a dialog and the form keeps contact
        // 1's name.
        waitForDialog(fragment.getString(R.string.wrong_number_or_empty_name));
        assertEquals("Contact 1", fragment.nameED.getText().toString());
    }

    @Test
    public void withoutThePermissionItIsAskedAndThePickerOpensOnceGranted() {
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);
        click(fragment.chooseContactButton);
        // Without the grant, the button first starts the permission request rather than the
        // picker.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        // The grant is fed to the activity by hand; the picker is expected to start only after it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void followFromTheFormNeedsPremium() {
        // No subscription is marked, so this user is not premium.
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);
        fragment.nameED.setText("Ann");
        fragment.numberED.setText("2015550123");
        click(fragment.followButtonLayout);
        confirm(waitForDialog(fragment.getString(R.string.you_need_premium_account_for_to_use_this_feature)));
        waitFor(() -> activity.findViewById(R.id.buyMonthlyPremiumButton).isShown());
    }

    @Test
    public void followFromTheFormShowsEachAnswer() {
        // A "weekly" subscription is enough to follow.
        store.markOwned("weekly", "");
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);
        // The cases build on each other. The second repeats the first and is already subscribed,
        // and the blank name is refused. Bob and Cid bring the follows to three, and Dan is
        // refused as a fourth.
        String[][] cases = {{"Ann", "2015550123", fragment.getString(R.string.subscribed_successfully)},
                {"Ann", "2015550123", fragment.getString(R.string.already_subscribed)},
                {"  ", "2015550124", fragment.getString(R.string.wrong_number_or_empty_name)},
                {"Bob", "2015550124", fragment.getString(R.string.subscribed_successfully)},
                {"Cid", "2015550125", fragment.getString(R.string.subscribed_successfully)},
                {"Dan", "2015550126", fragment.getString(R.string.you_can_follow_maximum_three_member)}};
        // Each answer dialog is confirmed before the next case, so every case meets the state the
        // earlier ones left.
        for (String[] c : cases) {
            fragment.nameED.setText(c[0]);
            fragment.numberED.setText(c[1]);
            click(fragment.followButtonLayout);
            confirm(waitForDialog(c[2]));
        }
    }

    @Test
    public void rowActionsQueryAgainFollowOpenTheOtherAppAndAskPremiumForThePicture() {
        MainActivity activity = launchAndLoad();
        QueryFragment fragment = fragment(activity, QueryFragment.class);
        // No subscription here, so the query itself goes through while follow and picture ask for
        // premium.
        QueryFragmentTest.queryAndWait(fragment, "Ann", "2015550123", 1);

        click(QueryFragmentTest.row(fragment).findViewById(R.id.logQueryButton));
        confirm(waitForDialog(fragment.getString(R.string.are_you_sure_to_want_to_query)));
        waitFor(() -> QueryFragmentTest.adapter(fragment).getCount() == 2);
        // Two queries have now been made and the counter reads 8, one less per query.
        assertEquals(fragment.getString(R.string.query_benefit_left, 8), fragment.queryBenefitLeftTV.getText().toString());

        click(QueryFragmentTest.row(fragment).findViewById(R.id.logFollowButton));
        confirm(waitForDialog(fragment.getString(R.string.are_you_sure_to_want_follow_this_person)));
        // Confirming the follow leads to the premium dialog, and confirming that opens the screen
        // with the monthly buy button.
        confirm(waitForDialog(fragment.getString(R.string.you_need_premium_account_for_to_use_this_feature)));
        waitFor(() -> activity.findViewById(R.id.buyMonthlyPremiumButton).isShown());

        click(QueryFragmentTest.row(fragment).findViewById(R.id.logExternalFollowButton));
        confirm(waitForDialog(fragment.getString(R.string.follow_with_whatscope_text)));
        assertEquals("market://details?id=com.cekirdekbilgisayar.whatscope", shadowOf(activity).getNextStartedActivity().getDataString());

        // Tab 0 is selected again because the premium screen is showing at this point.
        activity.selectTab(0);
        click(QueryFragmentTest.row(fragment).findViewById(R.id.logPictureIV));
        confirm(waitForDialog(fragment.getString(R.string.you_need_premium_account_for_to_download_and_save_image)));
        waitFor(() -> activity.findViewById(R.id.buyMonthlyPremiumButton).isShown());
    }

    // The large picture itself: BigProfileImageDialogFragmentTest.
    @Test
    public void premiumUsersAreToldTheDefaultAvatarIsClosed() {
        store.markOwned("monthly", "");
        QueryFragment fragment = fragment(launchAndLoad(), QueryFragment.class);
        // Cid's number is expected to come back with the default avatar, so even a premium user
        // gets image_closed rather than the picture.
        QueryFragmentTest.queryAndWait(fragment, "Cid", "2015550125", 1);
        click(QueryFragmentTest.row(fragment).findViewById(R.id.logPictureIV));
        confirm(waitForDialog(fragment.getString(R.string.image_closed)));
    }
}
