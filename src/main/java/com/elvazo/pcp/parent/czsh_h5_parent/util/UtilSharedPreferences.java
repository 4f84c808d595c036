/*
 * Reads and writes single string values in the app's default SharedPreferences file.
 */
package com.elvazo.pcp.parent.czsh_h5_parent.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class UtilSharedPreferences {
    public static String getPrefString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setPrefString(Context context, String key, String value) {
        // apply writes to disk in the background, but the new value is in memory at once, so a
        // getPrefString that follows sees it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
