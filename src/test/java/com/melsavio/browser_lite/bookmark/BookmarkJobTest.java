/*
 * Drives the bookmark screens end to end on Robolectric. The main browser activity is started and
 * a page is loaded. The UI controller only sends intents, so startNext builds each
 * BookmarksActivity from them. The static helpers tap views with synthetic touches, build list
 * rows from the adapter and fill and confirm the latest dialog, and each drains the main looper so
 * posted work finishes before the asserts. BookmarkRulesTest reuses these helpers, and
 * BookmarkManager is read directly to check what the screens wrote.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The open page bookmarked from the wrench menu into a new folder, then opened, edited, moved
 * and deleted in the bookmark list.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobTest {

    /**
     * Runs every task queued on the main looper right now; list refreshes and dialog results
     * posted by click handlers are only visible after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger tap on a list row or a folder row. */
    static void tap(View view) {
        // Down and up share one down time and are 20 ms apart, well under the long-press timeout,
        // so the view sees a plain tap at (1,1) inside its top-left corner.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 1, 1, 0));
        // Advances the main looper clock by 500 ms so click callbacks that Android posts with a
        // delay after ACTION_UP run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Asks the adapter for the row with no recycled view instead of reading a child of the
     * ListView, so a row is available even when the list was never laid out; taps on it reach the
     * listeners the adapter attaches.
     */
    static View row(BookmarksActivity activity, int position) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Acts on whichever dialog was shown last. A null title or url skips the lookup of that field,
     * which is why plain yes/no prompts are confirmed with (null, null). The dialog is returned so
     * callers can check isShowing to tell whether the input was refused.
     */
    static Dialog confirm(String title, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (title != null) {
            ((EditText) dialog.findViewById(R.id.dialog_title_edit)).setText(title);
        }
        if (url != null) {
            ((EditText) dialog.findViewById(R.id.dialog_url_edit)).setText(url);
        }
        dialog.findViewById(R.id.dialog_ok).performClick();
        idle();
        return dialog;
    }

    /**
     * Set only by the first test; it stays null in the night-mode test, so tearDown has nothing to
     * stop.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) {
            AppRunner.stop(main);
        }
    }

    /** Starts the screen the app asked for last (skipping other intents it sent before). */
    public static <T extends Activity> T startNext(Class<T> type) {
        // Pops started-activity intents in order until one names the requested class, dropping
        // intents with no component or another target. If the queue runs dry, intent is null and
        // assertNotNull fails. Robolectric records starts without launching, so the activity is
        // built and set up here from the found intent.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !type.getName().equals(intent.getComponent().getClassName())));
        assertNotNull(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void pageIsBookmarkedIntoNewFolderOpenedEditedAndDeleted() {
        main = AppRunner.start(AppRunner.launcherIntent());
        MainActivity browser = main.get();
        // The URL is loaded and the page played with the title "News", so the current tab has the
        // URL that the add dialog later fills in.
        BrowserConsole.getInstance(browser).loadUrlInCurrentTab("http://news.example.com/");
        AppRunner.playPage(AppRunner.currentWebView(browser), "News");
        BrowserUiController ui = BrowserUiController.getInstance(browser);
        BookmarkManager manager = BookmarkManager.getInstance(browser);
        // Read once; every later count is taken under this id.
        BookmarkId root = manager.getRootFolderId();

        // the wrench's bookmark list: a new folder, in edit mode
        ui.openBookmarks();
        BookmarksActivity activity = startNext(BookmarksActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // Edit mode is switched on first, because the new-folder button is used from it.
        activity.findViewById(R.id.btn_edit).performClick();
        activity.findViewById(R.id.btn_new_folder).performClick();
        confirm("Work", null);
        // The new folder is the only row, so the root started out empty.
        assertEquals(1, list.getAdapter().getCount());
        // Finishing this screen lets the next openBookmarks build a fresh BookmarksActivity from a
        // new intent.
        activity.finish();

        // the wrench's add bookmark: the open page into the folder, and onto the new-tab page
        ui.showAddBookmarkDialog();
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals("http://news.example.com/", ((EditText) add.findViewById(R.id.dialog_url_edit)).getText().toString());
        ViewGroup tree = add.findViewById(R.id.bookmarks_tree);
        // The tree's first child is the root row, and its folder_container holds the subfolders;
        // Work is the only one, so it is child 0.
        FolderTreeItem rootRow = (FolderTreeItem) tree.getChildAt(0);
        FolderTreeItem workRow = (FolderTreeItem) ((ViewGroup) rootRow.findViewById(R.id.folder_container)).getChildAt(0);
        assertEquals("Work", ((TextView) workRow.findViewById(R.id.folder_text_view)).getText().toString());
        // Tapping the folder's info area selects Work as the target, so the bookmark is saved
        // there rather than under the root.
        tap(workRow.findViewById(R.id.folder_info));
        ((CheckBox) add.findViewById(R.id.checkbox)).setChecked(true);
        confirm("News", null);
        BookmarkId work = manager.getChildIds(root, true, false).get(0);
        List<BookmarkItem> inWork = manager.getChildItems(work);
        assertEquals(1, inWork.size());
        assertEquals("News", inWork.get(0).getTitle());
        // Only the URL is filled in, so hasBookmark must find the new-tab entry that the checkbox
        // added from that URL alone.
        BookmarkStore.BookmarkItem site = new BookmarkStore.BookmarkItem();
        site.url = "http://news.example.com/";
        assertTrue(BookmarkStore.hasBookmark(browser, site));

        // open the folder; the bookmark is listed there
        ui.openBookmarks();
        activity = startNext(BookmarksActivity.class);
        list = activity.findViewById(android.R.id.list);
        // Outside edit mode a folder tap enters the folder in the same activity, and the title bar
        // switches to the folder name.
        tap(row(activity, 0));
        assertEquals("Work", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());

        // edit mode: a tap edits; rename it and move it to the root
        activity.findViewById(R.id.btn_edit).performClick();
        tap(row(activity, 0));
        Dialog edit = ShadowDialog.getLatestDialog();
        // Selecting the root row in the edit dialog's tree moves the bookmark out of Work when the
        // dialog is confirmed.
        FolderTreeItem editRoot = (FolderTreeItem) ((ViewGroup) edit.findViewById(R.id.bookmarks_tree)).getChildAt(0);
        tap(editRoot.findViewById(R.id.folder_info));
        confirm("Daily news", null);
        // Work is now empty. At the root the moved bookmark comes second after Work, hence size 2
        // and index 1.
        assertEquals(0, list.getAdapter().getCount());
        List<BookmarkItem> top = manager.getChildItems(root);
        assertEquals(2, top.size());
        assertEquals("Daily news", top.get(1).getTitle());

        // back leaves edit mode, then goes up; delete the bookmark with its close icon
        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.btn_edit).performClick();
        // Row 1 is the bookmark, since row 0 is Work. Its right image is the close icon, and the
        // confirm that follows accepts the delete prompt.
        CommonListRow1 bookmarkRow = (CommonListRow1) row(activity, 1);
        bookmarkRow.getImageRight().performClick();
        confirm(null, null);
        assertEquals(1, list.getAdapter().getCount());
        // Only Work is left under the root.
        assertEquals(1, manager.getChildIds(root, true, true).size());
        // Leaves edit mode again so the following taps open items instead of editing them.
        activity.onBackPressed();

        // a bookmark opens in the current tab and the list closes
        manager.addBookmark(work, 1, "Mail", "http://mail.example.com/");
        // The manager is changed directly, and idling lets the list pick up the change. The first
        // tap enters Work and the second opens Mail, which finishes the activity and loads Mail in
        // the current tab.
        idle();
        tap(row(activity, 0));
        tap(row(activity, 0));
        assertTrue(activity.isFinishing());
        assertEquals("http://mail.example.com/", shadowOf(AppRunner.currentWebView(browser)).getLastLoadedUrl());
    }

    @Test
    public void flatListFollowsNightMode() throws Exception {
        // Written before the activity is built, so the screen reads night mode when it starts.
        PrefsUtil.putBoolean(RuntimeEnvironment.getApplication(), "isNightMode", true);
        BookmarkActivity activity = Robolectric.buildActivity(BookmarkActivity.class).setup().get();
        int night = activity.getResources().getColor(R.color.native_page_tab_night_bg);
        View title = activity.findViewById(R.id.title_view);
        // Polls up to 200 times, stopping once the title background is a ColorDrawable of the
        // night colour. Each pass advances the looper 50 ms and also sleeps 10 ms of real time so
        // work on other threads can progress. If the colour never arrives, the assert below fails.
        for (int i = 0; i < 200 && !(title.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) title.getBackground()).getColor() == night); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(night, ((ColorDrawable) title.getBackground()).getColor());
    }
}
