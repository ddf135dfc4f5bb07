/*
 * Watches connectivity broadcasts and starts the stats helper again whenever the network ends up
 * in any state other than mobile-only data. The owner builds it with a context, calls register to
 * start receiving and unregister to stop, and onReceive reads the Wi-Fi and mobile states to
 * decide.
 */
package com.melsavio.browser_lite.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsavio.browser_lite.stats.StatsHelper;

public class ReceiverConnectionChange extends BroadcastReceiver {

  Context appContext;
  IntentFilter filter;

  public ReceiverConnectionChange(Context appContext) {
    this.appContext = appContext;
    filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
  }

  /**
   * registerReceiver also returns the current sticky connectivity broadcast, or null if none has
   * been sent yet.
   */
  public Intent register() {
    return appContext.registerReceiver(this, filter);
  }

  public void unregister(Context appContext) {
    appContext.unregisterReceiver(this);
  }

  @Override
  public void onReceive(Context context, Intent intent) {

    ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Both states default to DISCONNECTED, so a device that lacks that network type counts as
    // disconnected.
    NetworkInfo.State wifiState = NetworkInfo.State.DISCONNECTED,
        mobileState = NetworkInfo.State.DISCONNECTED;

    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifiInfo != null) {
      wifiState = wifiInfo.getState();
    }

    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    if (mobileInfo != null) {
      mobileState = mobileInfo.getState();
    }

    // StatsHelper.init runs in every other case, including when both networks are disconnected and
    // whenever Wi-Fi is in any state other than DISCONNECTED.
    if (wifiState == NetworkInfo.State.DISCONNECTED
        && mobileState == NetworkInfo.State.CONNECTED) {
      // only mobile data is connected: nothing to do
    } else {
      StatsHelper.init();
    }
  }
  }
