/*
 * Each call reopens the same private preferences file, so the next getScalePercent for a key
 * returns the scale that putScale stored.
 */
package com.melsavio.browser_lite.preference;

import android.content.Context;

/**
 * The zoom of each page, kept under its URL in the "page_zoom" preferences file: stored as the
 * WebView's scale (1.5 for 150%) and read back as a percent for setInitialScale, 0 (the default
 * zoom) when the page has none.
 */
public class PreferenceHelper {
    private static final String FILE = "page_zoom";

    public static final void putScale(Context context, String key, float value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putFloat(key, value).apply();
    }

    public static final int getScalePercent(Context context, String key) {
        // Rounds to the nearest percent: a scale of 1.333 becomes 133.
        return Math.round(100 * context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getFloat(key, 0f));
    }


}
