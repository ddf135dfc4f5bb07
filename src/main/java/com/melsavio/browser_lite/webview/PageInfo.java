/*
 * Mutable record of one page's load and display state. Callers read and set its public fields
 * directly, with no checks or synchronization.
 */
package com.melsavio.browser_lite.webview;

import android.os.Bundle;

/**
 * The state of one page of a tab, kept as the tag of the WebView showing it.
 */
public class PageInfo {
    public int index;
    public String url;
    public String currentUrl;
    public String referrer;
    public String title;
    public int scale;
    public Bundle savedState;
    public boolean loading;
    public boolean started;
    public boolean finished;
    public boolean visited;
    public boolean titleReceived;
    public boolean hasError;
    public boolean nightModePending;

    /**
     * Only index and url are set. Every flag starts false, scale 0, and the other strings and
     * savedState null until callers fill them.
     */
    public PageInfo(int index, String url) {
        this.index = index;
        this.url = url;
    }
}
