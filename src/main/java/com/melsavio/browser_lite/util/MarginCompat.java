/*
 * Sets and reads a layout's start margin, using the RTL-aware start margin from API 17 and the
 * left margin before that.
 */
package com.melsavio.browser_lite.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ViewGroup;

@TargetApi(21)
public class MarginCompat {
    public static void setStartMargin(ViewGroup.MarginLayoutParams p, int margin) {
        // Before JELLY_BEAN_MR1 there is no separate start margin, so the left margin stands in
        // for it and layout direction is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            p.setMarginStart(margin);
        } else {
            p.leftMargin = margin;
        }
    }

    public static int getStartMargin(ViewGroup.MarginLayoutParams p) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? p.getMarginStart() : p.leftMargin;
    }
}
