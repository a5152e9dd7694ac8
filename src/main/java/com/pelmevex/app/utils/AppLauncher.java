/*
 * Opens other apps, or their Play Store pages, and opens the system contact picker for the calling
 * activity.
 */
package com.pelmevex.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Opens other apps, their store pages and the contact picker.
 */
public class AppLauncher {

    // Opens the app, or its store page when it isn't installed.
    public static void openApp(Context context, String packageName) {
        // The launch intent is null when the package is not installed or has no launcher activity.
        // That null is what sends the user to the store page.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null)
            openAppPage(context, packageName);
        else
            context.startActivity(intent);
    }

    public static void openAppPage(Context context, String packageName) {
        // The market: details URI opens the app's page in the installed store app.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void openRatePage(Context context) {
        // Uses this app's own package name, so the store shows this app's page.
        openAppPage(context, context.getPackageName());
    }

    // Opens the contact picker; its answer comes to onActivityResult with this request code.
    public static void openContactPicker(Activity activity, int requestCode) {
        // ACTION_PICK on the contacts URI returns the chosen contact's URI in the result intent's
        // data; cancelling returns no data.
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), requestCode);
    }
}
