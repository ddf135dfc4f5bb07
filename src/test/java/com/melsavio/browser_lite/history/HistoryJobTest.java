/*
 * Drives the real MainActivity through AppRunner: it loads pages in the current tab, waits until
 * the history content provider holds one row per visit, then opens HistoryActivity and checks its
 * list. Loaders and background work deliver on the main looper, so every check that follows an
 * action goes through waitFor instead of asserting at once. The main activity is kept in a field,
 * so that a second browseThenOpenHistory call reuses the same browser, and tearDown stops it after
 * each test.
 */
package com.melsavio.browser_lite.history;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.HistoryActivity;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.bookmark.BookmarkJobTest;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebViewDatabase;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Pages browsed are listed by day in the history opened from the wrench menu, then opened,
 * deleted one by one, searched and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /** Runs the main looper until the loaders and background tasks have delivered. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds of idle plus a 10 ms sleep give the background work roughly five seconds
        // before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only if the condition never held, so a hang shows up as a failure rather than a
        // stuck test.
        fail("timed out");
    }

    /**
     * Null until a test starts the browser; both browseThenOpenHistory and the menu test set it,
     * so tearDown can stop it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null) {
            AppRunner.stop(main);
        }
    }

    private static int countVisits(Context context) {
        // Counts rows straight from the history content provider, independent of the list UI, so
        // the tests can tell stored visits apart from what is shown.
        Cursor c = context.getContentResolver().query(BrowserContract.History.contentUri,
                new String[]{"_id"}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Browses the pages in the current tab, then opens the history list from the wrench menu. */
    private HistoryActivity browseThenOpenHistory(final String... urls) throws Exception {
        if (main == null) {
            // Starting the browser only once lets a later call add visits to the same history and
            // reuse the same tab.
            main = AppRunner.start(AppRunner.launcherIntent());
        }
        final MainActivity browser = main.get();
        for (String url : urls) {
            BrowserConsole.getInstance(browser).loadUrlInCurrentTab(url);
            AppRunner.playPage(AppRunner.currentWebView(browser), null);
        }
        // Visits are written asynchronously, so the history list would open before they are stored
        // without this wait.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return countVisits(browser) == urls.length;
            }
        });
        BrowserUiController.getInstance(browser).openHistory();
        // The list is read from the HistoryActivity that openHistory launched, obtained through
        // BookmarkJobTest.startNext.
        final HistoryActivity activity = BookmarkJobTest.startNext(HistoryActivity.class);
        final ListView list = activity.findViewById(android.R.id.list);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // One row more than the visits, because all of them fall under a single day header
                // row.
                return list.getAdapter().getCount() == urls.length + 1;
            }
        });
        return activity;
    }

    static int count(ListView list) {
        return list.getAdapter().getCount();
    }

    @Test
    public void visitsAreListedOpenedDeletedSearchedAndCleared() throws Exception {
        final HistoryActivity activity = browseThenOpenHistory("http://news.example.com/", "http://mail.example.com/");
        final ListView list = activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        View head = adapter.getView(0, null, list);
        // Row 0 is the today header, which is shown but cannot be tapped.
        assertFalse(adapter.isEnabled(0));
        assertEquals(activity.getString(R.string.history_today),
                ((TextView) ((ViewGroup) head).getChildAt(1)).getText().toString());
        // Visits are ordered newest first, so the page loaded last sits right below the header.
        CommonListRow1 newest = (CommonListRow1) adapter.getView(1, null, list);
        assertEquals("http://mail.example.com/", newest.getSummaryView().getText().toString());

        // delete one with its close icon
        newest.getImageRight().performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The header and the one remaining visit.
                return count(list) == 2;
            }
        });

        // search
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.search_key)).setText("news");
        final TextView result = activity.findViewById(R.id.search_result);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(activity.getString(R.string.history_result, 1, "news"), result.getText().toString());
        // The search result shows only the matching visit, without a day header row.
        assertEquals(1, count(list));
        // Leaving the search brings back the full list, header included.
        activity.findViewById(R.id.search_back).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return count(list) == 2;
            }
        });

        // clear, every box ticked: history, cache, cookies and form data go
        CookieManager.getInstance().setCookie("http://news.example.com/", "id=1");
        File cached = new File(activity.getCacheDir(), "page.cache");
        // A file in the cache directory stands for cached page data, so the test can check that
        // the clear removes it.
        assertTrue(cached.createNewFile());
        activity.findViewById(R.id.btn_clear).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.browsing_data_remover_remove).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty list alone is not enough, since the dialog must also have closed once
                // the removal finished.
                return count(list) == 0 && !dialog.isShowing();
            }
        });
        assertFalse(cached.exists());
        assertFalse(CookieManager.getInstance().hasCookies());
        // Form data lives in the WebView database, so the shadow records whether clearFormData was
        // called.
        assertTrue(((ShadowWebViewDatabase) Shadow.extract(WebViewDatabase.getInstance(activity))).wasClearFormDataCalled());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());

        // a visit opens in the current tab and the list closes
        HistoryActivity again = browseThenOpenHistory("http://docs.example.com/", "http://last.example.com/");
        ListView list2 = again.findViewById(android.R.id.list);
        // Row 2 is the older visit, docs, because the header and then the newest visit come first.
        list2.getAdapter().getView(2, null, list2).performClick();
        assertTrue(again.isFinishing());
        // The visit loads in the current tab of the same browser, not in a new one.
        assertEquals("http://docs.example.com/", shadowOf(AppRunner.currentWebView(main.get())).getLastLoadedUrl());
    }

    @Test
    public void theMenuClearsHistoryAndStopsAskingOnceToldNotTo() throws Exception {
        final MainActivity browser = (main = AppRunner.start(AppRunner.launcherIntent())).get();
        BrowserConsole.getInstance(browser).loadUrlInCurrentTab("http://news.example.com/");
        AppRunner.playPage(AppRunner.currentWebView(browser), null);
        waitFor(() -> countVisits(browser) == 1);
        AppRunner.tapMenuTile(browser, "appmenu_clear_history");
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.clear_history_dialog_checkbox)).setChecked(true);
        dialog.findViewById(R.id.clear_history_dialog_ok).performClick();
        waitFor(() -> !dialog.isShowing() && countVisits(browser) == 0);

        BrowserConsole.getInstance(browser).loadUrlInCurrentTab("http://mail.example.com/");
        AppRunner.playPage(AppRunner.currentWebView(browser), null);
        waitFor(() -> countVisits(browser) == 1);
        AppRunner.tapMenuTile(browser, "appmenu_clear_history");
        // No new dialog is built, so the latest one is still the first, and the history is cleared
        // anyway.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        waitFor(() -> countVisits(browser) == 0);
    }

    @Test
    public void clearingKeepsWhatIsNotTicked() throws Exception {
        HistoryActivity activity = browseThenOpenHistory("http://news.example.com/");
        activity.findViewById(R.id.btn_clear).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.browsing_data_remover_history)).setChecked(false);
        dialog.findViewById(R.id.browsing_data_remover_remove).performClick();
        final Dialog shown = dialog;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown.isShowing();
            }
        });
        assertEquals(1, countVisits(activity));
    }
}
