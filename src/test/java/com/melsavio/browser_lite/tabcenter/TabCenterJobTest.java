/*
 * Each test starts the browser through AppRunner and taps the real tab button, add, close, restore
 * and close-all views, then checks TabManager's tab count, current index and URLs. click() idles
 * the main looper after each tap, because the tab center opens and closes through posted work. The
 * tab center view exists only while it is shown, which is why tabCenter() returning null is the
 * check that it closed.
 */
package com.melsavio.browser_lite.tabcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Gallery;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.tabgallery.MelsaVioGallery;
import com.melsavio.browser_lite.tablist.TabRecycleView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tab center reached through the tab button, and the rules it rests on: the tab limit and
 * which tab is shown after a close.
 */
@RunWith(RobolectricTestRunner.class)
public class TabCenterJobTest {
    /**
     * Set by each test on start and stopped in tearDown, so a failing test does not leave the
     * activity running.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The view changes from the click are posted, so they are only visible after the looper
        // runs.
        AppRunner.idle();
    }

    private static View tabCenter(Activity activity) {
        return activity.findViewById(R.id.ui_console_tab_center);
    }

    private static String url(Activity activity) {
        return BrowserConsole.getInstance(activity).getCurrentTabUrl();
    }

    private void openPage(MainActivity activity, String url) {
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab(url);
        // Playing the page makes the WebView report the load, so the tab's current URL is the
        // given one.
        AppRunner.playPage(AppRunner.currentWebView(activity), url);
    }

    @Test
    public void newSwitchCloseRestoreAndCloseAllThroughTheTabButton() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);
        openPage(activity, "http://example.org/one");

        // Cards first; the add button opens a blank tab and leaves the tab center onto it.
        click(activity, R.id.tab_center_layout);
        assertNotNull(tabCenter(activity));
        // The card style is the default until the list style is picked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fancyCoverFlow).getVisibility());
        click(activity, R.id.btn_add_container);
        assertNull(tabCenter(activity));
        assertEquals(2, tabs.getTabCount());
        // The new blank tab is appended after the existing one and becomes current.
        assertEquals(1, tabs.getCurrentTabIndex());
        assertEquals("about:blank", url(activity));

        // The list style is chosen and kept; a row tap switches to its tab.
        click(activity, R.id.tab_center_layout);
        click(activity, R.id.id_rb_style_list);
        // The choice is stored in preferences under tab_mode, so the next opening uses the list
        // again.
        assertTrue(PrefsUtil.getBooleanOrDefault(activity, "tab_mode", false));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.listCoverFlow);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(0).performClick();
        AppRunner.idle();
        assertNull(tabCenter(activity));
        assertEquals(0, tabs.getCurrentTabIndex());
        assertEquals("http://example.org/one", url(activity));

        // Close the first tab in the list, then restore it.
        click(activity, R.id.tab_center_layout);
        list = (RecyclerView) activity.findViewById(R.id.listCoverFlow);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.getChildAt(0).findViewById(R.id.img_delete).performClick();
        AppRunner.idle();
        assertEquals(1, tabs.getTabCount());
        // Closing tab 0 moves the blank tab down to index 0.
        assertEquals("about:blank", tabs.getTabAt(0).getCurrentUrl());
        click(activity, R.id.tab_restore_container);
        assertEquals(2, tabs.getTabCount());
        // A restored tab is appended at the end, not put back at its old index.
        assertEquals("http://example.org/one", tabs.getTabAt(1).getCurrentUrl());

        // Close all leaves one blank tab.
        click(activity, R.id.btn_close_all_container);
        assertNull(tabCenter(activity));
        assertEquals(1, tabs.getTabCount());
        assertEquals("about:blank", url(activity));
        // The count shown on the tab button follows the single tab that is left.
        assertEquals("1", ((android.widget.TextView) activity.findViewById(R.id.tab_center)).getText().toString());

        // A long press on the tab button shows the overview and opens a new tab from it.
        activity.findViewById(R.id.tab_center_layout).performLongClick();
        AppRunner.idle();
        // The long press opens a tab without leaving the tab center on screen.
        assertNull(tabCenter(activity));
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void aFullTabCenterRefusesANewTab() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);
        // Together with the tab present at start this makes 15 tabs, the limit the add button
        // refuses beyond.
        for (int i = 1; i < 15; i++) {
            tabs.addTab(activity, -1).loadUrl("about:blank");
        }
        AppRunner.idle();

        click(activity, R.id.tab_center_layout);
        click(activity, R.id.btn_add_container);
        // The count stays at 15 and a toast names the limit.
        assertEquals(15, tabs.getTabCount());
        assertEquals(activity.getString(R.string.tabs_is_max), ShadowToast.getTextOfLatestToast());
        // The tab center still closes after the refusal.
        assertNull(tabCenter(activity));
    }

    @Test
    public void theCompactTabCenterKeepsTheChosenListStyle() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        click(activity, R.id.tab_center_layout);
        click(activity, R.id.id_rb_style_list);
        tabCenter(activity).performClick();
        AppRunner.idle();
        assertNull(tabCenter(activity));

        // The ball's compact tab center always shows cards.
        BrowserUiController.getInstance(activity).showBrowserMenu();
        AppRunner.idle();
        // The compact tab center shows cards even though the list style was stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fancyCoverFlow).getVisibility());
        BrowserUiController.getInstance(activity).hideConsole();
        AppRunner.idle();
        assertNull(tabCenter(activity));

        click(activity, R.id.tab_center_layout);
        // The stored list style was not overwritten by the compact view's cards.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listCoverFlow).getVisibility());
    }

    @Test
    public void closingTheShownCardShowsTheOneBeforeIt() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);
        openPage(activity, "http://example.org/one");
        tabs.addTab(activity, -1).loadUrl("http://example.org/two");
        tabs.addTab(activity, -1).loadUrl("http://example.org/three");
        // The last of the three tabs is made current, so the card gallery opens on it.
        tabs.selectTabAt(2);
        AppRunner.idle();

        click(activity, R.id.tab_center_layout);
        Gallery gallery = (Gallery) activity.findViewById(R.id.fancyCoverFlow);
        assertEquals(2, gallery.getSelectedItemPosition());
        gallery.getSelectedView().findViewById(R.id.tab_content_close).performClick();
        AppRunner.idle();
        assertEquals(2, tabs.getTabCount());

        // Tapping beside the cards leaves the tab center onto the selected card.
        tabCenter(activity).performClick();
        AppRunner.idle();
        assertNull(tabCenter(activity));
        // After closing the card at index 2, the one before it, at index 1, is the selected card.
        assertEquals(1, tabs.getCurrentTabIndex());
        assertEquals("http://example.org/two", url(activity));
    }

    @Test
    public void aCardSnapshotOfAnotherTabIsTakenOnTheMainThread() throws InterruptedException {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);
        openPage(activity, "http://example.org/one");
        tabs.addTab(activity, -1).loadUrl("http://example.org/unseen");
        AppRunner.idle();
        final List<Thread> threads = new ArrayList<>();
        // The listener records the thread of every layout of the unseen tab's view, which happens
        // when its card snapshot is made.
        tabs.getTabAt(1).getContainerView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                threads.add(Thread.currentThread());
            }
        });

        click(activity, R.id.tab_center_layout);
        // Up to 50 rounds of 20 ms give the snapshot time to be taken; the loop ends as soon as
        // one layout is seen.
        for (int i = 0; i < 50 && threads.isEmpty(); i++) {
            Thread.sleep(20);
            AppRunner.idle();
        }
        // Exactly one layout must be recorded, and it must have run on the main looper's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void theListReportsASingleCloseAfterACloseAll() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager.getInstance(activity).addTab(activity, -1).loadUrl("about:blank");
        AppRunner.idle();
        click(activity, R.id.tab_center_layout);
        click(activity, R.id.id_rb_style_list);
        // The list style is chosen first so that listCoverFlow holds the TabRecycleView, whose
        // handler is replaced here.
        TabRecycleView list = (TabRecycleView) activity.findViewById(R.id.listCoverFlow);
        final List<String> reports = new ArrayList<>();
        list.setTabChangeHandler(new MelsaVioGallery.TabChangeListener() {
            public void onDragOffset(float slideOffset) {
            }

            public void onEdgeReached() {
                reports.add("all");
            }

            public void onTabDismissed(int tabIndex) {
                reports.add("tab " + tabIndex);
            }

            public void onTabAnimationEnd(int selectedIndex) {
            }
        });

        // A close-all reports only onEdgeReached, with no onTabDismissed for each tab.
        list.closeAllTabs();
        AppRunner.idle();
        list.dismissView(list.getChildAt(0));
        AppRunner.idle();
        // The dismissal after the close-all is still reported once, with index 0.
        assertEquals(Arrays.asList("all", "tab 0"), reports);
    }
}
