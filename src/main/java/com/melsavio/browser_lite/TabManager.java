/*
 * Keeps the browser's ordered list of tabs, which tab is current and which was shown before it,
 * and updates BrowserUiController's tab count after adds and removes. Tabs enter through addTab,
 * through openTab (which may take over a tab handed in by setPendingTab) and through restoreTabs.
 * They leave through removeTab or closeAllTabs. saveTabStates puts the current tab's snapshot in
 * preferences and writes the other tabs, plus the current and previous positions, as JSON to a
 * file in the app's files directory, off the main thread. restoreTabs reads that file and rebuilds
 * the list around the current tab, which must already be in the list. One instance, created by
 * getInstance, is shared.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.MemoryUtils;
import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.util.ToastUtils;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.CallHandler;
import com.melsavio.browser_lite.webview.ClosedTab;
import com.melsavio.browser_lite.webview.PageInfo;
import com.melsavio.browser_lite.webview.TabController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabManager {
    private static final String TAG = TabManager.class.getSimpleName();
    private static TabManager instance = null;
    /**
     * Set only in getInstance; every file method uses it, so getInstance must have run first.
     */
    private static String tabStateFilePath = null;
    private static Object instanceLock = new Object();
    /**
     * -1 means not yet computed. The first getMaxTabCount call fills it, and the value is kept
     * even across release.
     */
    private static int maxTabCount = -1;

    private Context context;
    /**
     * Copy-on-write, so loops over tabs such as the one in closeAllTabs see a fixed snapshot even
     * if the list changes meanwhile.
     */
    private CopyOnWriteArrayList<TabController> tabs = new CopyOnWriteArrayList<>();
    private TabController currentTab;
    /**
     * Tab shown before the current one. selectTab sets it when switching away from a non-null
     * current tab, and removeTab prefers it when the current tab goes.
     */
    private TabController lastTab = null;
    /**
     * A tab built outside the list that the next openTab takes in instead of creating a new one.
     */
    private TabController pendingTab;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Given to each tab this class creates, takes in or restores; changing it does not reach tabs
     * already in the list.
     */
    CallHandler tabListener;

    private TabManager(Context context) {
        this.context = context;
    }

    /**
     * Example: a total of 2000 from MemoryUtils is below 2560 but at least 1536, so the limit is
     * 30. Only the first call's context counts; later calls return the cached value.
     */
    public static int getMaxTabCount(Context context) {
        if (maxTabCount < 0) {
            long memSize = MemoryUtils.getTotalMemory(context);
            if (memSize >= 256 * 10) {
                maxTabCount = 45;
            } else if (memSize >= 256 * 6) {
                maxTabCount = 30;
            } else {
                maxTabCount = 15;
            }
        }
        return maxTabCount;
    }

    /**
     * Double-checked on instanceLock. The first caller's context is kept for the instance's
     * lifetime and fixes the state file path.
     */
    public static TabManager getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    tabStateFilePath = context.getFilesDir() + File.separator + "saved_tab_states.dat";
                    instance = new TabManager(context);
                    getMaxTabCount(context);
                }
            }
        }

        return instance;
    }

    /**
     * Drops the tab list and the context it holds; the next getInstance starts afresh.
     */
    public static void release() {
        instance = null;
    }

    public void setTabListener(CallHandler listener) {
        tabListener = listener;
    }

    /**
     * Refuses at 15 tabs, a fixed number independent of maxTabCount: it shows a toast and returns
     * null. A negative index appends; otherwise the index must lie within 0..size, since the list
     * throws on an insert past its end.
     */
    public TabController addTab(Context context, int index) {
        TabController tab = null;
        if (getTabCount() >= 15) {
            ToastUtils.getInstance().show(context, R.string.tabs_is_max);
        } else {
            tab = new TabController(context);
            tab.setListener(tabListener);
            if (index < 0) {
                tabs.add(tab);
            } else {
                tabs.add(index, tab);
            }
            // BrowserUiController receives null when the context is not an Activity.
            if (context instanceof Activity) {
                BrowserUiController.getInstance((Activity) context).setTabCount(tabs.size());
            } else {
                BrowserUiController.getInstance(null).setTabCount(tabs.size());
            }
        }
        return tab;
    }

    public void setPendingTab(TabController tab) {
        pendingTab = tab;
    }

    /**
     * A pending tab is always appended whatever the index is, and skips addTab's 15-tab check.
     */
    public TabController openTab(Context context, int index) {
        TabController tab;
        if (pendingTab == null) {
            tab = addTab(context, index);
        } else {
            tab = pendingTab;
            pendingTab = null;
            tab.setListener(tabListener);
            tabs.add(tab);
            if (context instanceof Activity) {
                BrowserUiController.getInstance((Activity) context).setTabCount(tabs.size());
            } else {
                BrowserUiController.getInstance(null).setTabCount(tabs.size());
            }
        }
        return tab;
    }

    /**
     * Compares with the memory-based limit from getMaxTabCount rather than addTab's fixed 15.
     */
    public boolean canAddTab() {
        return getTabCount() < maxTabCount;
    }

    public int indexOfTab(TabController tab) {
        return tabs.indexOf(tab);
    }

    public TabController getCurrentTab() {
        return currentTab;
    }

    public void clearLastTab() {
        lastTab = null;
    }

    public TabController getLastTab() {
        return lastTab;
    }

    public void closeAllTabs() {
        for (TabController tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        lastTab = null;
        currentTab = null;
        BrowserUiController.getInstance(null).setTabCount(tabs.size());
    }

    /**
     * Returns null if tab is not in the list; otherwise returns it, already destroyed. When the
     * current tab goes and selectAdjacent is set, the next tab is the previous tab if it is still
     * present, else the one just before, else the new first. Example: tabs A, B, C with B current
     * and no previous tab; B is removed and A is selected.
     */
    public TabController removeTab(TabController tab, boolean selectAdjacent) {
        int position = tabs.indexOf(tab);
        if (position < 0) {
            return null;
        }

        TabController result = tabs.remove(position);
        if (result == null) {
            return null;
        }

        result.destroy();

        // Both references are cleared before a new tab is chosen, so selectTab finds no current
        // tab and records no lastTab. lastTab can therefore end up equal to the new current tab.
        boolean removeCurrentTab = currentTab == result;
        if (removeCurrentTab) {
            currentTab = null;
        }
        if (lastTab == result) {
            lastTab = null;
        }

        if (removeCurrentTab && selectAdjacent && (tabs.size() > 0)) {
            if (lastTab != null) {
                selectTab(lastTab);
            } else if (position > 0) {
                selectTabAt(position - 1);
            } else {
                selectTabAt(0);
            }
        }

        BrowserUiController.getInstance(null).setTabCount(tabs.size());
        return result;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public List<TabController> getTabs() {
        return tabs;
    }

    public TabController getTabAt(int position) {
        return tabs.get(position);
    }

    public int getCurrentTabIndex() {
        return tabs.indexOf(currentTab);
    }

    public void pauseCurrentTab() {
        if (currentTab != null) {
            currentTab.pauseCurrent();
            currentTab.pauseTimers();
        }
    }

    public void resumeCurrentTab() {
        if (currentTab != null) {
            currentTab.resumeCurrent();
            currentTab.resumeTimers();
        }
    }

    /**
     * The context kept from getInstance must be an Activity because of the casts. A tab that is
     * not in the list is ignored once the snackbar is dismissed.
     */
    public void selectTab(TabController tab) {
        BrowserUiController.getInstance((Activity) context).dismissSnackbar();
        if (tabs.indexOf(tab) >= 0) {
            int visibility = BrowserUiController.getInstance((Activity) tab.getContext()).getFindBar().getVisibility();
            if (visibility == View.VISIBLE) {
                BrowserUiController.getInstance((Activity) tab.getContext()).getFindBar().close();
            }

            // The lazy load below runs even when tab is already current.
            CZWebView webView = tab.ensureCurrentWebView();
            if (webView != null) {
                Object object = webView.getTag(R.integer.webview_tag_page_info);
                if (object != null && object instanceof PageInfo) {
                    PageInfo pageInfo = (PageInfo) object;
                    // a page that was not loaded yet is loaded on selection
                    if (!pageInfo.started) {
                        webView.loadUrl(pageInfo.url);
                    }
                }
            }

            if (tab != currentTab) {
                if (currentTab != null) {
                    currentTab.setForeground(false);
                    lastTab = currentTab;
                }
                currentTab = tab;
                currentTab.setForeground(true);
                // The tab center is marked active for any page other than about:blank.
                BrowserUiController.getInstance((Activity) context).setTabCenterActive(!TextUtils.equals(tab.getCurrentUrl(), "about:blank"));
            }
        }
    }

    /**
     * Out-of-range positions and the current tab are ignored.
     */
    public void selectTabAt(int position) {
        if (position >= 0 && position < tabs.size()) {
            TabController tab = tabs.get(position);
            if (tab != currentTab) {
                selectTab(tab);
            }
        }
    }

    /**
     * Synchronized with restoreTabs. With no tabs, the preference and the file are both cleared.
     * removedTab is a tab being closed that may still be in tabs; it is left out and the indices
     * are worked out as if it were gone. Snapshots are taken on the calling thread, and only the
     * file write runs on an AsyncTask.
     */
    public synchronized void saveTabStates(Context context, final TabController removedTab) {
        if (tabs.size() <= 0) {
            clearCurrentTabPreference();
            deleteSavedState();
            return;
        }

        List<TabController> savedTabs = new ArrayList<>(tabs);
        TabController latestTab = getCurrentTab();
        saveCurrentTabState(latestTab);

        TabController lastTab = getLastTab();
        // lastTab can be the same tab as the current one (after removeTab selects it), and that
        // case counts as having no previous tab.
        boolean hasLast = lastTab != null && lastTab != latestTab;

        int currentTabIndex = savedTabs.indexOf(latestTab);
        // Example: tabs A, B, C, C current, no previous tab, C removed: savedTabs becomes A, B and
        // the index drops to 1 (B). With A current and removed, savedTabs becomes B, C and the
        // index goes to 1 (C), the last tab. If the previous tab becomes current, hasLast is
        // cleared so it is not also stored as previous.
        if (removedTab != null && savedTabs.remove(removedTab)) {
            if (removedTab == latestTab) {
                if (hasLast) {
                    currentTabIndex = savedTabs.indexOf(lastTab);
                    hasLast = false;
                } else if (currentTabIndex > 0) {
                    currentTabIndex--;
                } else if (savedTabs.size() > 0) {
                    currentTabIndex = savedTabs.size() - 1;
                } else {
                    currentTabIndex = -1;
                }
            } else {
                currentTabIndex = savedTabs.indexOf(latestTab);
            }
        }

        // The previous index is kept only if hasLast held and the previous tab is not the one
        // being removed.
        boolean finallyHasLast = true;
        if (hasLast) {
            if (this.lastTab == removedTab) {
                finallyHasLast = false;
            }
        } else {
            finallyHasLast = hasLast;
        }

        int lastTabIndex = -1;
        if (finallyHasLast) {
            lastTabIndex = savedTabs.indexOf(this.lastTab);
        }

        // A missing snapshot becomes an empty ClosedTab, so list positions stay in line with the
        // indices computed above.
        final List<ClosedTab> visibleTabStates = new ArrayList<>(savedTabs.size());
        for (TabController tab : savedTabs) {
            ClosedTab closedTab = tab.snapshotState();
            if (closedTab == null) {
                closedTab = ClosedTab.createEmpty();
            }
            visibleTabStates.add(closedTab);
        }

        final int finalCurrentTabIndex = currentTabIndex;
        final int finalLastTabIndex = lastTabIndex;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                writeTabStates(visibleTabStates, finalCurrentTabIndex, finalLastTabIndex, removedTab);
                return null;
            }
        }.execute();
    }

    /**
     * Stores the snapshot under "current_tab" in PrefStore, with an empty placeholder when there
     * is none; a null tab stores nothing.
     */
    private void saveCurrentTabState(TabController currentTab) {
        if (currentTab == null || context == null) {
            return;
        }

        ClosedTab currentTabState = currentTab.snapshotState();
        if (currentTabState == null) {
            currentTabState = ClosedTab.createEmpty();
        }

        PrefStore prefStore = PrefStore.getInstance(context, context.getPackageName());
        prefStore.put("current_tab", currentTabState);
    }

    /**
     * A negative currentTabIndex deletes the old file and leaves none. Otherwise the new file is written
     * beside the old one and then takes its place, so a failed write, whose error is swallowed,
     * keeps the old file.
     */
    private void writeTabStates(List<ClosedTab> savedTabs, int currentTabIndex, int lastVisibleTabIndex, final TabController removedTab) {
        if (currentTabIndex < 0) {
            deleteSavedState();
        }
        // currentTabIndex must be below savedTabs.size(), since remove(int) removes by position.
        if (currentTabIndex >= 0) {
            // the current tab is stored separately in the preferences
            savedTabs.remove(currentTabIndex);

            // The indices count the full list with the current tab in it, while tab_history_array
            // leaves it out. Example: A, B, C with index 1 writes history A, C and
            // current_tab_index 1. A JSONException is only logged, and whatever fields were set
            // are still written.
            JSONObject json = new JSONObject();
            try {
                json.put("current_tab_index", currentTabIndex);
                json.put("last_visible_tab_index", lastVisibleTabIndex);
                JSONArray history = new JSONArray();
                for (ClosedTab state : savedTabs) {
                    history.put(state.toJson());
                }
                json.put("tab_history_array", history);
            } catch (JSONException e) {
                AppUtils.logError(e);
            }

            String jsonText = json.toString();
            FileWriter writer = null;
            File file = new File(tabStateFilePath + ".tmp");
            try {
                //overwrite instead of append
                writer = new FileWriter(file, false);
                //save Json object to file
                writer.write(jsonText);
                //flush buffered data to the file
                writer.flush();
                writer.close();
                file.renameTo(new File(tabStateFilePath));

            } catch (Exception e) {
                //some errors occurred
            } finally {
                // Closing again after the close above has no effect.
                try {
                    if (writer != null) {
                        //and finally close
                        writer.close();
                    }
                } catch (IOException ex) {
                    AppUtils.logError(ex);
                }
            }
        }
    }

    /**
     * Returns true only when the file existed and was deleted.
     */
    public boolean deleteSavedState() {
        File savedStateFile = new File(tabStateFilePath);
        if (savedStateFile.exists()) {
            return savedStateFile.delete();
        }

        return false;
    }

    /**
     * Stores null under "current_tab", as saveTabStates does when no tabs remain.
     */
    public void clearCurrentTabPreference() {
        PrefStore prefStore = PrefStore.getInstance(context, context.getPackageName());
        prefStore.put("current_tab", null);
    }

    /**
     * Parsing runs on the calling thread, and rebuilding the list is posted to the main thread. A
     * missing file returns at once. Bad JSON or a missing key is only logged and leaves tabs
     * unchanged.
     */
    public synchronized void restoreTabs(Context context) {
        if (!new File(tabStateFilePath).exists()) {
            return;
        }

        String savedTabsValue = FileUtils.readFile(tabStateFilePath);
        try {
            JSONObject json = new JSONObject(savedTabsValue);
            final int currentTabIndex = json.getInt("current_tab_index");
            final int lastVisibleTabIndex = json.getInt("last_visible_tab_index");
            JSONArray history = json.getJSONArray("tab_history_array");
            int historySize = history.length();
            final ArrayList<ClosedTab> closedTabs = new ArrayList<>(historySize);
            for (int i = 0; i < historySize; i++) {
                ClosedTab state = ClosedTab.fromJson(history.getJSONObject(i));
                closedTabs.add(state);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (currentTabIndex < 0 || closedTabs.size() <= 0) {
                        return;
                    }
                    for (int i = 0; i < closedTabs.size(); i++) {
                        TabController tab = new TabController(context);
                        tab.setListener(tabListener);
                        tab.restoreState(closedTabs.get(i), true);
                        // Tabs before the current index are inserted ahead of the last element of
                        // tabs, the current tab placed there earlier; the rest are appended after
                        // it. Example: history A, C, index 1, tabs holding B: A goes in at
                        // position 0, then C is appended, giving A, B, C. If tabs is empty, the
                        // insert at -1 throws.
                        if (i < currentTabIndex) {
                            tabs.add(tabs.size() - 1, tab);
                        } else if (i >= currentTabIndex) {
                            tabs.add(tab);
                        }
                    }
                    // An index outside the rebuilt list leaves no previous tab.
                    lastTab = lastVisibleTabIndex >= 0 && lastVisibleTabIndex < tabs.size() ? tabs.get(lastVisibleTabIndex) : null;
                    BrowserUiController.getInstance((Activity) context).setTabCount(tabs.size());
                    BrowserUiController.getInstance((Activity) context).refreshTabPanel();
                }
            });
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }
}
