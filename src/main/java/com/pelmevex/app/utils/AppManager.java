/*
 * Wraps the private "app" preferences file with typed getters and setters for the server session
 * (access token, user id, device id), the last query form (name, number, country index) and the
 * rate-dialog flag. Each setter writes with apply(). That writes to disk in the background, but
 * any later read of the same file sees the new value at once. A missing key falls back to an empty
 * string, 0, -1 or false.
 */
package com.pelmevex.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings: the session with the server and the last accepted query form.
 */
public class AppManager {
    private final SharedPreferences preferences;

    private AppManager(Context context) {
        // The file is opened through the application context, so the wrapper never holds whichever
        // activity or service created it.
        preferences = context.getApplicationContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    // The platform keeps one SharedPreferences per file, so a wrapper per call costs nothing.
    public static AppManager getInstance(Context context) {
        return new AppManager(context);
    }

    public String getAccessToken() {
        return preferences.getString("access_token", "");
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString("access_token", accessToken).apply();
    }

    public int getUserId() {
        // 0 means no user has registered yet; the tests check for 0 after a start that failed or
        // was skipped.
        return preferences.getInt("user_id", 0);
    }

    public void setUserId(int userId) {
        preferences.edit().putInt("user_id", userId).apply();
    }

    public String getDeviceId() {
        return preferences.getString("device_id", "");
    }

    public String getLastQueryName() {
        return preferences.getString("last_query_name", "");
    }

    public void setLastQueryName(String name) {
        preferences.edit().putString("last_query_name", name).apply();
    }

    public String getLastQueryNumber() {
        return preferences.getString("last_query_number", "");
    }

    public void setLastQueryNumber(String number) {
        preferences.edit().putString("last_query_number", number).apply();
    }

    public int getLastCountryIndex() {
        // -1 means no country was chosen yet, which is not a valid list index, so a caller must
        // check it before indexing the country list.
        return preferences.getInt("last_country_index", -1);
    }

    public void setLastCountryIndex(int index) {
        preferences.edit().putInt("last_country_index", index).apply();
    }

    public boolean isRateDialogShown() {
        return preferences.getBoolean("rate_dialog_shown", false);
    }

    public void setRateDialogShown(boolean shown) {
        preferences.edit().putBoolean("rate_dialog_shown", shown).apply();
    }
}
