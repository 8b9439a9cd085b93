/*
 * Stores and reads key-value pairs in the application's default SharedPreferences, taken from
 * AppUtil's context. The preferences object is fetched anew on every call.
 */
package com.pi.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes values in the app's default SharedPreferences.
 */
public final class SPUtils {

    private static SharedPreferences sp() {
        return PreferenceManager.getDefaultSharedPreferences(AppUtil.getApp());
    }

    /**
     * The stored value of key, or defaultValue when nothing is stored under it.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParam(String key, T defaultValue) {
        // defaultValue only fills in for a missing key and does not convert a stored value, so a
        // value saved as Long comes back as Long.
        Object value = sp().getAll().get(key);
        return value == null ? defaultValue : (T) value;
    }

    /**
     * Stores a String, Integer, Long, Float or Boolean as its own type, anything else as its
     * text; null removes the key.
     */
    public static void setParam(String key, Object value) {
        SharedPreferences.Editor editor = sp().edit();
        // String falls to the last branch and is stored unchanged. Types not listed, such as
        // Double, are stored as text: 1.5 becomes "1.5".
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getParam right after already sees the new value.
        editor.apply();
    }
}
