/*
 * A process-wide singleton over the default SharedPreferences, holding a download counter, the
 * notification switch and the SD-card choice. Each getter supplies its own default for an unset
 * key, and writes go through apply, so they are stored asynchronously.
 */
package com.CymeFen.blackwallpapers.Quoreutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and counters, kept in the default shared preferences that the settings
 * screen writes too.
 */
public class PrefHelper {
    private static final String KEY_DOWNLOAD_COUNT = "Pref.Key.DownloadCount";
    private static final String KEY_NOTIFICATION = "Pref.Key.Notification";
    private static final String KEY_SD_CARD = "Pref.Key.SdCard";

    private static PrefHelper instance;
    private final SharedPreferences preferences;

    private PrefHelper(Context context) {
        // The application context is held so the singleton never keeps the first caller's activity
        // alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static synchronized PrefHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefHelper(context);
        }
        return instance;
    }

    public void incrementDownloadCount() {
        // Reads the current count and writes it back plus one. Two callers racing between the read
        // and the write can both store the same value.
        preferences.edit().putInt(KEY_DOWNLOAD_COUNT, getDownloadCount() + 1).apply();
    }

    public int getDownloadCount() {
        return preferences.getInt(KEY_DOWNLOAD_COUNT, 0);
    }

    public void resetDownloadCount() {
        preferences.edit().putInt(KEY_DOWNLOAD_COUNT, 0).apply();
    }

    public boolean isNotificationOn() {
        // Notifications count as on until the setting has been written.
        return preferences.getBoolean(KEY_NOTIFICATION, true);
    }

    public void setNotificationState(boolean on) {
        preferences.edit().putBoolean(KEY_NOTIFICATION, on).apply();
    }

    public boolean savedOnSdCard() {
        // Only read here; the value is written under the same key by the settings screen.
        return preferences.getBoolean(KEY_SD_CARD, false);
    }
}
