package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.GridView;

import com.melsavio.browser_lite.view.toolbar.MenuItem2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The branches the page events rest on: an intent: link no app takes, a cancelled sign-in prompt,
 * a page's zoom kept for its next visit, and a prompt after the browser was started again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class PageRulesTest {
    static final String INTENT_URL = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
            + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget-scanner;end";

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    private MainActivity openPage(String url) {
        controller = AppRunner.start(AppRunner.viewIntent(url));
        MainActivity activity = controller.get();
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page");
        return activity;
    }

    @Test
    public void anIntentLinkThatNoAppTakesLoadsItsFallbackUrl() {
        MainActivity activity = openPage("http://example.org/app");
        WebView view = AppRunner.currentWebView(activity);

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, INTENT_URL));
        AppRunner.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started == null || !"zxing".equals(started.getScheme()));
        assertEquals("https://example.org/get-scanner", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aCancelledSignInPromptCancelsTheRequest() {
        MainActivity activity = openPage("http://example.org/members");
        WebView view = AppRunner.currentWebView(activity);

        RecordingAuthHandler auth = new RecordingAuthHandler();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, auth, "example.org", "Members");
        AppRunner.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals("cancel", auth.answer);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aZoomedPageOpensAtItsZoomAgain() {
        MainActivity activity = openPage("http://example.org/small-print");
        WebView view = AppRunner.currentWebView(activity);

        PageWebViewShadow.of(view).scale = 1.5f;
        shadowOf(view).getWebViewClient().onScaleChanged(view, 1f, 1.5f);
        AppRunner.idle();

        BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/small-print");
        AppRunner.idle();
        assertEquals(150, PageWebViewShadow.of(AppRunner.currentWebView(activity)).initialScale);
        BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/other");
        AppRunner.idle();
        assertEquals(0, PageWebViewShadow.of(AppRunner.currentWebView(activity)).initialScale);
    }

    @Test
    public void aLocationPromptAfterARestartShowsInTheNewWindow() {
        MainActivity first = openPage("http://example.org/map");
        shadowOf(AppRunner.currentWebView(first)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org/", null);
        AppRunner.stop(controller);

        MainActivity activity = openPage("http://example.org/map");
        shadowOf(AppRunner.currentWebView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org/", null);
        AppRunner.idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.infobar_layout)).getChildCount());
    }

    /**
     * Clicks a tile of the open wrench menu by its title key.
     */
    static void clickMenuTile(Activity activity, String key) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mGridViewPager).findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                if (key.equals(((MenuItem2) grid.getAdapter().getItem(j)).getTitleKey())) {
                    // the grid's item ids are indexes in the whole menu, ten tiles a page
                    pager.setCurrentItem((int) grid.getAdapter().getItemId(j) / 10);
                    AppRunner.idle();
                    grid.performItemClick(grid.getChildAt(j), j, j);
                    AppRunner.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no tile " + key);
    }

    /**
     * The WebView's handler of a sign-in request, as the page's server asks for one.
     */
    static final class RecordingAuthHandler extends HttpAuthHandler {
        String answer;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            return false;
        }

        @Override
        public void proceed(String username, String password) {
            answer = "proceed " + username + "/" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
