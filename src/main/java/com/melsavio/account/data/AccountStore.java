/*
 * Persists the current UserInfo as a single JSON string in a private preferences file and reads it
 * back on demand. UserInfo.toJson and UserInfo.fromJson define the stored form, and a missing or
 * unreadable entry means nobody is signed in.
 */
package com.melsavio.account.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.melsavio.account.model.UserInfo;

import org.json.JSONException;

/**
 * Keeps the signed-in account on this device (a private preferences file).
 */
public class AccountStore {
    private static final String PREFS = "account";
    private static final String KEY_USER = "user_info";

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so the same preferences file is reached whether an
        // Activity or another context is passed in.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored UserInfo, or null when nobody is signed in. */
    public static UserInfo getAccount(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        if (json == null) {
            return null;
        }
        try {
            // Stored text that no longer parses counts as signed out, the same as an absent key,
            // so callers only ever have to check for null.
            return UserInfo.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void save(Context context, UserInfo userInfo) {
        // commit writes to disk before returning, on the calling thread, so a getAccount that
        // follows immediately sees the new value.
        prefs(context).edit().putString(KEY_USER, userInfo.toJson()).commit();
    }

    public static void clear(Context context) {
        // Removes only the user entry; getAccount returns null afterwards.
        prefs(context).edit().remove(KEY_USER).commit();
    }
}
