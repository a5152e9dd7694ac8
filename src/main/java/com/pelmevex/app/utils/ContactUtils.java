/*
 * Looks up a contact's phone numbers through the contacts content provider, matching on
 * CONTACT_ID, and returns the number from the first row.
 */
package com.pelmevex.app.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

/**
 * Reads from the phone's contacts.
 */
public class ContactUtils {

    // The first phone number of the contact, or null when it has none.
    public static String getPhoneNumber(Context context, String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
        // ContentResolver.query may return null; that case is treated like a contact with no
        // number.
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
