/*
 * Stores values in the share_data file, choosing the typed setter from the value's runtime class,
 * and reads any of them back as text.
 */
package com.dh.aybs.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地存储：账号、登录状态、定位等，保存在同一个 SharedPreferences 文件中
 */
public class SPUtils {
    public static final String FILE_NAME = "share_data";

    /**
     * Integer, Boolean, Long and Float keep their types. Anything else, such as a Double 3.5, is
     * stored as the string "3.5", and null is stored as an empty string.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value == null ? "" : value.toString());
        }
        // apply updates the in-memory map at once, so a following getAsString already sees the
        // value.
        editor.apply();
    }

    //取出字符串形式的值，没有时返回 ""
    public static String getAsString(Context context, String key) {
        // getAll returns whatever type was stored, so an int 7 reads as "7" and a boolean as
        // "true"; a missing key gives an empty string.
        Object value = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getAll().get(key);
        return value == null ? "" : value.toString();
    }

    public static void remove(Context context, String key) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
