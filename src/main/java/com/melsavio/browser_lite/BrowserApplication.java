/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * before that point.
 */
package com.melsavio.browser_lite;

import android.app.Application;

/**
 * The application object, reachable as a Context where no activity is at hand.
 */
public class BrowserApplication extends Application {
    private static BrowserApplication instance;

    public static BrowserApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
