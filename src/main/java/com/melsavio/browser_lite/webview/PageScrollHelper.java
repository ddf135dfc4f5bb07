/*
 * Two empty methods called around one-page scroll steps. They keep no state, so any number or
 * order of calls has no effect.
 */
package com.melsavio.browser_lite.webview;

import android.webkit.WebView;

/**
 * Hooks around a partial page scroll of a CZWebView (pageUp/pageDown by one page). The callers show
 * no work to do before or after the step, so both hooks leave the page as the scroll left it.
 */
public class PageScrollHelper {

    public void beforePageScroll(WebView webView) {
    }

    public void afterPageScroll(WebView webView) {
    }
}
