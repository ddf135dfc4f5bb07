/*
 * Runs one ordered scenario over the home page's tile grid in a started MainActivity, comparing
 * what the grid adapter shows with what BookmarkStore reads back. Touches are synthesized at a
 * cell's centre and fed to the grid, while long presses and item clicks call the grid's own
 * listeners directly. Saving and reloading happen off the main thread, so the scenario polls with
 * short sleeps, and waitFor also drains the looper. Each step starts from the store as the
 * previous one left it: reorder, delete, rename, add from the recent list, open a tile, then stop
 * the activity and check that no observer from NewTabPageController remains.
 */
package com.melsavio.browser_lite.view.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.ContentObserver;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The new-tab page on the home page: the prepopulated tiles, opening one, edit mode (drag,
 * delete, rename) with the order it saves, and a site added from the recent list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewTabPageJobTest {
    /**
     * Set to null after the last step stops the activity itself, so tearDown does not stop it a
     * second time.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    /**
     * Reads the saved bookmarks in store order, so list equality checks order as well as content.
     */
    private static List<String> savedUrls(MainActivity activity) {
        List<String> urls = new ArrayList<>();
        for (BookmarkStore.BookmarkItem item : BookmarkStore.getAllBookmarks(activity)) {
            urls.add(item.url);
        }
        return urls;
    }

    /**
     * Reads through the adapter rather than the child views, so every tile counts, including any
     * not laid out.
     */
    private static List<String> tileUrls(GridView grid) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            urls.add(((NewTabItem) grid.getAdapter().getItem(i)).url);
        }
        return urls;
    }

    /** Runs the main looper until the background work the condition waits for has landed. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Gives up after 100 rounds of about 20 ms, roughly two seconds, without failing; the
        // assertions that follow report a condition that never held.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            AppRunner.idle();
            Thread.sleep(20);
        }
    }

    private static void touch(View view, int action, View cell) {
        // Aims at the cell's centre in the grid's coordinates, taken from the cell's layout
        // bounds.
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        // Down time and event time are both now, so each call is a fresh event and not part of one
        // timed gesture.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void tilesOpenAreReorderedDeletedAndAdded() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        final MainActivity activity = controller.get();
        final GridView grid = (GridView) activity.findViewById(R.id.gridview);
        List<String> prepopulated = savedUrls(activity);
        // Eight prepopulated sites, while the grid shows nine tiles because the ninth is the add
        // tile with its own internal URL.
        assertEquals(8, prepopulated.size());
        assertEquals("https://www.baidu.com/", prepopulated.get(0));
        List<String> tiles = tileUrls(grid);
        assertEquals(9, tiles.size());
        assertEquals("chrome-native://add_ntp/", tiles.get(8));

        // Edit mode: drag the first tile onto the third, leave edit mode, and the order is saved.
        View first = grid.getChildAt(0);
        // The DOWN is sent before the long-click callback so the grid has a touch position to
        // start the drag from.
        touch(grid, MotionEvent.ACTION_DOWN, first);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        AppRunner.idle();
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        activity.onBackPressed();
        List<String> expected = new ArrayList<>(prepopulated);
        // Moving index 0 to index 2 turns [a,b,c,d] into [b,c,a,d], the order a drag from the
        // first cell onto the third should save.
        expected.add(2, expected.remove(0));
        // The order is written on a thread of its own; the page reloads once it is done.
        for (int i = 0; i < 100 && !savedUrls(activity).equals(expected); i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, savedUrls(activity));
        AppRunner.idle();

        // A tile's close button in edit mode deletes it.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(1));
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        AppRunner.idle();
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(1));
        AppRunner.idle();
        // After the reorder, child 0 holds the tile saved as expected.get(0), which the check
        // after edit mode expects gone from the store.
        grid.getChildAt(0).findViewById(R.id.ntp_item_close).performClick();
        AppRunner.idle();
        // In edit mode a tap opens the rename dialog; the new title shows on the tile.
        String renamed = tileUrls(grid).get(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.dialog_title_edit)).setText("Renamed");
        rename.findViewById(R.id.dialog_ok).performClick();
        AppRunner.idle();
        assertEquals("Renamed", ((TextView) grid.getChildAt(0).findViewById(R.id.ntp_item_title)).getText().toString());
        // A long press on the last tile starts no drag, and back still leaves edit mode.
        int last = grid.getCount() - 1;
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(last), last, last);
        AppRunner.idle();
        activity.onBackPressed();
        AppRunner.idle();
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.ntp_item_close).getVisibility());
        assertFalse(savedUrls(activity).contains(expected.get(0)));
        // Eight saved sites minus the one deleted.
        assertEquals(7, savedUrls(activity).size());

        // A visited page shows in the add screen's recent list; a tap puts it on the page.
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("http://example.org/news");
        // Playing the page with a title records a visit, which is what fills the recent list.
        AppRunner.playPage(AppRunner.currentWebView(activity), "News");
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("about:blank");
        AppRunner.idle();
        // Clicking the last cell, the add tile, starts AddNtpActivity, which AppRunner.follow then
        // returns.
        grid.performItemClick(grid.getChildAt(grid.getChildCount() - 1), grid.getCount() - 1, 0);
        AddNtpActivity add = AppRunner.follow(AddNtpActivity.class);
        ViewPager pager = (ViewPager) add.findViewById(R.id.common_viewpager);
        // Page 1 of the pager holds the recent-list fragment.
        pager.setCurrentItem(1);
        AppRunner.idle();
        final ListView recent = (ListView) ((android.support.v4.app.ListFragment)
                ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1)).getListView();
        // The list is filled by background work, so the wait lasts until it has at least one row.
        waitFor(() -> recent.getAdapter() != null && recent.getAdapter().getCount() > 0);
        recent.getChildAt(0).performClick();
        waitFor(() -> tileUrls(grid).contains("http://example.org/news"));
        assertTrue(savedUrls(activity).contains("http://example.org/news"));
        assertTrue(tileUrls(grid).contains("http://example.org/news"));
        // The title set by the rename survives the reload that the add causes.
        assertEquals("Renamed", ((NewTabItem) grid.getAdapter().getItem(tileUrls(grid).indexOf(renamed))).title);

        // A tile tap opens its site in the current tab.
        int github = tileUrls(grid).indexOf("https://github.com/");
        grid.performItemClick(grid.getChildAt(github), github, github);
        AppRunner.idle();
        assertEquals("https://github.com/", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());

        // Once the browser is closed, its new-tab page no longer watches the store.
        AppRunner.stop(controller);
        controller = null;
        // Only observers on the new-tab content URI are inspected; any class named after
        // NewTabPageController, inner classes included, fails the check.
        for (ContentObserver observer : shadowOf(activity.getContentResolver()).getContentObservers(BrowserContract.NewTab.contentUri)) {
            assertFalse(observer.getClass().getName().startsWith(NewTabPageController.class.getName()));
        }
    }
}
