/*
 * A singleton that keeps the last toast, so that each show cancels it before showing the next one
 * and rapid calls do not queue toasts.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts; a new one replaces the one still showing.
 */
public class ToastUtils {
    private static final ToastUtils instance = new ToastUtils();
    private Toast toast;

    public static ToastUtils getInstance() {
        return instance;
    }

    public void show(Context context, int resId) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context keeps the held toast from referencing an Activity.
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT);
        toast.show();
    }
}
