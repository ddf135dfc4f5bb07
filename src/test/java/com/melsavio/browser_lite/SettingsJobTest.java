/*
 * Checks three settings against the code that reads them, in one run. The test first confirms that
 * the page's WebViewClient answers a listed ad host itself. It then opens settings, picks an
 * engine by its tag, turns ad blocking off and turns tab closing on quit on. Leaving settings, it
 * searches from the URL bar and finally restarts the app to count the tabs. The same client object
 * is queried before and after the ad block switch, and the quit setting only shows after finish
 * and a fresh start, so the steps must stay in this order.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AdBlockHelper;
import com.melsavio.browser_lite.view.swicthview.SwitchButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Each setting changes what reads it: the engine chosen is the one the URL bar searches with, ad block off
 * lets a listed host through, and "close tabs on quit" leaves no tabs for the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
        // the engine list lives as long as the process; later tests start with the asset's default
        SearchEngineManager.getInstance().setDefaultEngine("baidu.com");
    }

    /**
     * Depth-first search for the first SwitchButton under a settings row, since the row's layout
     * wraps the switch; it returns null when the row has none.
     */
    private static SwitchButton switchOf(View row) {
        if (row instanceof SwitchButton) {
            return (SwitchButton) row;
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                SwitchButton found = switchOf(((ViewGroup) row).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void eachSettingChangesWhatReadsIt() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        WebView view = AppRunner.currentWebView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The ad block list loads off the main thread; this polls up to 100 times at 20 ms, about
        // two seconds, and the assert below fails if the host is never listed.
        for (int i = 0; i < 100 && !AdBlockHelper.isAdUrl("http://ad.doubleclick.net/"); i++) {
            Thread.sleep(20);
        }
        // A non-null response means the client answered the request itself instead of letting the
        // host load.
        assertNotNull(client.shouldInterceptRequest(view, "http://ad.doubleclick.net/x.js"));

        BrowserUiController.getInstance(activity).openSettings();
        SettingsActivity settings = AppRunner.follow(SettingsActivity.class);
        AppRunner.idle();

        // Engine buttons are tagged with the engine key, so the lookup does not depend on their
        // order.
        RelativeLayout engines = settings.findViewById(R.id.preferences_search_engines);
        RadioButton bing = engines.findViewWithTag("bing.com");
        assertEquals(View.VISIBLE, bing.getVisibility());
        bing.performClick();
        assertEquals("bing.com", SearchEngineManager.getInstance().getDefaultEngine().getKey());

        // One click flips the switch from its starting state; the same client now returns null and
        // the listed host goes through.
        switchOf(settings.findViewById(R.id.preference_adblock)).performClick();
        assertNull(client.shouldInterceptRequest(view, "http://ad.doubleclick.net/y.js"));

        switchOf(settings.findViewById(R.id.preference_quit_switch)).performClick();
        // The back button must finish the settings screen so the main activity is in front again
        // for the search.
        settings.findViewById(R.id.back).performClick();
        assertTrue(settings.isFinishing());

        EditText field = activity.findViewById(R.id.toolbar_url);
        activity.findViewById(R.id.toolbar_url_ib).performClick();
        field.setText("hello world");
        // A single key-down is enough for the URL bar to submit the typed words.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
        String url = shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl();
        // startsWith leaves room for any parameters the engine's template adds after the query.
        assertTrue(url, url.startsWith("https://www.bing.com/search?q=hello+world"));
        AppRunner.playPage(AppRunner.currentWebView(activity), "Results");

        // quit, then start again: no tab is kept
        activity.finish();
        // Stopping the controller lets the fresh start below build a new MainActivity that reads
        // whatever tabs were kept.
        AppRunner.stop(controller);
        controller = AppRunner.start(AppRunner.launcherIntent());
        // With nothing kept, the new start still has exactly one tab, a blank one.
        assertEquals(1, TabManager.getInstance(controller.get()).getTabCount());
        assertEquals("about:blank", BrowserConsole.getInstance(controller.get()).getCurrentTabUrl());
    }
}
