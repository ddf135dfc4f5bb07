package com.melsavio.browser_lite.util;

import android.content.Context;

public class NetworkChecker {

    public static boolean isConnected(Context context) {
        return AppUtils.isNetworkAvailable(context);
    }
}
