package com.melsavio.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Stand-in for the maker's utilities (not the maker's code): when data may be synced. A sync the
 * user asks for needs a connection; an automatic one also needs background data to be allowed
 * (no Data Saver restriction for this app).
 */
public class SyncPolicy {
    public static boolean allowsSync(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean allowsAutoSync(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return allowsSync(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || cm.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
    }
}
