/*
 * Checks that tapping the settings item in the tools menu produces an event the analytics stub
 * records: the test clears the recorded events after start, opens the menu, taps the item and
 * polls the recorded list for the event's category.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertTrue;

import com.melsavio.stubs.server.AnalyticsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * On a phone on Wi-Fi the usage events (here the wrench menu's settings item) reach the analytics
 * service.
 */
@RunWith(RobolectricTestRunner.class)
public class StatsJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    /**
     * Matches on the category field alone; other fields of an event are not checked.
     */
    private static boolean received(String category) {
        for (Map<String, String> event : AnalyticsService.events()) {
            if (category.equals(event.get("category"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void usageEventsReachTheAnalyticsService() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        // Cleared after start so events sent during launch cannot satisfy the check.
        AnalyticsService.events().clear();

        activity.findViewById(R.id.tools).performClick();
        AppRunner.idle();
        activity.findViewById(R.id.appmenu_settings).performClick();
        // Events are sent off the main thread; polls up to 100 times at 20 ms, about two seconds.
        for (int i = 0; i < 100 && !received("key_menu_settings"); i++) {
            Thread.sleep(20);
        }
        // The message lists every recorded event if the category never arrives.
        assertTrue(AnalyticsService.events().toString(), received("key_menu_settings"));
    }
}
