package com.melsavio.browser_lite.preference;

import android.content.Context;

public class PreferenceHelper {

    public static final void setFloat(Context context, String key, float value) {
    }

    public static final int getInt(Context context, String key) {
        return 0;
    }


}
