/*
 * Wraps one private preferences file named TpPersistedData, reopened on each call. Writes use
 * apply, so a later read in the same process sees the value at once, while the disk write finishes
 * in the background.
 */
package com.pelmelix.unitytools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences, so they outlive the process.
 */
public class TpPersistedData {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("TpPersistedData", Context.MODE_PRIVATE);
    }

    public static void setPersistedString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Returns "" for a key never set or cleared.
     */
    public static String getPersistedString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void clearKey(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
