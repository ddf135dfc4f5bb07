package com.melsavio.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the maker's utilities (not the maker's code): when data may be synced. A sync the
 * user asks for needs a connection; an automatic one also needs it to be unmetered.
 */
public class SyncPolicy {
    public static boolean allowsSync(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean allowsAutoSync(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return allowsSync(context) && !cm.isActiveNetworkMetered();
    }
}
