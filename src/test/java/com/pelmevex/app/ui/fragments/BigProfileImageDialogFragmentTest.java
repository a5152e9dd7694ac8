/*
 * Opens BigProfileImageDialogFragment the way a premium user would: it queries a number with
 * QueryFragmentTest's helpers and taps the row's picture. It then checks saving with and without
 * the storage permission, the toast for a picture ApiServer lacks, and that a dialog dismissed
 * before its picture arrives shows no toast.
 */
package com.pelmevex.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.pelmevex.app.AppTestBase;
import com.pelmevex.app.R;
import com.pelmevex.app.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class BigProfileImageDialogFragmentTest extends AppTestBase {

    // A premium user taps the picture of a number whose profile has one.
    private BigProfileImageDialogFragment open() {
        store.markOwned("monthly", "");
        MainActivity activity = launchAndLoad();
        QueryFragment query = fragment(activity, QueryFragment.class);
        QueryFragmentTest.queryAndWait(query, "Ann", "2015550123", 1);
        click(QueryFragmentTest.row(query).findViewById(R.id.logPictureIV));
        BigProfileImageDialogFragment dialog = fragment(activity, BigProfileImageDialogFragment.class);
        // The tests treat a shown saveImageButton as the dialog being ready to save.
        waitFor(() -> dialog.saveImageButton.isShown());
        return dialog;
    }

    @Test
    public void thePictureLoadsAndSavesToExternalStorage() {
        // Granted before opening, so tapping save writes the file without asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BigProfileImageDialogFragment dialog = open();
        click(dialog.saveImageButton);

        // The file must sit in a WeProfile folder in external storage, be named Image- followed by
        // digits and .jpg, and not be empty.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "WeProfile").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Image-\\d+\\.jpg") && saved[0].length() > 0);
        // The last broadcast must be a media-scanner request for the new file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(dialog.getString(R.string.image_saved_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedPermissionSavesNothing() {
        BigProfileImageDialogFragment dialog = open();
        click(dialog.saveImageButton);
        // Without the grant the tap requests the permission; the test answers by calling the
        // fragment's result handler with request code 1 and a denial.
        dialog.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(dialog.getString(R.string.access_denied_to_save_image), ShadowToast.getTextOfLatestToast());
        // listFiles returns null when the folder doesn't exist, so not even the folder was
        // created.
        assertEquals(null, new File(Environment.getExternalStorageDirectory(), "WeProfile").listFiles());
    }

    @Test
    public void aPictureTheServerLacksSaysItCouldNotLoad() {
        MainActivity activity = launchAndLoad();
        BigProfileImageDialogFragment.newInstance("images/missing.png").show(activity.getSupportFragmentManager(), "picture");
        waitFor(() -> activity.getString(R.string.image_cant_loading).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDialogClosedBeforeItsPictureArrivesIsLeftAlone() throws Exception {
        MainActivity activity = launchAndLoad();
        BigProfileImageDialogFragment dialog = BigProfileImageDialogFragment.newInstance("images/missing.png");
        dialog.show(activity.getSupportFragmentManager(), "picture");
        activity.getSupportFragmentManager().executePendingTransactions();
        dialog.dismiss();
        settle();
        // The failed load must not show a toast for a dialog that is already gone.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
