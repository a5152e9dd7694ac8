/*
 * Builds a name-based UUID (version 3, MD5) from the ANDROID_ID joined with the manufacturer and
 * model strings, so the value changes only when one of those three changes.
 */
package com.pelmevex.app.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Identifies this device to the server.
 */
public class DeviceInfo {
    private final Context context;

    public DeviceInfo(Context context) {
        this.context = context;
    }

    // The same device always gives the same hash.
    public UUID getUniqueHash() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes((androidId + Build.MANUFACTURER + Build.MODEL).getBytes());
    }
}
