/*
 * Static helpers that read and write typed values in the app's default SharedPreferences for the
 * given context. Each put method opens an editor, writes one key and calls commit(), so the write
 * finishes before the call returns and the boolean result is commit's. Each get method without a
 * default delegates to its OrDefault variant with a fixed fallback: null for strings, -1 for int
 * and long, false for booleans, and a new empty HashSet for string sets.
 */
package com.melsavio.browser_lite.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class PrefsUtil {

    //////////////////////string///////////////////////
    public static boolean putString(Context context, String key, String value) {
        // commit() writes synchronously on the calling thread and returns false when the write to
        // storage fails.
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(key, value);
        return edit.commit();
    }

    public static String getString(Context context, String key) {
        // Returns null when the key is missing, so callers must check for null.
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    ////////////////////stringset///////////////////////////
    public static boolean putStringSet(Context context, String key, Set<String> value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putStringSet(key, value);
        return edit.commit();
    }

    public static Set<String> getStringSet(Context context, String key) {
        // A null context yields null here instead of reaching PreferenceManager; otherwise a
        // missing key yields a fresh empty set on each call.
        return context == null ? null : PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, new HashSet<String>());
    }

    ///////////////////////int//////////////////////////
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt(key, value);
        return edit.commit();
    }

    public static int getInt(Context context, String key) {
        // A stored -1 cannot be told apart from a missing key; use getIntOrDefault with another
        // fallback when -1 is a valid value.
        return getIntOrDefault(context, key, -1);
    }

    public static int getIntOrDefault(Context context, String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    ///////////////////////long//////////////////////////
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putLong(key, value);
        return edit.commit();
    }

    public static long getLong(Context context, String key) {
        // As with getInt, a stored -1 looks the same as a missing key.
        return getLongOrDefault(context, key, -1);
    }

    public static long getLongOrDefault(Context context, String key, long def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
    }


    ///////////////////////boolean//////////////////////////
    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putBoolean(key, value);
        return edit.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key and a stored false both return false.
        return getBooleanOrDefault(context, key, false);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }
}
