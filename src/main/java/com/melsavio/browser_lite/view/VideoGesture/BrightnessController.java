/*
 * Reads the system screen brightness setting through the context's content resolver.
 */
package com.melsavio.browser_lite.view.VideoGesture;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class BrightnessController {

    /**
     * Used only as the fallback returned when the brightness setting cannot be read.
     */
    private int maxBrightness = 255;
    private ContentResolver resolver;

    public BrightnessController(Context context) {
        resolver = context.getContentResolver();
    }

    public int getBrightness() {
       return Settings.System.getInt(resolver,
               Settings.System.SCREEN_BRIGHTNESS, maxBrightness);
    }

}
