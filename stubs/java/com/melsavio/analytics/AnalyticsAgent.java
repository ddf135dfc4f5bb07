package com.melsavio.analytics;

import android.content.Context;

/**
 * Stand-in for the maker's analytics agent (not the maker's code): hands out the one EventTracker and starts it,
 * after which the tracked usage events go to the analytics stand-in service (see EventTracker).
 */
public class AnalyticsAgent {
    private static final EventTracker TRACKER = new EventTracker();
    private static final AnalyticsAgent INSTANCE = new AnalyticsAgent();

    private AnalyticsAgent() {
    }

    /** The tracker; context and id are not used by this stand-in. */
    public static EventTracker getTracker(Context context, int id) {
        return TRACKER;
    }

    public static AnalyticsAgent getInstance(Context context) {
        return INSTANCE;
    }

    public void start() {
        TRACKER.start();
    }
}
