/*
 * Exercises the URL bar suggestion list and the quick search dialog through the running app. Tests
 * type into the toolbar field and then wait for a row with a given title before clicking it,
 * because matches reach the list through the bus and the suggestion server replies asynchronously.
 * waitForRow is the shared poll: it alternates a short sleep with running the main looper. Each
 * lookup, a recursive walk of the search view or a scan of a dialog list, records every title it
 * saw so a failure names them. setUp clears the autocomplete providers first so each test's
 * providers are rebuilt for the app that test starts.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.AutocompleteRulesTest;
import com.melsavio.browser_lite.autocomplete.SuggestionType;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.view.UrlBarSearchView;
import com.melsavio.browser_lite.view.urlbar.SuggestionItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * Suggestions while typing in the URL bar, and the quick search panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestJobTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        AutocompleteRulesTest.freshProviders();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    @Test
    public void typingShowsHistoryBookmarkSearchHistoryAndOnlineSuggestionsAndChoosingOneNavigates() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        BrowserConsole console = BrowserConsole.getInstance(activity);

        // Enter visits the typed host; playPage then finishes the load with a title, so the page
        // is kept in history as Weather report.
        type(activity, "weather.example.org/");
        ((EditText) activity.findViewById(R.id.toolbar_url))
                .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
        AppRunner.playPage(AppRunner.currentWebView(activity), "Weather report");
        ContentValues bookmark = new ContentValues();
        bookmark.put("title", "Weather bookmark");
        bookmark.put("url", "http://weatherbook.example.com/");
        // Inserted straight through the content provider, without going through the UI.
        activity.getContentResolver().insert(BrowserContract.Bookmarks.contentUri, bookmark);

        // An online suggestion, once chosen, is searched and kept as a search of the user's.
        type(activity, "weather t");
        // Online suggestion rows show their text behind "Search"; row waits until this one is
        // listed.
        row(activity, "Search weather today").performClick();
        AppRunner.idle();
        // The chosen suggestion is searched with the default engine, its words joined with a plus.
        assertEquals("https://www.baidu.com/s?ie=utf-8&word=weather+today", console.getCurrentTabUrl());
        AppRunner.playPage(AppRunner.currentWebView(activity), "weather today");

        // Each row call waits for its title, so all four kinds must be listed at the same time.
        type(activity, "wea");
        row(activity, "Weather report");
        row(activity, "Search weather today");
        row(activity, "Search weather tomorrow");
        View bookmarkRow = row(activity, "Weather bookmark");
        List<String> kinds = new ArrayList<>();
        // Row titles do not show the match type, so the view's data list is read as well.
        for (AutocompleteMatch match : ((UrlBarSearchView) activity.findViewById(R.id.search_view)).getDataList()) {
            kinds.add(match.getType() + " " + match.getDisplayText());
        }
        // containsAll leaves the order and any other matches free.
        assertTrue(kinds.toString(), kinds.containsAll(Arrays.asList("HISTORY Weather report", "BOOKMARK Weather bookmark",
                "SEARCH_HISTORY weather today", "SEARCH_SUGGEST weather tomorrow")));
        // Choosing a bookmark loads its url in the current tab.
        bookmarkRow.performClick();
        AppRunner.idle();
        assertEquals("http://weatherbook.example.com/", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theQuickSearchPanelSearchesShowsTheHistoryAndHandsThePageToANewTab() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        TabManager tabs = TabManager.getInstance(activity);

        activity.findViewById(R.id.toolbar_search).performClick();
        AppRunner.idle();
        // The panel is a Dialog, taken as the latest one shown.
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        ((EditText) panel.findViewById(R.id.fast_search_et)).setText("weather t");
        View suggestion = panelRow(panel, R.id.fast_search_page3, R.id.search_item_title, "weather tomorrow");
        suggestion.performClick();
        AppRunner.idle();
        // The results WebView is the first child of the fourth page's content.
        WebView page = (WebView) ((ViewGroup) panel.findViewById(R.id.fast_search_page4_content)).getChildAt(0);
        assertEquals("https://m.baidu.com/s?ie=utf-8&word=weather+tomorrow", shadowOf(page).getLastLoadedUrl());
        AppRunner.playPage(page, "weather tomorrow - results");

        // Reset closes the panel and hands its WebView to a new tab, so the tab count goes from 1
        // to 2 and the current WebView is that same instance.
        panel.findViewById(R.id.fast_search_page4_reset).performClick();
        AppRunner.idle();
        assertFalse(panel.isShowing());
        assertEquals(2, tabs.getTabCount());
        assertSame(page, AppRunner.currentWebView(activity));
        assertEquals("https://m.baidu.com/s?ie=utf-8&word=weather+tomorrow", BrowserConsole.getInstance(activity).getCurrentTabUrl());

        // The search is offered again as a history chip.
        activity.findViewById(R.id.toolbar_search).performClick();
        AppRunner.idle();
        panel = ShadowDialog.getLatestDialog();
        // On reopening, the earlier search is offered as a chip in the second page's list.
        panelRow(panel, R.id.fast_search_page2_rlv, R.id.fast_history_title, "weather tomorrow");
        panel.dismiss();

        // Text selected in a page is searched in the panel.
        new JsBridge(activity).pageCallBackMenu("football scores", activity.getString(R.string.fast_page1_title));
        AppRunner.idle();
        panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        page = (WebView) ((ViewGroup) panel.findViewById(R.id.fast_search_page4_content)).getChildAt(0);
        assertEquals("https://m.baidu.com/s?ie=utf-8&word=football+scores", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void enterOpensTheTypedAddressOnceAndEditingEndsWhenTheAppEndsIt() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        EditText field = activity.findViewById(R.id.toolbar_url);
        type(activity, "example.org/one");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page one");

        // A key press brings the field its key-down and its key-up.
        type(activity, "example.org/two");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        AppRunner.idle();
        assertEquals("http://example.org/two", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());

        // Clicking the bar starts editing, which shows the cancel button.
        activity.findViewById(R.id.toolbar_url_ib).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.urlbar_cancel).getVisibility());
        // Ending the edit from code, not by the user, must hide the button as well.
        BrowserUiController.getInstance(activity).stopUrlBarEditing();
        assertEquals(View.GONE, activity.findViewById(R.id.urlbar_cancel).getVisibility());
    }

    @Test
    public void aSuggestionRowShowsEachMatchItIsGiven() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        // Inflated without a parent and reused for every match, to check that the row redraws for
        // each one.
        SuggestionItem row = (SuggestionItem) LayoutInflater.from(activity).inflate(R.layout.suggestion_item, null);
        for (String text : new String[]{"weather today", "weather tomorrow"}) {
            AutocompleteMatch match = new AutocompleteMatch("weather t", SuggestionType.SEARCH_SUGGEST);
            match.setDisplayText(text);
            row.setSuggestion(match);
            // A SEARCH_SUGGEST row shows its display text behind "Search".
            assertEquals("Search " + text, ((TextView) row.findViewById(R.id.suggestion_item_title)).getText().toString());
        }
    }

    /**
     * The row of the panel's list showing the text, once the list has it.
     */
    private static View panelRow(Dialog panel, int listId, int titleId, String text) {
        return waitForRow(text, shown -> {
            ViewGroup list = panel.findViewById(listId);
            // A hidden list counts as empty, so rows on a page not yet shown do not match.
            for (int j = 0; list.isShown() && j < list.getChildCount(); j++) {
                String title = ((TextView) list.getChildAt(j).findViewById(titleId)).getText().toString();
                shown.add(title);
                if (text.equals(title)) {
                    return list.getChildAt(j);
                }
            }
            return null;
        });
    }

    private static void type(MainActivity activity, String text) {
        activity.findViewById(R.id.toolbar_url_ib).performClick();
        ((EditText) activity.findViewById(R.id.toolbar_url)).setText(text);
        AppRunner.idle();
    }

    /**
     * The suggestion row showing the text, waiting for the list as the bus and the suggestion
     * server deliver it.
     */
    private static View row(MainActivity activity, String text) {
        return waitForRow(text, shown -> find(activity.findViewById(R.id.search_view), text, shown));
    }

    /**
     * Runs the main looper until the lookup finds the row, noting the titles it saw.
     */
    private static View waitForRow(String text, Function<List<String>, View> lookup) {
        List<String> shown = new ArrayList<>();
        // Up to 100 tries at 50 ms, about five seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            // Cleared each round so the failure message lists only the titles of the last look.
            shown.clear();
            View found = lookup.apply(shown);
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Running the main looper after the sleep delivers the bus posts and server replies
            // that arrived in the meantime.
            AppRunner.idle();
        }
        throw new AssertionError(text + " not in " + shown);
    }

    private static View find(View view, String text, List<String> shown) {
        // Only visible rows count, and a row's own children are not searched.
        if (view instanceof SuggestionItem && view.isShown()) {
            String title = ((TextView) view.findViewById(R.id.suggestion_item_title)).getText().toString();
            shown.add(title);
            return text.equals(title) ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
