/*
 * Sends app events to an analytics EventTracker that is obtained at class load. init reads the
 * CloseStatistics boolean resource and starts the analytics agent only when it is false. The
 * logEvent methods fill a missing label or extra with an empty string and pass a value of 0, and
 * every send goes through ensureTracker, which fetches the tracker again if it is null and rereads
 * CloseStatistics.
 */
package com.melsavio.browser_lite.stats;

import android.content.Context;

import com.melsavio.analytics.AnalyticsAgent;
import com.melsavio.analytics.EventTracker;
import com.melsavio.browser_lite.BrowserApplication;
import com.melsavio.browser_lite.R;

import java.util.HashMap;

public class StatsHelper {
    private static EventTracker tracker = AnalyticsAgent.getTracker(BrowserApplication.getInstance(), 1);
    public static boolean closeStatistics = false;

    public static void init() {
        closeStatistics = BrowserApplication.getInstance().getResources().getBoolean(R.bool.CloseStatistics);
        if (!closeStatistics) {
            AnalyticsAgent.getInstance(BrowserApplication.getInstance()).start();
        }
    }

    public static void logEvent(String category) {
        logEventWithValue(category, "");
    }

    public static void logEventWithValue(String category, String label) {
        logEventWithValues(category, label, "");
    }

    public static void logEventWithValues(String category, String label, String extra) {
        StatsHelper.ensureTracker().trackEvent(category, label, extra, 0);
    }

    public static void logEventWithParams(Context context, String eventName, HashMap<String, String> params, int value) {
        // The five empty strings fill the tracker's text arguments, so only the event name, value
        // and params carry data.
        StatsHelper.ensureTracker().trackEventWithParams(eventName, "", "", "", "", "", value, params);
    }

    private static EventTracker ensureTracker() {
        if (tracker == null) {
            tracker = AnalyticsAgent.getTracker(BrowserApplication.getInstance(), 1);
        }
        // The resource value is read here, on each event, and by init().
        closeStatistics = BrowserApplication.getInstance().getResources().getBoolean(R.bool.CloseStatistics);
        return tracker;
    }
}
