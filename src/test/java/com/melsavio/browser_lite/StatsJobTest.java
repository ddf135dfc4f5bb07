package com.melsavio.browser_lite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsavio.stubs.server.AnalyticsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Map;

/**
 * J21: once the device is on Wi-Fi the usage events (here the wrench menu's settings item) reach the analytics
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
        AnalyticsService.events().clear();

        // the device joins a Wi-Fi network
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.idle();

        activity.findViewById(R.id.tools).performClick();
        AppRunner.idle();
        activity.findViewById(R.id.appmenu_settings).performClick();
        for (int i = 0; i < 100 && !received("key_menu_settings"); i++) {
            Thread.sleep(20);
        }
        assertTrue(AnalyticsService.events().toString(), received("key_menu_settings"));
    }
}
