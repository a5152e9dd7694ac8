/*
 * Writes to Logcat under one tag: throwables at error level with their stack trace, and strings at
 * debug level.
 */
package com.pelmevex.app.utils;

import android.util.Log;

/**
 * Writes errors and notes to the device log.
 */
public class ErrorLogger {
    private static final String TAG = "pelmevex";

    public static void log(Throwable throwable) {
        // String.valueOf turns a null message into "null", because Log rejects a null message.
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
