/*
 * Turns the system's close-system-dialogs broadcast into home-key and recent-apps callbacks for a
 * single listener. The shared instance keeps the context it was first created with. Broadcasts
 * arrive only between register and unregister. Unregister also clears the instance, so the next
 * getInstance builds a fresh one with the new context.
 */
package com.melsavio.browser_lite.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HomeKeyWatcher {
    private static HomeKeyWatcher instance = null;
    private DialogReceiver receiver;
    private IntentFilter filter;
    private Context context;

    private HomeKeyListener listener;

    /**
     * Double-checked creation. Once an instance exists, later calls ignore their context argument
     * and return it.
     */
    public static HomeKeyWatcher getInstance(Context context){
        if (instance == null){
            synchronized (HomeKeyWatcher.class){
                if (instance == null){
                    instance = new HomeKeyWatcher(context);
                }
            }
        }
        return instance;
    }

    private HomeKeyWatcher(Context context){
        this.context = context;
        receiver = new DialogReceiver();
        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(HomeKeyListener listener){
        this.listener = listener;
    }

    public void register(){
        if (receiver != null) {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregister() {
        if (receiver != null) {
            // Android throws if this receiver is not currently registered, so call this only after
            // register.
            context.unregisterReceiver(receiver);
            instance = null;
        }
    }

    class DialogReceiver extends BroadcastReceiver {
        final String reasonKey = "reason";
        final String recentAppsReason = "recentapps";
        final String homeKeyReason = "homekey";
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "reason" extra tells the cases apart. Any other or missing reason, or no
            // listener set, is ignored.
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null && listener != null) {
                    if (reason.equals(homeKeyReason)) {
                        listener.onHomeKey();
                    } else if (reason.equals(recentAppsReason)) {
                        listener.onRecentApps();
                    }
                }
            }
        }
    }

    public interface HomeKeyListener{
        void onHomeKey();
        void onRecentApps();
    }
}
