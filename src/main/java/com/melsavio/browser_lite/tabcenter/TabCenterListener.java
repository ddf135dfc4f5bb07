package com.melsavio.browser_lite.tabcenter;

/**
 * Callbacks for the tab center being hidden or shown.
 */
public interface TabCenterListener {
    void onHide();
    void onShow();
}
