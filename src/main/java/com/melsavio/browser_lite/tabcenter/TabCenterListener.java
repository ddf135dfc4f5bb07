package com.melsavio.browser_lite.tabcenter;

/**
 * Calls to a tab center adapter: reload its copy of the manager's tabs, or the tab center is shown.
 */
public interface TabCenterListener {
    void reloadTabs();
    void onShow();
}
