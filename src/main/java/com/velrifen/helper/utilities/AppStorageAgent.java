/*
 * Static helpers over a single private SharedPreferences file, which HelperUtil and SyncUtils also
 * use through getSharedPreference. Writes use apply: the new value is visible in memory at once,
 * and it reaches disk asynchronously.
 */
package com.velrifen.helper.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the app, kept in one SharedPreferences file.
 */
public class AppStorageAgent {

    private static final String PREFS_NAME = "velrifen_storage";

    public static SharedPreferences getSharedPreference(Context context) {
        // Each call looks the file up by name, and MODE_PRIVATE limits it to this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when nothing is stored under key.
     */
    public static String getSharedStoredString(String key, Context context) {
        return getSharedPreference(context).getString(key, null);
    }

    public static void setSharedStoreString(String key, String value, Context context) {
        getSharedPreference(context).edit().putString(key, value).apply();
    }

    public static boolean getSharedStoredBoolean(String key, Context context) {
        // The default is false when the key is absent.
        return getSharedPreference(context).getBoolean(key, false);
    }

    public static void setSharedStoreBoolean(String key, boolean value, Context context) {
        // apply returns without waiting for the disk write.
        getSharedPreference(context).edit().putBoolean(key, value).apply();
    }

    public static void removeEntry(String key, Context context) {
        getSharedPreference(context).edit().remove(key).apply();
    }
}
