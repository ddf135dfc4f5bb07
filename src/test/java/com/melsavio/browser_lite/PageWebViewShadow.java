/*
 * When a test's @Config lists this class, Robolectric routes the WebView methods below here. Each
 * one only stores its argument in a public field or returns one, so a test sets what the page
 * would report and reads what the browser asked for. of reaches this shadow from a WebView, and
 * the nested class answers FileChooserParams.parseResult.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test support: the WebView shadow with the page parts Robolectric's leaves out, played by the
 * test as a page would: the page's zoom, find in page, the href of the long-pressed node and the
 * file a chooser returns.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {
    public float scale = 1f;
    public int initialScale;
    public String findText;
    public WebView.FindListener findListener;
    public boolean matchesCleared;
    public String focusNodeHref;
    public String focusNodeTitle;

    public static PageWebViewShadow of(WebView view) {
        return (PageWebViewShadow) Shadow.extract(view);
    }

    @Implementation
    protected float getScale() {
        // Returns whatever the test last set, 1 by default.
        return scale;
    }

    @Implementation
    protected void setInitialScale(int scaleInPercent) {
        initialScale = scaleInPercent;
    }

    @Implementation
    protected void findAllAsync(String find) {
        // Resets matchesCleared so a later clearMatches is seen as following this search.
        findText = find;
        matchesCleared = false;
    }

    @Implementation
    protected void setFindListener(WebView.FindListener listener) {
        findListener = listener;
    }

    @Implementation
    protected void clearMatches() {
        matchesCleared = true;
    }

    @Implementation
    protected void requestFocusNodeHref(Message hrefMsg) {
        // The url and title bundle keys carry the test's values. sendToTarget posts the message,
        // so the browser's Handler receives them when its looper runs.
        hrefMsg.getData().putString("url", focusNodeHref);
        hrefMsg.getData().putString("title", focusNodeTitle);
        hrefMsg.sendToTarget();
    }

    /**
     * The WebView's answer to a file chooser, which Robolectric's WebView does not give: the
     * picked file of a result the user confirmed.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[]{data.getData()} : null;
        }
    }
}
