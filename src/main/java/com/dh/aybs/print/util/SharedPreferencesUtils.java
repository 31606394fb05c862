/*
 * Small wrappers over the private print_config preferences file, which is separate from the
 * share_data file that SPUtils uses.
 */
package com.dh.aybs.print.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "print_config";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringValue(Context context, String key) {
        // Missing keys read as an empty string.
        return sp(context).getString(key, "");
    }

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    public static void putBooleanPreferences(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void putStringPreferences(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }
}
