/*
 * Runs the browser's main jobs end to end through AppRunner. Each test starts MainActivity with an
 * intent, acts on views or calls the app's singletons, plays page loads, and asserts on what the
 * UI and those singletons report. The controller field holds the running activity so tearDown can
 * stop it and wait for the saved tab file, which a second start in the same test reads back.
 * typeAndGo drives the URL bar as the keyboard does, and each step that posts work is followed by
 * an idle before the next assertion.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.BrowserDataAccess;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.TimeZone;

/**
 * The browser started as Android starts it, a link or search from another app, browsing in
 * a tab through the URL bar and the toolbar, and tabs kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobTest {
    /**
     * Set by each test and reassigned on a restart; tearDown stops whichever controller is
     * current.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // JUnit makes a new instance per test, so a test that never starts an activity, such as
        // the history one, leaves this null.
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    @Test
    public void startShowsTheHomePageInOneTab() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();

        // A plain launcher start opens one tab on about:blank and shows the home page, with the
        // tab counter at 1 and the URL bar empty.
        assertEquals(1, TabManager.getInstance(activity).getTabCount());
        assertEquals("about:blank", BrowserConsole.getInstance(activity).getCurrentTabUrl());
        View home = activity.findViewById(R.id.ui_console_home_page);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals("1", ((android.widget.TextView) activity.findViewById(R.id.tab_center)).getText().toString());
        assertEquals("", AppRunner.urlBarText(activity));
    }

    @Test
    public void aLinkOrASearchFromAnotherAppOpensATab() {
        controller = AppRunner.start(AppRunner.viewIntent("https://example.org/news"));
        MainActivity activity = controller.get();
        assertEquals(1, TabManager.getInstance(activity).getTabCount());
        // The VIEW intent's URL is loaded as given in the single tab, not in a second one.
        assertEquals("https://example.org/news", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());

        // A search that arrives while the app runs goes through onNewIntent and opens a second
        // tab. The space in the query is form-encoded as a plus, so the check looks for
        // hello+world rather than a whole URL.
        controller.newIntent(AppRunner.searchIntent("hello world"));
        AppRunner.idle();
        assertEquals(2, TabManager.getInstance(activity).getTabCount());
        String url = BrowserConsole.getInstance(activity).getCurrentTabUrl();
        assertTrue(url, url.contains("hello+world"));
        // The tab's reported URL must equal the WebView's last load, which shows the search was
        // actually loaded.
        assertEquals(url, shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the window as the start command draws it
    public void aUrlTypedInTheUrlBarLoadsAndBackAndForwardFollowIt() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        BrowserConsole console = BrowserConsole.getInstance(activity);

        typeAndGo(activity, "example.org/one");
        WebView first = AppRunner.currentWebView(activity);
        assertEquals("http://example.org/one", shadowOf(first).getLastLoadedUrl());
        AppRunner.playPage(first, "Page one");
        // Once the page's title arrives, the URL bar shows the title instead of the URL.
        assertEquals("Page one", AppRunner.urlBarText(activity));
        assertFalse(activity.findViewById(R.id.ui_console_home_page).getVisibility() == View.VISIBLE);

        typeAndGo(activity, "example.org/two");
        // Submitting ends editing, so the cancel button is hidden straight away.
        assertEquals(View.GONE, activity.findViewById(R.id.urlbar_cancel).getVisibility());
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page two");
        assertEquals("http://example.org/two", console.getCurrentTabUrl());
        assertEquals("Page two", AppRunner.urlBarText(activity));
        // Back is enabled because playPage has pushed two entries into the shadow's history.
        assertTrue(activity.findViewById(R.id.nav_back).isEnabled());

        activity.findViewById(R.id.nav_back).performClick();
        AppRunner.idle();
        assertEquals("http://example.org/one", console.getCurrentTabUrl());
        assertTrue(activity.findViewById(R.id.nav_forward).isEnabled());

        activity.findViewById(R.id.nav_forward).performClick();
        AppRunner.idle();
        assertEquals("http://example.org/two", console.getCurrentTabUrl());

        // The system back key goes back in the tab's history, just as the toolbar button does.
        activity.onBackPressed();
        AppRunner.idle();
        assertEquals("http://example.org/one", console.getCurrentTabUrl());
    }

    @Test
    public void aNewPageShowsAtTheFirstRefreshAfterItsLoad() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        typeAndGo(activity, "example.org/one");
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page one");
        // The flipper that holds the tab's pages is the WebView's parent; it runs ViewAnimator's
        // real code because of the AndroidViewAnimator shadow.
        ViewFlipper pages = (ViewFlipper) AppRunner.currentWebView(activity).getParent();

        typeAndGo(activity, "example.org/two");
        // Right after the second submit, before any page callbacks, the flipper must already show
        // the now-current WebView.
        assertSame(AppRunner.currentWebView(activity), pages.getCurrentView());
    }

    @Test
    public void tabsComeBackAfterARestart() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        typeAndGo(activity, "example.org/kept");
        AppRunner.playPage(AppRunner.currentWebView(activity), "Kept");
        // Opens a second tab in front, which becomes current; its load is then played so its URL
        // is recorded.
        BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/current");
        AppRunner.playPage(AppRunner.currentWebView(activity), "Current");
        // Pausing must reach the WebView's onPause. The resume returns the activity to running so
        // that stop can pause, stop and destroy it in order.
        controller.pause();
        assertTrue(shadowOf(AppRunner.currentWebView(activity)).wasOnPauseCalled());
        controller.resume();
        // Waits for saved_tab_states.dat so the restart below can read it.
        AppRunner.stop(controller);

        // Same application object, so AppRunner keeps the saved current tab: both tabs come back,
        // with the second still current and reloaded.
        controller = AppRunner.start(AppRunner.launcherIntent());
        activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);
        assertEquals(2, tabs.getTabCount());
        assertEquals("http://example.org/current", BrowserConsole.getInstance(activity).getCurrentTabUrl());
        assertEquals("http://example.org/kept", tabs.getTabAt(0).getCurrentUrl());
        assertEquals("http://example.org/current", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aWebSearchWithoutAQueryOpensNoSearch() {
        // A web search intent with no query extra opens no search, neither at launch nor later
        // through newIntent.
        controller = AppRunner.start(new Intent(Intent.ACTION_WEB_SEARCH));
        MainActivity activity = controller.get();
        assertEquals(1, TabManager.getInstance(activity).getTabCount());
        assertEquals("about:blank", BrowserConsole.getInstance(activity).getCurrentTabUrl());

        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH));
        AppRunner.idle();
        assertEquals(1, TabManager.getInstance(activity).getTabCount());
    }

    @Test
    public void aFirstStartKeepsImagesOffWhenTheyWereTurnedOff() {
        // Stored before the first start. The read below uses a default of true, so it passes only
        // if a false value is still stored after starting.
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "webkit.webprefs.loads_images_automatically", false);
        controller = AppRunner.start(AppRunner.launcherIntent());
        assertFalse(PrefsUtil.getBooleanOrDefault(controller.get(), "webkit.webprefs.loads_images_automatically", true));
    }

    @Test
    public void aHiddenTabPageReplacesTheBackgroundPage() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        View[] pages = new View[3];
        // Opens three tabs in turn, plays each page and keeps each tab's container view; the last
        // tab stays current.
        for (int i = 0; i < pages.length; i++) {
            BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/" + i);
            AppRunner.playPage(AppRunner.currentWebView(activity), "Page " + i);
            pages[i] = AppRunner.currentTab(activity).getContainerView();
        }
        ViewGroup container = (ViewGroup) pages[2].getParent();
        BrowserUiController ui = BrowserUiController.getInstance(activity);
        // Adding a second background page replaces the first: the container's first child becomes
        // pages[1], and pages[0] is detached.
        ui.addBackgroundWebPage(pages[0]);
        ui.addBackgroundWebPage(pages[1]);
        assertEquals(pages[1], container.getChildAt(0));
        assertNull(pages[0].getParent());
    }

    @Test
    public void aPageVisitedTwiceTodayKeepsOneHistoryRow() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is shared by the whole process, so it is swapped for a fixed offset
        // only for these visits and put back in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
            // Two visits to the same URL, recorded back to back so both fall on the same day in
            // that zone.
            BrowserDataAccess.recordVisit(cr, null, "http://example.org/daily", "Daily", false);
            BrowserDataAccess.recordVisit(cr, null, "http://example.org/daily", "Daily", false);
            Cursor c = cr.query(BrowserContract.History.contentUri, new String[]{"visit"}, null, null, null);
            // One row, not two, is expected for the repeated visit.
            assertEquals(1, c.getCount());
            c.close();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Clicks toolbar_url_ib before setting the text and pressing Go; the closing idle lets the
     * load and toolbar updates run before the caller asserts.
     */
    private static void typeAndGo(MainActivity activity, String text) {
        EditText field = activity.findViewById(R.id.toolbar_url);
        activity.findViewById(R.id.toolbar_url_ib).performClick();
        field.setText(text);
        // The keyboard's Go key, which sends Enter down and up through the window.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle();
    }
}
