/*
 * Keeps one browser tab's navigation as a list of PageInfo entries (pageHistory) and a bounded
 * pool of CZWebView instances. Each view is tagged with the PageInfo of the page it shows, and
 * PageInfo.index ties that view to its history position. Moves that a single WebView can make
 * through its own back/forward list stay inside that view. Moves between tab-level pages swap
 * views inside the TabPageFlipper, with deferred attachment and removal of stale views. The shared
 * WebViewClient and WebChromeClient callbacks register pages, track loading, error and night-mode
 * flags, and drive a 0..1000 progress value that is animated through uiHandler messages. Events go
 * to the CallHandler listener as numeric codes, and destroy() drops every reference.
 */
package com.melsavio.browser_lite.webview;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.WebViewSettingsManager;
import com.melsavio.browser_lite.preference.PreferenceHelper;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AdBlockHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.util.ScrollAnimator;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.TabPageFlipper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Manages the WebViews that make up one browser tab: the page history of the
 * tab, the WebView currently shown in the flipper and the navigation between
 * the pages.
 */
public class TabController implements View.OnCreateContextMenuListener, DownloadListener {
    // delay in ms used to trigger the attachment of the view.
    private static final int DELAYED_VIEW_ATTACH = 500;

    // flags used by loadUrlInView
    private static final int TAB_LOAD_NORMAL = 0;
    // refresh the flipper at once instead of scheduling it
    private static final int TAB_LOAD_NO_DELAY = 1;
    // load the url into the active webview
    private static final int TAB_LOAD_IGNORE_TOOLBAR = 2;

    /**
     * Values of swipeDirection. onFling writes them and handleSwipe reads them on the same touch
     * stream; ACTION_NONE means no qualifying fling has been seen since the last ACTION_DOWN.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_RIGHT_TO_LEFT = 1;
    private static final int ACTION_LEFT_TO_RIGHT = 2;

    /**
     * Static and shared by every instance, because the static detectSwipeDirection reads it. The
     * first constructor sets it to 80 density-independent pixels, so a density of 2.0 gives 160
     * px; the value 80 is used if the product rounds to zero.
     */
    private static int swipeThreshold = 0;

    /**
     * Returns a delay factor that animateProgress turns into a duration of (target - current) *
     * delay / 10 ms. Level 1 gives 5, level 3 gives 40, and every other level, including 2, gives
     * 20; the context is not read. For example, going from 0 to 599 at level 2 lasts 599 * 20 / 10
     * = 1198 ms.
     */
    public static int getProgressSpeed(Context context, int level) {
        int delay = 20;

        switch (level) {
            case 1:
                delay = 5;
                break;
            case 3:
                delay = 40;
                break;
        }

        return delay;
    }

    /**
     * A result of -1 means the view is null or carries no PageInfo, as with the prefetched view or
     * a view cleared by destroyWebView. closeWebView ignores such views, and loadUrlInView treats
     * them as free for reuse.
     */
    private static int getPageIndex(CZWebView view) {
        int pageIndex = -1;

        if (view != null
                && view.getTag(R.integer.webview_tag_page_info) != null) {
            pageIndex = ((PageInfo) view
                    .getTag(R.integer.webview_tag_page_info)).index;
        }

        return pageIndex;
    }

    /**
     * Returns PageInfo.url, the URL the page was created with, not currentUrl. It returns an empty
     * string for an untagged or null view, so callers can compare with "about:blank" without a
     * null check.
     */
    private static String getPageUrl(CZWebView view) {
        String url = "";
        if (view != null
                && view.getTag(R.integer.webview_tag_page_info) != null) {
            url = ((PageInfo) view.getTag(R.integer.webview_tag_page_info)).url;
        }

        return url;
    }

    /**
     * Reads the visited flag that doUpdateVisitedHistory sets; it is false for untagged views.
     * Only shouldOpenInNewPage uses it, together with hasPageTitle.
     */
    private static boolean isPageVisited(CZWebView view) {
        boolean visited = false;

        if (view != null
                && view.getTag(R.integer.webview_tag_page_info) != null) {
            visited = ((PageInfo) view.getTag(R.integer.webview_tag_page_info)).visited;
        }

        return visited;
    }

    /**
     * True once onReceivedTitle has fired for the page tagged on this view. restorePage clears the
     * flag when it reloads a page without a saved Bundle.
     */
    private static boolean hasPageTitle(CZWebView view) {
        boolean hasTitle = false;

        if (view != null
                && view.getTag(R.integer.webview_tag_page_info) != null) {
            hasTitle = ((PageInfo) view.getTag(R.integer.webview_tag_page_info)).titleReceived;
        }

        return hasTitle;
    }

    private static final String TAG = TabController.class.getSimpleName();
    /**
     * Set to null by destroy(); the message handler checks it and drops any message that arrives
     * after that.
     */
    private Context context = null;
    /**
     * Upper bound on webViews. Once it is reached, loadUrlInView evicts the oldest page, and
     * findNextWebView and findPreviousWebView hand back a view to recycle instead of null.
     */
    private int maxWebViews = 10;
    /**
     * The tab's top-level view; every managed WebView is a child of it while attached.
     */
    private TabPageFlipper flipper = null;
    /**
     * Views in insertion order, not history order; the history position comes only from each
     * view's PageInfo.index. Views are added and removed only through addWebView and closeWebView,
     * or cleared in bulk.
     */
    private ArrayList<CZWebView> webViews = null;
    /**
     * While false, refreshFlipper runs its attach step even when the displayed child already
     * equals currentWebView; clearAllWebViews resets it.
     */
    private boolean flipperAttached = false;
    /**
     * The view whose page counts as current for the tab. It can briefly differ from the child
     * shown in the flipper, for example while a flipper refresh is pending; getActiveWebView and
     * switchToCurrentView reconcile the two.
     */
    private CZWebView currentWebView = null;
    /**
     * Ordered so that pageHistory.get(i).index == i. trimForwardHistory, removeHistoryEntry and
     * handleBlankNavigation all adjust indices or positions to keep that rule.
     */
    private ArrayList<PageInfo> pageHistory = new ArrayList<PageInfo>();
    private final Integer instanceId;
    private boolean isActivated = false;
    private CallHandler listener;
    private TabController parentTab;
    private ArrayList<TabController> childTabs;
    /**
     * Set by attachWebViewTransport. While it is true, registerPage lets the listener claim the
     * first URL of an unregistered view, and handleNewUrl asks the listener instead of loading
     * about:blank.
     */
    private boolean pendingWindow;
    private boolean locked = false;
    private boolean secure = false;
    private boolean isForeground;
    /**
     * A snapshot kept by restoreState(state, false). Until setForeground(true) replays it,
     * getCurrentUrl and getTitle answer from it, and snapshotState returns it unchanged.
     */
    private ClosedTab savedState = null;

    // Messages handled internally by TabController
    private Handler uiHandler = null;
    private static final int MSG_SET_PREPARING_TO_NOT_PREPARING = 1;
    private static final int MSG_PROGRESS_ANIM = 2;
    private static final int MSG_REFRESH_FLIPPER = 3;
    private static final int MSG_SAVE_ZOOM = 4;
    private static final int MSG_REMOVE_STALE_VIEW = 5;
    private static final int MSG_DELAY_UPDATE = 6;
    private static final int MSG_APPLY_CSS = 7;
    private static final int MSG_APPLY_AD_MARKS = 8;
    /**
     * The runnable most recently posted by postShowPage; destroy() clears the reference.
     */
    private Runnable pendingShowPage = null;
    /**
     * Progress runs on a 0..1000 scale. onPageStarted animates to 599 and onReceivedTitle to 600.
     * Reaching exactly 600 chains a slow animation to 950, onProgressChanged pushes 400 + 6 * p
     * above 600, and finishing or an error sets 1000.
     */
    private int progress = 0;
    private int targetProgress = 0;
    private ScrollAnimator progressAnimator = null;
    /**
     * Set by a single tap-up and cleared by a double tap, a page start on the current view, a
     * flipper refresh or a foreground switch. shouldOpenInNewPage consumes it to tell a tapped
     * link from a navigation the page starts itself.
     */
    private boolean tapPending = false;
    private int swipeDirection = ACTION_NONE;
    /**
     * A spare view created ahead of time and loading about:blank; obtainWebView hands it out.
     * registerPage never registers it.
     */
    private CZWebView prefetchedWebView = null;
    private boolean isDestroyed = false;
    /**
     * Horizontal scroll state captured at ACTION_DOWN; handleSwipe compares against it when a
     * fling arrives.
     */
    private CZWebView.PageScrollInfo touchState = null;

    /**
     * Hide rules for lastDomain, read from BrowserDataAccess in onPageStarted. lastDomain avoids a
     * database read for every page of the same host, and onPageFinished empties it so the next
     * start reads the rules again.
     */
    private String cachedAdMarks = "";
    private String lastDomain = "";

    /**
     * One client instance is shared by every view this tab creates. Most callbacks first check
     * view.destroyed, so late callbacks from a destroyed view do nothing.
     */
    private final WebViewClient pageClient = new WebViewClient() {
        long pageStartTime = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {
            CZWebView view = (CZWebView) webview;
            if (view.destroyed) {
                return super.shouldOverrideUrlLoading(webview, url);
            } else if (registerPage(view, url)) {
                return super.shouldOverrideUrlLoading(webview, url);
            } else if (handleBlankNavigation(view, url)) {
                return true;
            } else if (UrlUtils.isIntentUrl(url)) {
                if (listener != null) {
                    Object ret = listener.dispatch(65601540, TabController.this, url);
                    if (ret != null && ret instanceof Boolean
                            && (Boolean) ret) {
                        // load the fallback URL of the intent, if there is one
                        try {
                            // From API 22 on, URI_ANDROID_APP_SCHEME is added to the parse flags;
                            // older levels parse with URI_INTENT_SCHEME alone.
                            Intent in = Intent.parseUri(url, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ?
                                    Intent.URI_INTENT_SCHEME : (Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME)));
                            String fallbackUrl = in.getStringExtra("browser_fallback_url");
                            if (!TextUtils.isEmpty(fallbackUrl)) {
                                loadUrlInView(fallbackUrl, view, TAB_LOAD_IGNORE_TOOLBAR);
                            }
                        } catch (Exception ex) {
                            AppUtils.logError(ex);
                        }
                    }
                }
                return true;
            } else if (UrlUtils.isIgnoredScheme(url)) {
                return true;
            } else if (shouldOpenInNewPage(view, url)) {
                loadUrlInView(url, view, TAB_LOAD_NORMAL);
                return true;
            } else {
                // Same-view navigation: currentUrl records the URL that view.getUrl() reports at
                // this point, and getCurrentUrl and snapshotState then prefer it over the original
                // PageInfo.url.
                PageInfo pageInfo = (PageInfo) view.getTag(R.integer.webview_tag_page_info);

                if (pageInfo != null) {
                    pageInfo.currentUrl = view.getUrl();
                }

                // Passing false leaves nightModePending set, so doUpdateVisitedHistory,
                // onReceivedTitle or onPageFinished applies night mode to the incoming document.
                markNightModePending(view, false);

                return super.shouldOverrideUrlLoading(webview, url);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView webview, String url,
                                           boolean isReload) {
            CZWebView view = (CZWebView) webview;

            if (view.destroyed) {
                return;
            }

            registerPage(view, url);
            PageInfo pageInfo = (PageInfo) view
                    .getTag(R.integer.webview_tag_page_info);

            if (pageInfo == null) {
                return;
            }

            // An about:blank commit only overwrites currentUrl when the page itself was created as
            // about:blank. This keeps the initial blank entry of a view from replacing the real
            // page URL.
            if (pageInfo.currentUrl != null && !pageInfo.currentUrl.equals(url)) {
                if (TextUtils.equals(url, "about:blank")) {
                    if (TextUtils.equals(pageInfo.url, "about:blank")) {
                        pageInfo.currentUrl = "about:blank";
                    }
                } else {
                    pageInfo.currentUrl = view.getUrl();
                }
            }

            if (!"about:blank".equals(url)) {
                pageInfo.visited = true;
                // The history entry is skipped for reloads, pages flagged with an error and
                // internal URLs. The same listener event is also sent from onReceivedTitle once
                // the title is known.
                boolean updateBookmark = !isReload && !pageInfo.hasError && !UrlUtils.isInternalUrl(getCurrentUrl());

                if (listener != null && updateBookmark
                        && WebViewSettingsManager.getInstance(context).isHistoryEnabled()) {
                    listener.dispatch(65601539,
                            TabController.this, context.getContentResolver(),
                            view.getOriginalUrl(), view.getUrl(),
                            view.getTitle(), false, false);
                }

                // Night mode is applied here and the pending flag cleared, so onPageFinished and
                // onReceivedTitle do not apply it again for this document.
                if (WebViewSettingsManager.getInstance(context).isNightModeEnabled()) {
                    applyNightMode(view);
                    pageInfo.nightModePending = false;
                }
            }
        }

        @Override
        public void onPageStarted(WebView webView, final String url, Bitmap favicon) {
            final CZWebView view = (CZWebView) webView;
            if (view.destroyed) {
                return;
            }

            // Posted so it runs after this callback returns and reads the view's committed URL. In
            // desktop mode one specific host gets a shorter user agent when the current one
            // contains the checked browser token, and every other host gets a full desktop user
            // agent when it lacks that token. Each swap reloads once, and the new agent fails the
            // same test on the next start, so it does not reload again.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (desktopMode) {
                        WebSettings settings = view.getSettings();
                        String ua = settings.getUserAgentString();
                        if (!TextUtils.isEmpty(view.getUrl()) && !TextUtils.isEmpty(ua)) {
                            if (view.getUrl().contains("pan.baidu.com")) {
                                if (ua.contains("Chrome")) {
                                    WebViewSettingsManager.setUserAgent(settings, "Mozilla/5.0 (Windows NT 10.0; WOW64)");
                                    view.reload();
                                }
                            } else {
                                if (!ua.contains("Chrome")) {
                                    WebViewSettingsManager.setUserAgent(settings, "Mozilla/5.0 (Windows NT 10.0; WOW64)AppleWebKit/537.36 (KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.3");
                                    view.reload();
                                }
                            }
                        }
                    }
                }
            });

            // re-enable image loading if it was blocked
            WebSettings settings = view.getSettings();
            // Images and JavaScript are switched back on at every page start, whatever an earlier
            // page or setting turned off.
            if (settings.getBlockNetworkImage()) {
                settings.setBlockNetworkImage(false);
                settings.setLoadsImagesAutomatically(true);
            }

            // keep javascript enabled
            if (!settings.getJavaScriptEnabled()) {
                settings.setJavaScriptEnabled(true);
            }

            // handle blank navigation, if necessary
            if (handleBlankNavigation(view, url)) {
                return;
            }

            // register page, if not already registered.
            registerPage(view, url);
            PageInfo pageInfo = (PageInfo) view
                    .getTag(R.integer.webview_tag_page_info);

            if (pageInfo == null) {
                return;
            }

            // started and loading stay set until onPageFinished; isLoading and
            // setForeground(false) read loading.
            pageInfo.started = true;
            pageInfo.loading = true;

            // Pending CSS and ad-mark messages still target the previous document, so they are
            // dropped before the new one starts.
            if (uiHandler != null) {
                uiHandler.removeMessages(MSG_APPLY_CSS);
                uiHandler.removeMessages(MSG_APPLY_AD_MARKS);
            }

            // Only the current view updates the toolbar and progress; background views load
            // silently.
            if (view == currentWebView) {
                tapPending = false;
                if (listener != null) {
                    listener.dispatch(65601537, TabController.this, url, view);

                    // Ignore hidden web pages
                    if (!"about:blank".equals(url) && !pageInfo.hasError) {
                        pageStartTime = System.currentTimeMillis();

                        String domain = UrlUtils.getHost(url);

                        // Ad rules are read only when the host differs from lastDomain, which
                        // onPageFinished resets to empty.
                        if (!lastDomain.equals(domain)) {
                            lastDomain = domain;
                            cachedAdMarks = BrowserDataAccess.getAd(context.getContentResolver(), lastDomain);
                        }

                        if (WebViewSettingsManager.getInstance(context).isNightModeEnabled()) {
                            pageInfo.nightModePending = true;
                        }

                        // Resetting first makes the following animation start from 0 even if the
                        // previous page stopped at 1000. With speed level 2 the bar needs 599 * 20
                        // / 10 = 1198 ms to reach 599.
                        resetProgress();
                        animateProgress(599, isForeground, getProgressSpeed(
                                context, 2));
                    }
                }
            }
        }


        @Override
        public void onReceivedError(WebView webView, int errorCode,
                                    String description, String failingUrl) {
            AppUtils.setSoftInputVisible(context, webView, false);

            CZWebView view = (CZWebView) webView;
            PageInfo pageInfo;

            if (view.destroyed) {
                return;
            }

            // register page, if not already registered.
            registerPage(view, failingUrl);

            // only these error codes show the error page
            switch (errorCode) {
                case ERROR_UNKNOWN:
                case ERROR_HOST_LOOKUP:
                case ERROR_PROXY_AUTHENTICATION:
                case ERROR_CONNECT:
                case ERROR_IO:
                case ERROR_TIMEOUT:
                case ERROR_UNSUPPORTED_SCHEME:
                case ERROR_BAD_URL:
                    pageInfo = (PageInfo) view
                            .getTag(R.integer.webview_tag_page_info);

                    if (pageInfo == null) {
                        break;
                    }

                    // hasError blocks history writes and keeps onPageFinished from removing the
                    // error overlay. reloadPageInfo, goBack, goForward and restorePage clear it
                    // again.
                    pageInfo.hasError = true;
                    showErrorPage(view);
                    if (listener != null) {
                        listener.dispatch(65601545, TabController.this);
                    }
                    if (view == currentWebView) {
                        refreshFlipper();
                        animateProgress(1000, false, -1);
                    }
                    break;
            }
        }

        @Override
        public void onFormResubmission(WebView webView, final Message dontResend, final Message resend) {
            CZWebView view = (CZWebView) webView;

            if (view.destroyed) {
                return;
            }

            Context context = view.getContext();
            final EditDialog.InputDialog dialog = new EditDialog.InputDialog(context);
            dialog.setTitleText(context.getString(R.string.ok));
            dialog.setMessageText(context.getString(R.string.formResubmitMessage));
            dialog.setOkButton(context.getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            resend.sendToTarget();
                            dialog.dismiss();
                        }
                    });

            dialog.setCancelButton(context.getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dontResend.sendToTarget();
                            dialog.dismiss();
                        }
                    });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface paramDialogInterface) {
                    dontResend.sendToTarget();
                }
            });
            dialog.show();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            CZWebView view = (CZWebView) webView;

            if (view.destroyed) {
                return;
            }

            if (PrefsUtil.getBooleanOrDefault(context, "adbolck_tab", true)) {
                String domain = UrlUtils.getHost(view.getUrl());

                if (AdBlockHelper.hasDivRule(view.getUrl())) {
                    if (!JsBridge.callRecords.containsKey(domain)) {
                        JsBridge.callRecords.put(domain, null);
                    }

                    if (uiHandler != null) {
                        Message msg = Message.obtain();
                        msg.what = MSG_APPLY_CSS;
                        msg.obj = view;
                        uiHandler.sendMessage(msg);
                    }
                }
            }

            // evaluateJavascript exists from API 19; older levels pass the script to loadUrl
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(AdBlockHelper.markAdScript, null);
            } else {
                view.loadUrl(AdBlockHelper.markAdScript);
            }

            // 通知加载增加样式
            if (uiHandler != null) {
                // Emptying lastDomain makes the next onPageStarted on the current view read the
                // rules again, even for the same host. The ad-mark message still uses the rules
                // already in cachedAdMarks.
                lastDomain = "";
                Message msg = Message.obtain();
                msg.what = MSG_APPLY_AD_MARKS;
                msg.obj = view;
                uiHandler.sendMessage(msg);
            }

            view.setHorizontalScrollBarEnabled(true);
            // the prefetched webview finished loading about:blank, so it is ready now
            if (view.getTag(R.integer.webview_tag_is_preparing_page) != null
                    && "about:blank".equals(url)) {
                view.setTag(R.integer.webview_tag_is_preparing_page, null);

                if (uiHandler != null) {
                    uiHandler.removeMessages(MSG_SET_PREPARING_TO_NOT_PREPARING,
                            webView);
                }

                view.setReadyToLoadUrls(true);
            } else {
                // we always process about:blank pages for navigation purposes
                if (handleBlankNavigation(view, url)) {
                    return;
                }

                // register this page if it hasn't been registered yet
                registerPage(view, url);

                PageInfo pageInfo = (PageInfo) view
                        .getTag(R.integer.webview_tag_page_info);

                if (pageInfo == null) {
                    return;
                }

                // if the page has loaded OK, make sure any error pages from
                // previous failed loads are removed
                if (!pageInfo.hasError) {
                    hideErrorPage(view);
                }

                // Applies night mode here if neither doUpdateVisitedHistory nor onReceivedTitle
                // already did.
                if (pageInfo.nightModePending) {
                    applyNightMode(view);
                    pageInfo.nightModePending = false;
                }

                // mark this page as loaded
                pageInfo.loading = false;
                pageInfo.finished = true;

                // Only the current view updates the bar and the flipper. Finishing at level 1 is
                // quick: from 950 it takes (1000 - 950) * 5 / 10 = 25 ms.
                if (view == currentWebView) {
                    if (listener != null) {
                        listener.dispatch(65601538, TabController.this, view, url);
                    }

                    // Ignore hidden web pages
                    if (!"about:blank".equals(url)) {
                        animateProgress(1000, isForeground, getProgressSpeed(
                                context, 1));
                    }
                    // set the final page into position
                    refreshFlipper();

                    // Has an effect only in night mode; after 500 ms the listener receives the
                    // delayed-update event.
                    scheduleDelayedUpdate();
                }

                // if there is a download waiting for the page to be loaded,
                // start it now
                if (view.getTag(R.integer.webview_tag_download_data_js) != null) {
                    view.loadUrl((String) view
                            .getTag(R.integer.webview_tag_download_data_js));
                }

                if (view.getTag(R.integer.webview_tag_download_safe_veryfy_js) != null) {
                    view.loadUrl((String) view
                            .getTag(R.integer.webview_tag_download_safe_veryfy_js));
                }

                if (listener != null) {
                    listener.dispatch(65601544, TabController.this, view);
                }
            }
        }

        // Throttle timestamps and a URL-to-verdict cache. The cache is synchronized because the
        // WebView calls shouldInterceptRequest on a background thread, and one client serves all
        // views of the tab.
        private long lastAdCheck = 0;
        private long lastRequestTick = 0;
        private Map<String, Boolean> adCache = Collections.synchronizedMap(new HashMap<>());

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            // 避免不断执行css代码
            if (System.currentTimeMillis() - lastRequestTick > 100) {
                lastRequestTick = System.currentTimeMillis();

                if (uiHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_APPLY_AD_MARKS;
                    msg.obj = webView;
                    uiHandler.sendMessage(msg);
                }
            }

            // adblock 关闭
            if (!PrefsUtil.getBooleanOrDefault(context, "adbolck_tab", true)) {
                return super.shouldInterceptRequest(webView, url);
            }

            // After the preference check, the CSS message is throttled to one per 50 ms.
            if (System.currentTimeMillis() - lastAdCheck > 50) {
                lastAdCheck = System.currentTimeMillis();

                if (uiHandler != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_APPLY_CSS;
                    msg.obj = webView;
                    uiHandler.sendMessage(msg);
                }
            }

            boolean isAd;

            // Each distinct URL is classified once by AdBlockHelper.isAdUrl; later requests for it
            // reuse the cached verdict.
            if (!adCache.containsKey(url)) {
                isAd = AdBlockHelper.isAdUrl(url);
                adCache.put(url, isAd);
            } else {
                isAd = adCache.get(url);
            }

            if (isAd) {
                Log.e("test", "url: " + url);
            }

            // Ad URLs get the empty response and never reach the network; everything else falls
            // back to default WebView loading.
            return isAd ? AdBlockHelper.emptyResponse()
                : super.shouldInterceptRequest(webView, url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView webView,
                                              HttpAuthHandler handler, final String host, final String realm) {
            CZWebView view = (CZWebView) webView;

            if (view.destroyed) {
                return;
            }

            String user = null;
            String password = null;

            if (handler.useHttpAuthUsernamePassword()) {
                String[] credentials = view.getHttpAuthUsernamePassword(host, realm);

                if (credentials != null && credentials.length == 2) {
                    user = credentials[0];
                    password = credentials[1];
                }
            }

            if (user != null && password != null) {
                handler.proceed(user, password);
            } else {
                if (isForeground && listener != null) {
                    listener.dispatch(65601546,
                            TabController.this, handler, host, realm, null, null,
                            null, 0, webView);
                } else {
                    handler.cancel();
                }
            }
        }

        @Override
        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
            CZWebView view = (CZWebView) webView;

            if (view.destroyed) {
                return;
            }

            if (uiHandler != null) {
                uiHandler.removeMessages(MSG_SAVE_ZOOM);
                Message msg = Message.obtain(uiHandler, MSG_SAVE_ZOOM);
                msg.obj = webView;
                uiHandler.sendMessageDelayed(msg, 500);
            }
        }

        @Override
        public void onReceivedSslError(WebView paramWebView, final SslErrorHandler paramSslErrorHandler,
                                       final SslError paramSslError) {
            // certificate errors are never bypassed
            paramSslErrorHandler.cancel();
        }

    };

    /**
     * The chrome client is shared by all views of the tab like pageClient. It maps load progress
     * onto the bar, records titles and icons, and forwards popups, file choosers, custom views and
     * geolocation prompts to the listener.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onExceededDatabaseQuota(String url, String name, long quota, long estimatedDatabase, long estimatedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(2 * estimatedDatabase);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (view != currentWebView || UrlUtils.isInternalUrl(getCurrentUrl())) {
                return;
            }

            if (listener != null) {
                int progressHint = (int) (400 + newProgress * 0.6 * 10);
                if (progress > 600 && progressHint > progress) {
                    animateProgress(progressHint, isForeground, getProgressSpeed(
                            context, 2));
                }
                listener.dispatch(65601551, TabController.this, view, newProgress);

            }

            // refresh the flipper to spot the page change
            if (newProgress >= 80) {
                refreshFlipper();
            }
        }


        @Override
        public void onReceivedTitle(WebView webView, String title) {
            CZWebView view = (CZWebView) webView;
            view.setDefaultTitle("");
            try {
                PageInfo pageInfo = (PageInfo) view
                        .getTag(R.integer.webview_tag_page_info);

                if (pageInfo != null) {
                    pageInfo.titleReceived = true;
                    pageInfo.title = title;
                }

                if (listener != null && !UrlUtils.isInternalUrl(getCurrentUrl())
                        && WebViewSettingsManager.getInstance(context).isHistoryEnabled()) {
                    listener.dispatch(65601539,
                            TabController.this, context.getContentResolver(),
                            view.getOriginalUrl(), view.getUrl(), title, false,
                            false);
                }

                if (view == currentWebView) {
                    if (listener != null) {
                        listener.dispatch(65667074, TabController.this, title);
                    }

                    if (!UrlUtils.isInternalUrl(getCurrentUrl()) && pageInfo != null
                            && !pageInfo.hasError && pageInfo.loading) {
                        animateProgress(600, isForeground, getProgressSpeed(
                                context, 1));
                    }

                    if (pageInfo != null && pageInfo.nightModePending) {
                        applyNightMode(view);
                        pageInfo.nightModePending = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onCreateWindow(WebView webview, boolean dialog,
                                      boolean userGesture, Message resultMsg) {
            if (!userGesture) {
                if (WebViewSettingsManager.getInstance(context).isPopupBlocked()) {
                    if (listener != null) {
                        listener.dispatch(65732609, TabController.this, webview.getContext());
                    }
                    return false;
                }
            }
            if (listener == null) {
                return super.onCreateWindow(webview, dialog, userGesture,
                        resultMsg);
            }
            Object ret = listener.dispatch(65667075,
                    TabController.this, dialog, userGesture, resultMsg);
            return ((Boolean) ret).booleanValue();
        }

        @Override
        public void onReceivedIcon(WebView webview, Bitmap icon) {
            if (icon != null && webview == currentWebView) {
                saveFavicon(icon, webview.getUrl(), webview.getOriginalUrl());
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> filePathCallback,
                                         WebChromeClient.FileChooserParams fileChooserParams) {
            return listener == null ? false : (Boolean) listener.dispatch(65667076,
                    TabController.this, filePathCallback, fileChooserParams);

        }

        @Override
        public void onReceivedTouchIconUrl(WebView view, final String touchIconUrl,
                                           boolean precomposed) {
            super.onReceivedTouchIconUrl(view, touchIconUrl, precomposed);

            final String pageUrl = view.getUrl();
            new BackgroundTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return fetchTouchIcon((Void[]) params);
                }

                protected Void fetchTouchIcon(Void... params) {
                    Thread.currentThread().setName(getClass().getName());

                    try (InputStream is = new URL(touchIconUrl).openConnection().getInputStream()) {
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        int len = -1;
                        byte[] buffer = new byte[1024];
                        while ((len = is.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                        }

                        byte[] iconContent = os.toByteArray();

                        int touchIconSize = BitmapUtils.decodeMaxSide(iconContent);

                        ContentValues values = new ContentValues();
                        values.put("url_key", pageUrl);
                        values.put("touch_icon_url", touchIconUrl);
                        values.put("touch_icon", iconContent);
                        values.put("touch_icon_size", Integer.valueOf(touchIconSize));

                        context.getContentResolver().update(BrowserContract.History.contentUri, values,
                                "url=?", new String[]{pageUrl});

                        os.close();
                    } catch (Exception ex) {
                        AppUtils.logError(ex);
                    }

                    return null;
                }

            }.start(new Void[0]);

        }

        @Override
        public View getVideoLoadingProgressView() {
            return LayoutInflater.from(context).inflate(R.layout.video_loading_progress, null);
        }

        @Override
        public void onShowCustomView(View paramView, int paramInt, CustomViewCallback paramCustomViewCallback) {
            if (listener != null) {
                listener.dispatch(65667077,
                        TabController.this, paramView, paramInt, paramCustomViewCallback);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback paramCustomViewCallback) {
            onShowCustomView(view, ((Activity) context).getRequestedOrientation(), paramCustomViewCallback);
        }


        @Override
        public void onHideCustomView() {
            if (listener != null) {
                listener.dispatch(65667078, TabController.this);
            }
            super.onHideCustomView();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (listener != null) {
                listener.dispatch(65667079, TabController.this, origin, callback);
            }
        }


        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (listener != null) {
                listener.dispatch(65667080, TabController.this);
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }
    };

    // current state of desktop mode (true == ON)
    private boolean desktopMode = false;

    // recognizes taps and swipes on the flipper
    private GestureDetector gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            tapPending = true;
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            tapPending = false;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (WebViewSettingsManager.getInstance(context).isSwipeNavigationEnabled()) {
                swipeDirection = detectSwipeDirection(e1, e2, velocityX, velocityY);
            }
            return false;
        }
    });

    /**
     * Sets the shared swipe threshold, the flipper and its touch interceptor, the view list, the
     * main-looper handler and one prefetched view. The context is cast to Activity later, in
     * newWebView and loadUrl.
     */
    public TabController(Context context) {
        this.context = context;

        if (swipeThreshold <= 0) {
            final float density = context.getResources().getDisplayMetrics().density;
            swipeThreshold = (int)(80f * density);

            if (swipeThreshold <= 0) {
                swipeThreshold = 80;
            }
        }

        // setup flipper
        flipper = new TabPageFlipper(context);
        flipper.setBackgroundColor(Color.WHITE);

        // intercept and process a touch event on the pager, so it can be converted into a
        // corresponding page action (i.e. Next / Previous)
        flipper.setOnTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                gestureDetector.onTouchEvent(ev);

                if (WebViewSettingsManager.getInstance(TabController.this.context).isSwipeNavigationEnabled()) {
                    handleSwipe(ev);
                }

                return false;
            }

            // detect and process swipe event, if applicable
            private void handleSwipe(MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    swipeDirection = ACTION_NONE;
                    touchState = getActiveWebView().getScrollInfo();
                } else if (swipeDirection != ACTION_NONE) {
                    boolean isErrorPage = hasErrorPage(getActiveWebView());
                    if (touchState != null && (!touchState.hasHorizontalScroll
                            || touchState.atLeft || touchState.atRight
                            || isErrorPage)) {
                        if (swipeDirection == ACTION_RIGHT_TO_LEFT) {
                            if ((touchState.atRight || isErrorPage)
                                    && canGoForward()) {
                                goForward();
                            }
                        } else if (swipeDirection == ACTION_LEFT_TO_RIGHT) {
                            if ((touchState.atLeft || isErrorPage)
                                    && canGoBack()) {
                                BrowserConsole.getInstance(TabController.this.context)
                                        .executeCommand(65798145, new Object[0]);
                            }
                        }
                    }
                }
            }

        });

        // Capacity is maxWebViews, since the pool never exceeds that bound in normal flow.
        webViews = new ArrayList<CZWebView>(maxWebViews);
        instanceId = Integer.valueOf(hashCode());

        // setup handler for internal messages
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // ignore messages once the controller has been destroyed
                if (TabController.this.context == null) {
                    return;
                }

                switch (msg.what) {
                    // Fallback from markPreparing: after 1000 ms the view is ready even if its
                    // about:blank load never finished.
                    case MSG_SET_PREPARING_TO_NOT_PREPARING: {
                        CZWebView view = (CZWebView) msg.obj;
                        view.setTag(R.integer.webview_tag_is_preparing_page, null);
                        view.setReadyToLoadUrls(true);
                    }
                    break;

                    // Polls the animator every 40 ms and forwards each new offset through
                    // setProgress. A negative offset ends the loop and forces the target value.
                    // Landing exactly on a target of 600 chains to 950, so the bar keeps creeping
                    // while a page is still loading.
                    case MSG_PROGRESS_ANIM: {
                        if (progressAnimator != null) {
                            int offset = progressAnimator.getCurrentOffset();

                            if (offset >= 0) {
                                if (offset != progress) {
                                    setProgress(offset);
                                }

                                // if the animation didn't reach its last offset,
                                // schedule a new message
                                if (offset < targetProgress) {
                                    sendEmptyMessageDelayed(MSG_PROGRESS_ANIM, 40);
                                }
                            } else {
                                // make sure the final progress was set
                                if (progress != targetProgress) {
                                    setProgress(targetProgress);
                                }
                            }

                            if (progress == targetProgress
                                    && targetProgress == 600) {
                                animateProgress(950, isForeground,
                                        getProgressSpeed(TabController.this.context, 3));
                            }
                        }
                    }
                    break;

                    case MSG_REFRESH_FLIPPER: {
                        refreshFlipper();
                    }
                    break;

                    case MSG_SAVE_ZOOM: {
                        CZWebView view = (CZWebView) msg.obj;
                        if (view != null) {
                            saveZoomScale(view);
                        }
                    }
                    break;

                    case MSG_REMOVE_STALE_VIEW: {
                        removeStaleViews();
                    }
                    break;

                    case MSG_DELAY_UPDATE:
                        if (listener != null) {
                            listener.dispatch(65601550, TabController.this);
                        }
                        break;

                    // Builds a rule script for the view's current URL; an empty script means no
                    // rules and nothing runs.
                    case MSG_APPLY_CSS: {
                        CZWebView view = (CZWebView) msg.obj;

                        if (view != null) {
                            String js = AdBlockHelper.buildDivScript(view.getUrl());

                            if (!TextUtils.isEmpty(js)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    view.evaluateJavascript(js, null);
                                } else {
                                    view.loadUrl(js);
                                }
                            }
                        }
                    }
                    break;

                    // Applies the cached hide rules for lastDomain; nothing happens while the
                    // cache is empty.
                    case MSG_APPLY_AD_MARKS: {
                        CZWebView webView = (CZWebView) msg.obj;

                        if (webView != null && !TextUtils.isEmpty(cachedAdMarks)) {
                            AdBlockHelper.applyHideRules(webView, cachedAdMarks);
                        }
                    }
                    break;

                    default:
                        super.handleMessage(msg);
                }
            }
        };

        // prefetch one view in order to speed-up webview creation.
        prefetchWebView();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Replaces the context used for settings, resources and Activity casts; views created earlier
     * keep their own context.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    // create the webview that is handed out by the next obtainWebView() call.
    private void prefetchWebView() {
        prefetchedWebView = newWebView(context);

        markPreparing(prefetchedWebView);
    }

    // obtain a prefetched webview and create a new prefetched view
    private CZWebView obtainWebView(Context context) {
        CZWebView view = newWebView(context);
        CZWebView ret = null;

        if (prefetchedWebView != null) {
            ret = prefetchedWebView;
            prefetchedWebView = view;
            markPreparing(prefetchedWebView);
        } else {
            prefetchWebView();

            ret = view;
        }

        return ret;
    }

    /**
     * The tag is set to a non-null marker and URL loading is blocked. onPageFinished for
     * about:blank or the delayed MSG_SET_PREPARING_TO_NOT_PREPARING undoes both.
     */
    private void markPreparing(CZWebView view) {
        // mark this instance as not ready to have its url set
        view.setTag(R.integer.webview_tag_is_preparing_page, "");
        view.setReadyToLoadUrls(false);
        // make sure the webview becomes ready again even if about:blank never finishes loading
        Message msg = Message.obtain(uiHandler,
                MSG_SET_PREPARING_TO_NOT_PREPARING, view);
        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(msg, 1000);
        }
    }

    /**
     * Each view gets its own JsBridge, registered both as a field of the view and as the
     * "melsavio" JavaScript interface, plus the tab's shared clients. Its iwebview_ref tag points
     * back to itself so flipper children can be mapped to views. Toolbar binding uses the sum of
     * toolbar and URL-bar heights, and this.context must be an Activity.
     */
    public CZWebView newWebView(Context context) {
        CZWebView w = new CZWebView(context);
        JsBridge jsBridge = new JsBridge(context);
        w.setMelsaVioJsToAndroid(jsBridge);
        w.setHorizontalScrollBarEnabled(false);
        w.setVerticalScrollBarEnabled(true);
        w.setWebViewClient(pageClient);
        w.setWebChromeClient(chromeClient);
        w.addJavascriptInterface(jsBridge, "melsavio");
        w.setDownloadListener(this);
        configureWebView(w);

        w.setTag(R.integer.webview_tag_iwebview_ref, w);
        // make it able to create a context menu
        w.setOnCreateContextMenuListener(this);

        w.bindToolbar(this.context.getResources().getDimensionPixelSize(R.dimen.toolbar_height)
                + this.context.getResources().getDimensionPixelSize(R.dimen.urlbar_height),
                (ViewGroup) BrowserUiController.getInstance((Activity) this.context).getContentRoot());

        return w;
    }

    /**
     * Stores the zoom as a preference keyed by URL. When the view has no back history of its own,
     * the key is the page's original PageInfo.url instead of the view's URL. The PageInfo keeps
     * the scale as a percentage, so 1.5 becomes 150, and loadPageInfo uses it as the initial
     * scale.
     */
    private void saveZoomScale(CZWebView view) {
        String url = view.getUrl();

        if (url == null) {
            return;
        }

        float scale = view.getScale();

        PageInfo pageInfo = (PageInfo) view
                .getTag(R.integer.webview_tag_page_info);
        boolean isBackForward = pageInfo != null
                && !canGoBackIn(view);
        if (isBackForward) {
            url = pageInfo.url;
        }

        PreferenceHelper.putScale(context, url, scale);

        if (pageInfo != null) {
            pageInfo.scale = (int) (100 * scale);
            view.setTag(pageInfo);
        }
    }

    /**
     * Order of preference: the tracked currentUrl, then the page's original url, then the deferred
     * snapshot when no view exists, and finally an empty string.
     */
    public String getCurrentUrl() {
        if (currentWebView != null) {
            PageInfo pageInfo = (PageInfo) currentWebView
                    .getTag(R.integer.webview_tag_page_info);
            if (pageInfo == null) {
                return "";
            }
            if (!TextUtils.isEmpty(pageInfo.currentUrl)) {
                return pageInfo.currentUrl;
            } else if (!TextUtils.isEmpty(pageInfo.url)) {
                return pageInfo.url;
            }
        } else if (savedState != null) {
            return savedState.getCurrentUrl();
        }

        return "";
    }

    /**
     * Returns the top-level View of the tab.
     */
    public View getContainerView() {
        return flipper;
    }

    /**
     * Returns true if the current WebView is at home (a new tab).
     */
    public boolean isBlankTab() {
        // Internal URL with no history either way, which is the state of a freshly opened tab.
        return UrlUtils.isInternalUrl(getCurrentUrl())
                && !canGoForward() && !canGoBack();
    }

    /**
     * Returns the current WebView, creating one if there is none.
     */
    public CZWebView ensureCurrentWebView() {
        if (currentWebView == null) {
            currentWebView = newWebView(context);
            addWebView(currentWebView);
        }

        return currentWebView;
    }

    /**
     * Returns the current list of managed WebView objects.
     */
    public ArrayList<CZWebView> getWebViews() {
        return webViews;
    }

    /**
     * Returns the pre-fetched WebView that is not displayed yet.
     */
    public CZWebView getPrefetchedWebView() {
        return prefetchedWebView;
    }

    /**
     * Stop loading the current page.
     */
    public void stopLoading() {
        // When the flipper shows a different view than currentWebView, that view is adopted and
        // announced instead of stopping anything. Otherwise loading stops, the bar jumps to 1000
        // and the page is flagged as not loading; exceptions, such as a null current view, are
        // ignored.
        if (switchToCurrentView()) {
            postShowPage(getPageUrl(currentWebView), 0);
        } else {
            try {
                currentWebView.stopLoading();
                animateProgress(1000, false, -1);
            } catch (Exception e) {
            }
            setLoading(currentWebView, false);
        }
    }

    /**
     * Add a new WebView to the managed list.
     */
    public void addWebView(CZWebView view) {
        // Inserting at index 0 shifts every existing child up by one, so the displayed index is
        // bumped to keep showing the same child. For example, showing child 2 of 3 becomes showing
        // child 3 of 4.
        if (flipper != null && webViews != null) {
            int position = flipper.getDisplayedChild();
            flipper.addView(view, 0);
            flipper.setDisplayedChild(position + 1);
            view.setVisibility(View.VISIBLE);

            webViews.add(view);
        }
    }

    /**
     * Besides stopping the load and finishing the bar, the view is paused; onResume is called when
     * it is shown again during navigation.
     */
    private void stopCurrentLoading() {
        if (currentWebView != null && !currentWebView.destroyed) {
            try {
                currentWebView.stopLoading();
                animateProgress(1000, false, -1);
                currentWebView.onPause();
                setLoading(currentWebView, false);
            } catch (Exception e) {
            }
        }
    }

    private void setLoading(CZWebView view, boolean loading) {
        if (view != null
                && view.getTag(R.integer.webview_tag_page_info) != null) {
            ((PageInfo) view.getTag(R.integer.webview_tag_page_info)).loading =
                    loading;
        }
    }

    /**
     * The context must be an Activity. Unless fast search is showing, the tab center is marked
     * active for every URL except about:blank.
     */
    public void loadUrl(String url) {
        Activity activity = (Activity) context;

        if (!BrowserUiController.getInstance(activity).isFastSearchShowing()) {
            BrowserUiController.getInstance(activity).setTabCenterActive(!TextUtils.equals("about:blank", url));
        }

        loadUrlWithFlags(url, TAB_LOAD_NORMAL);
    }

    /**
     * Ignored after destroy(), since the fields it needs are null by then.
     */
    public void loadUrlWithFlags(String url, int flags) {
        if (!isDestroyed) {
            loadUrlInView(url, null, flags);
        }
    }

    /**
     * javascript: URLs only run in the current view. Other URLs clear any deferred snapshot, stop
     * the current load and drop forward pages. Then one of three cases applies: about:blank over
     * about:blank only re-announces the page, TAB_LOAD_IGNORE_TOOLBAR reloads the active view in
     * place, and otherwise a new history page is created in a reused or new view.
     */
    private void loadUrlInView(String url, CZWebView urlOpener, int flags) {
        CZWebView oldestWebView = null;

        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!handleJavascriptUrl(url)) {
            if (this.savedState != null) {
                this.savedState = null;
            }

            CZWebView currentWebView = this.getActiveWebView();

            // Loading stops unless this is a quiet replacement in the view that is already
            // current; the quiet path keeps the current load untouched.
            if (currentWebView != this.currentWebView || (flags & TAB_LOAD_IGNORE_TOOLBAR) == 0) {
                stopCurrentLoading();
            }

            // remove all the pages forward of the active one
            trimForwardHistory(currentWebView);

            // a new about:blank page on an about:blank page only updates the title
            if (currentWebView != null
                    && "about:blank"
                    .equals(getPageUrl(currentWebView))
                    && "about:blank".equals(url)) {
                // The pending flipper refresh is dropped and the listener is only told about the
                // page again; no view is loaded.
                if (uiHandler != null) {
                    uiHandler.removeMessages(MSG_REFRESH_FLIPPER);
                }
                this.currentWebView = currentWebView;

                postShowPage(url, 0);
            } else if ((flags & TAB_LOAD_IGNORE_TOOLBAR) != 0
                    && currentWebView != null) {
                // quietly replace the current page with the specified
                // URL.
                if (uiHandler != null) {
                    // The page replaces itself in the same view, without a new history entry, and
                    // keeps its PageInfo.
                    uiHandler.removeMessages(MSG_REFRESH_FLIPPER);
                }
                currentWebView.loadUrl(url);
                this.currentWebView = currentWebView;
            } else {
                // The scan keeps the last untagged view found as a reusable slot and tracks the
                // other tagged view with the lowest index as the eviction candidate. For example,
                // with maxWebViews 10 and pages 0..9 held, current at 9, page 0 is closed with its
                // state saved before a fresh view is obtained.
                int lowestIndex = getPageIndex(currentWebView);
                CZWebView view = null;

                for (CZWebView step : webViews) {
                    int stepIndex = getPageIndex(step);

                    if (stepIndex < 0) {
                        // a webview without a page can be reused
                        view = step;
                    } else if (step != currentWebView && stepIndex < lowestIndex) {
                        oldestWebView = step;
                        lowestIndex = stepIndex;
                    }
                }

                if (view == null) {
                    // close the oldest page if the tab quota is reached
                    if (webViews.size() >= maxWebViews && oldestWebView != null) {
                        closeWebView(oldestWebView, true);
                    }

                    view = obtainWebView(context);

                    addWebView(view);
                }

                // The new index is one past the current page. After trimForwardHistory the list
                // holds indices 0..current, so adding appends at position current + 1 and keeps
                // index equal to position. With no current view this gives index 0 on an emptied
                // history.
                PageInfo current = new PageInfo(getPageIndex(currentWebView) + 1, url);

                // Only pages opened from another view's link carry a referrer.
                current.referrer = urlOpener != null ? urlOpener.getUrl() : "";
                // The saved zoom for this URL becomes the initial scale in loadPageInfo.
                current.scale = PreferenceHelper.getScalePercent(context, url);
                // record the new page in history.
                pageHistory.add(current);

                view.setTag(R.integer.webview_tag_page_info, current);

                WebBackForwardList list = view.copyBackForwardList();

                // A fresh view whose only history entry is already about:blank needs no load for
                // an about:blank page and is flagged as not loading.
                if (list != null && list.getSize() == 1
                        && "about:blank".equals(url)
                        && "about:blank".equals(list.getItemAtIndex(0).getUrl())) {
                    current.loading = false;
                } else {
                    current.loading = true;
                    loadPageInfo(view, current);
                }

                this.currentWebView = view;

                // Showing the new view waits DELAYED_VIEW_ATTACH ms so it can start rendering.
                // TAB_LOAD_NO_DELAY and about:blank attach it at once.
                if ((flags & TAB_LOAD_NO_DELAY) == 0 && !"about:blank".equals(url)) {
                    scheduleFlipperUpdate();
                } else {
                    // just update now, instead of doing it using the handler.
                    refreshFlipper();
                }
            }
        }
    }

    /**
     * The initial scale is set before the load. The user agent is adjusted on both paths, and a
     * non-empty referrer is sent as the only extra header.
     */
    private void loadPageInfo(CZWebView view, PageInfo current) {
        view.setInitialScale(current.scale);

        if (!TextUtils.isEmpty(current.referrer)) {
            WebViewSettingsManager.fixUserAgent(view.getSettings());

            HashMap<String, String> headers = new HashMap<String, String>(1);
            headers.put("Referer", current.referrer);

            view.loadUrl(current.url, headers);
        } else {
            WebViewSettingsManager.fixUserAgent(view.getSettings());
            view.loadUrl(current.url);
        }
    }

    /**
     * 处理javascript脚本
     *
     * @return 返回 如果执行了脚本就返回true,其余情况为false
     */
    private boolean handleJavascriptUrl(String url) {
        boolean hasLoadJavascript = false;

        if (!TextUtils.isEmpty(url) && url.startsWith("javascript:")) {
            if (currentWebView != null) {
                currentWebView.loadUrl(url);
            }

            hasLoadJavascript = true;
        }

        return hasLoadJavascript;
    }

    /**
     * remove the pages forward of the given one.
     *
     * @param lastView The passed WebView
     * @return the number of closed webviews
     */
    private int trimForwardHistory(CZWebView lastView) {
        int removeCount = 0;
        int lastStep = getPageIndex(lastView);

        for (int cursor = 0, length = pageHistory.size();
             cursor < length - (lastStep + 1); cursor++) {
            pageHistory.remove(length - 1 - cursor);
        }

        ArrayList<CZWebView> removedList = new ArrayList<>();

        // Views are gathered first because closeWebView removes them from webViews, which can't
        // change while it is being iterated. They close without saving state, since their pages no
        // longer exist.
        for (CZWebView step : webViews) {
            if (getPageIndex(step) > lastStep) {
                removedList.add(step);
            }
        }

        for (CZWebView removeElement : removedList) {
            closeWebView(removeElement, false);
            removeCount++;
        }

        // When the flipper is left with no displayed child and the remaining page is about:blank,
        // that view is put back so the tab never shows nothing.
        if (flipper.getCurrentView() == null
                && "about:blank".equals(getPageUrl(lastView))) {
            flipper.addView(lastView);
        }

        return removeCount;
    }

    /**
     * Set the parent of this tab.
     */
    public void setParentTab(TabController parent) {
        parentTab = parent;
    }

    /**
     * Add a child tab of this tab
     */
    public void addChildTab(TabController child) {
        if (childTabs == null) {
            childTabs = new ArrayList<>();
        }

        childTabs.add(child);
        child.setParentTab(this);
    }

    /**
     * Hands the current WebView of this tab to the transport of a new window request.
     *
     * @param resultMsg
     */
    public void attachWebViewTransport(Message resultMsg) {
        pendingWindow = true;

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(ensureCurrentWebView());
        resultMsg.sendToTarget();
    }

    /**
     * Pause the current WebView, if any.
     */
    public void pauseCurrent() {
        // Does nothing without a current view; setForeground(false) calls it only when the page is
        // not loading.
        if (currentWebView == null) {
            return;
        }

        currentWebView.onPause();
    }

    /**
     * Does nothing without a current view; setForeground(true) calls it after replaying any saved
     * snapshot.
     */
    public void resumeCurrent() {
        if (currentWebView == null) {
            return;
        }

        currentWebView.onResume();
    }

    /**
     * Reset progress tracking and animation state variables.
     */
    private void resetProgress() {
        progress = 0;
        targetProgress = 0;
    }

    /**
     * Does nothing if already settled at the target. A running animation and its pending ticks are
     * stopped first. Moving backwards or staying equal assigns progress directly, without the
     * listener dispatch that setProgress makes. Moving forward with a positive duration animates
     * over (target - progress) * duration / 10 ms, so 600 to 950 at 40 takes 1400 ms; any other
     * duration jumps through setProgress.
     */
    private void animateProgress(int newProgress, boolean playAnimation,
                                 int duration) {
        if (newProgress == targetProgress && progress == targetProgress) {
            return;
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_PROGRESS_ANIM);
        }
        if (progressAnimator != null) {
            progressAnimator.stopAnimation();
        }

        if (newProgress <= progress) {
            progress = newProgress;
        } else {
            if (duration > 0) {
                progressAnimator = new ScrollAnimator(context,
                        progress,
                        newProgress,
                        (int) ((newProgress - progress) * duration / 10f));

                progressAnimator.startAnimation();
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_PROGRESS_ANIM);
                }
            } else {
                setProgress(newProgress);
            }
        }

        targetProgress = newProgress;
    }

    /**
     * Negative values are ignored; every accepted value is sent to the listener.
     */
    private void setProgress(int newProgress) {
        if (newProgress < 0) {
            return;
        }

        progress = newProgress;
        if (listener != null) {
            listener.dispatch(65667073, this, newProgress);
        }
    }

    /**
     * Save the favicon so that it can be displayed when processing future requests.
     *
     * @param icon
     * @param url
     * @param originalUrl
     */
    private void saveFavicon(final Bitmap icon, final String url, final String originalUrl) {
        new BackgroundTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return storeIcon((Void[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onIconStored((Integer) result);
            }

            protected Integer storeIcon(Void... params) {
                Thread.currentThread().setName(getClass().getName());
                int iconCount = 1;

                try {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.PNG, 30, os);

                    iconCount = BrowserDataAccess.saveFavIcon(context, os.toByteArray(), UrlUtils.normalizeUrl(url, false));

                    os.close();
                } catch (Exception ex) {
                    AppUtils.logError(ex);
                }

                return iconCount;
            }

            protected void onIconStored(Integer result) {
                if (listener != null && result.intValue() != 3) {
                    listener.dispatch(65601544, TabController.this, icon);
                }
            }
        }.start(new Void[0]);
    }

    /**
     * Register the listener for handling events during different points
     * in the tab's lifetime
     *
     * @param listener The handler object
     */
    public void setListener(CallHandler listener) {
        this.listener = listener;
    }

    /**
     * Reads the current page's loading flag; without a current view or PageInfo it is false.
     */
    public boolean isLoading() {
        boolean isLoading = false;

        if (currentWebView != null) {
            PageInfo pageInfo = (PageInfo) currentWebView
                    .getTag(R.integer.webview_tag_page_info);
            if (pageInfo != null) {
                isLoading = pageInfo.loading;
            }
        }

        return isLoading;
    }

    /**
     * Only URLs starting with "http" are handled. Before the download starts, handleNewUrl closes
     * a tab page whose URL matches the download, such as a page opened only to trigger it, and
     * makes sure a current view still exists.
     */
    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            return;
        }

        if (listener != null) {
            listener.dispatch(65667084, TabController.this);
        }
        handleNewUrl(null, url, null);

        DownloadController.getInstance().startDownload(url, userAgent, contentDisposition, mimetype, contentLength);
    }

    /**
     * Marks the tab as being in the foreground or in the background.
     */
    public void setForeground(boolean foreground) {
        isForeground = foreground;

        if (foreground) {
            isActivated = true;
            tapPending = false;
            if (savedState != null) {
                restoreSnapshot(savedState);
                savedState = null;
            }
            if (currentWebView != null) {
                resumeCurrent();
                if (listener != null) {
                    listener.dispatch(65536002, TabController.this, getCurrentUrl());
                }
            }
        } else {
            if (!isLoading()) {
                pauseCurrent();
            }
        }
    }

    /**
     * Returns true if the active page is about:blank.
     */
    public boolean isBlankPage() {
        return "about:blank".equals(getPageUrl(getActiveWebView()));
    }

    /**
     * Returns TRUE if the target is read-only and FALSE otherwise.
     */
    public boolean isReadOnly() {
        // Always false for this class.
        return false;
    }

    /**
     * Scroll the page up in the current tab.
     *
     * @param toTop true to jump to the top of the page
     */
    public void scrollPageUp(boolean toTop) {
        // Acts on the active view, so it scrolls what the user sees; without one it does nothing.
        CZWebView currentView = getActiveWebView();
        if (currentView != null) {
            currentView.pageUp(toTop);
        }
    }

    /**
     * Scroll the page down in the current tab.
     *
     * @param toBottom true to jump to the bottom of the page
     */
    public void scrollPageDown(boolean toBottom) {
        // Acts on the active view; without one it does nothing.
        CZWebView currentView = getActiveWebView();

        if (currentView != null) {
            currentView.pageDown(toBottom);
        }
    }

    /**
     * Reload the page of the current WebView, e.g. after an error page was shown.
     */
    public void reload() {
        reloadPageInfo(currentWebView);

        // refresh and re-attach the view
        refreshFlipper();
    }

    /**
     * Returns whether the tab is locked.
     */
    public boolean getLocked() {
        return locked;
    }

    /**
     * Set the tab state to locked / not locked.
     *
     * @param state The value the state should be modified to.
     */
    public void setLocked(boolean state) {
        this.locked = state;
    }

    /**
     * Returns the secure flag of the tab.
     *
     * @return
     */
    public boolean getSecure() {
        return secure;
    }

    /**
     * Set the secure flag of the tab.
     *
     * @param secure A boolean indicating the new secure state of the tab.
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Save the current view state.
     *
     * @param view The view where to extract the state from.
     */
    private void saveViewState(CZWebView view) {
        // The Bundle is kept on the PageInfo, which stays in pageHistory, so restorePage can
        // rebuild the page after its view is destroyed.
        PageInfo pageInfo = (PageInfo) view
                .getTag(R.integer.webview_tag_page_info);
        if (pageInfo != null) {
            Bundle savedState = new Bundle();
            view.saveState(savedState);
            pageInfo.savedState = savedState;
        }
    }

    /**
     * Reload the page assigned to a WebView.
     *
     * @param view The WebView whose page is reloaded.
     */
    private void reloadPageInfo(CZWebView view) {
        Object tag = view.getTag(R.integer.webview_tag_page_info);

        if (tag == null) {
            return;
        }

        PageInfo pageInfo = (PageInfo) tag;

        if (pageInfo.hasError) {
            pageInfo.hasError = false;
            view.clearView();
        }

        String url = view.getUrl();
        boolean isHome = "about:blank".equals(url);
        boolean isBackForwad = getHistoryIndex(view) == 0;
        boolean isSaved = "about:blank".equals(getPageUrl(view));

        if (!TextUtils.isEmpty(url)) {
            if (isHome && isBackForwad && !isSaved) {
                loadPageInfo(view, pageInfo);
            } else {
                view.setInitialScale(PreferenceHelper.getScalePercent(context,
                        pageInfo.url));
                view.reload();
                markNightModePending(view, false);
            }
        } else {
            loadPageInfo(view, pageInfo);
        }
    }

    /**
     * The settings are registered with the manager, and destroyWebView unregisters them. Desktop
     * mode is applied as it stands when the view is created.
     */
    private final void configureWebView(CZWebView view) {
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebViewSettingsManager.getInstance(context).registerSettings(view.getSettings());

        // apply desktop mode, if needed
        WebViewSettingsManager.setDesktopMode(view.getSettings(), desktopMode);
    }


    public int getProgress() {
        return progress;
    }

    /**
     * An empty title, or one equal to the fixed string checked here, falls back to the current
     * URL. Without a view the snapshot's title is used.
     */
    public String getTitle() {
        String title = "";
        if (currentWebView != null) {
            title = currentWebView.getTitle();
            if (TextUtils.isEmpty(title) || title.equals("找不到网页")) {
                title = getCurrentUrl();
            }
        } else if (savedState != null) {
            title = savedState.title;
        }

        return title;
    }

    public String getDefaultTitle() {
        return (currentWebView != null) ? currentWebView.getDefaultTitle() : "";
    }

    /**
     * Returns true if the current WebView has back history.
     */
    public boolean canGoBack() {
        return getPageIndex(currentWebView) > 0
                || canGoBackIn(currentWebView);
    }

    /**
     * Returns true if the current WebView has forward history.
     */
    public boolean canGoForward() {
        // Forward pages in the tab, or forward entries inside the current view.
        return currentWebView != null
                && pageHistory != null
                && (getPageIndex(currentWebView) < pageHistory.size() - 1 || canGoForwardIn(currentWebView));

    }

    /**
     * Pause the timers of the current WebView.
     */
    public void pauseTimers() {
        if (currentWebView != null) {
            currentWebView.pauseTimers();
        }
    }

    /**
     * Resume the timers of the current WebView.
     */
    public void resumeTimers() {
        if (currentWebView != null) {
            currentWebView.resumeTimers();
        }
    }

    /**
     * Destroys the internal state of the tab. */
    public void destroy() {
        if (prefetchedWebView != null) {
            destroyWebView(prefetchedWebView, false);
            prefetchedWebView = null;
        }

        // destroy all managed webviews
        clearAllWebViews();

        if (listener != null) {
            listener.dispatch(65536001, this);
            listener = null;
        }

        context = null;
        flipper = null;
        webViews = null;
        currentWebView = null;
        pageHistory = null;
        parentTab = null;

        if (childTabs != null) {
            childTabs.clear();
            childTabs = null;
        }

        if (progressAnimator != null) {
            progressAnimator.stopAnimation();
            progressAnimator = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        uiHandler = null;
        pendingShowPage = null;
        locked = false;
        secure = false;

        isActivated = false;
        isDestroyed = true;
    }

    /**
     * Back history inside the view is used first, after clearing an error overlay and flagging
     * night mode. Otherwise the tab moves to its previous page. Returns whether any move happened.
     */
    public boolean goBack() {
        boolean goBack = false;

        if (canGoBack()) {
            cancelRunningAnimations();

            CZWebView previous = currentWebView;

            if (canGoBackIn(previous)) {
                PageInfo tag = (PageInfo) previous.getTag(R.integer.webview_tag_page_info);

                if (tag != null && tag.hasError) {
                    tag.hasError = false;
                    previous.clearView();
                }

                markNightModePending(previous, false);
                previous.goBack();
            } else {
                navigateToPrevious(false);
            }

            goBack = true;
        }

        return goBack;
    }

    // Delay update, so it isn't dispatched for back / forward navigation
    private void scheduleDelayedUpdate() {
        if (!WebViewSettingsManager.getInstance(context).isNightModeEnabled()
                || UrlUtils.isInternalUrl(getCurrentUrl()) || uiHandler == null) {
            return;
        }

        uiHandler.removeMessages(MSG_DELAY_UPDATE);

        uiHandler.sendEmptyMessageDelayed(MSG_DELAY_UPDATE, 500);
    }

    /**
     * Needs a non-null listener and a tagged view when night mode is on and the URL is not
     * internal. The listener is notified, and unless applyImmediately is true the page is flagged
     * for a later applyNightMode. Every caller in this class passes false.
     */
    private void markNightModePending(CZWebView view, boolean applyImmediately) {
        if (!WebViewSettingsManager.getInstance(context).isNightModeEnabled()
                || UrlUtils.isInternalUrl(getCurrentUrl())) {
            return;
        }

        listener.dispatch(65601548, TabController.this);

        if (!applyImmediately) {
            PageInfo pageInfo = (PageInfo) view.getTag(R.integer.webview_tag_page_info);
            pageInfo.nightModePending = true;
        }
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to uiHandler and dropped
     * after destroy().
     */
    private void applyNightMode(final CZWebView webView) {
        final Runnable applyNightModeCode = new Runnable() {
            @Override
            public void run() {
                webView.setNightMode(true);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyNightModeCode.run();
        } else {
            if (uiHandler != null) {
                uiHandler.post(applyNightModeCode);
            }
        }
    }


    /**
     * Does nothing on the first page. A pending view switch is settled first, and the load in the
     * old view is stopped. The previous page's existing view is reused when findPreviousWebView
     * returns it; otherwise restorePage rebuilds it. currentWebView moves last, so every step
     * above compares against the old page.
     */
    private void navigateToPrevious(boolean discardCurrent) {
        int previousIndex = getPageIndex(currentWebView) - 1;
        if (previousIndex < 0) {
            return;
        }

        boolean updatePage;
        // If the view just adopted is already the previous page, the switch was the whole move and
        // the listener is only told.
        if (switchToCurrentView()) {
            if (previousIndex == getPageIndex(currentWebView)) {
                postShowPage(getPageUrl(currentWebView), 0);
                return;
            }
        } else {
            stopCurrentLoading();
        }
        PageInfo page = pageHistory.get(previousIndex);

        // check if we can retrieve the original webview
        CZWebView previous = findPreviousWebView();
        String url = null;
        // Reuse path. Direction 2 marks a backward move, or 0 when the current page is being
        // discarded. Slide animations are set only when neither end is about:blank.
        if (previous != null && getPageIndex(previous) == previousIndex) {
            url = resolvePageUrl(previous, page);
            postShowPage(url, discardCurrent ? 0 : 2);
            if (!discardCurrent
                    && !"about:blank".equals(url)
                    && !"about:blank".equals(getPageUrl(currentWebView))) {
                flipper.setInAnimation(context, R.anim.page_in_left_right);
                flipper.setOutAnimation(context, R.anim.page_out_left_right);
            }
            updatePage = false;
        } else {
            // Restore path. Any recycled view is closed with its state saved, and the page is
            // built from its Bundle or by loading its URL.
            previous = restorePage(previous, page);
            url = page.url;
            updatePage = true;
        }

        // about:blank pages skip flipper work. A restored view is attached through the delayed
        // refresh. A reused view is attached at once, reloaded if it had an error, and the old
        // views go when the out animation ends, or immediately when there is none.
        if (!"about:blank".equals(url)) {
            if (updatePage) {
                scheduleFlipperUpdate();
            } else if (previous != getActiveWebView()) {
                if (page.hasError) {
                    reloadPageInfo(previous);
                }
                // attach the view and remove the current one.
                ensureAttached(previous);

                Animation animation = flipper.getOutAnimation();

                if (animation != null) {
                    animation.setAnimationListener(animationEndListener);
                } else {
                    removeStaleViews();
                }

                previous.onResume();
                // reset the flipper's in / out animations
                clearPageAnimation();
            }
        }
        currentWebView = previous;
        tapPending = false;

        // The tab center is active unless the new current view shows about:blank; the context must
        // be an Activity.
        if (currentWebView != null) {
            BrowserUiController controller = BrowserUiController.getInstance((Activity) context);
            controller.setTabCenterActive(
                    !TextUtils.equals(currentWebView.getUrl(), "about:blank"));
        }
    }

    /**
     * Proceed forward in history.
     */
    public boolean goForward() {
        boolean goForward = false;
        if (canGoForward()) {
            cancelRunningAnimations();

            CZWebView next = currentWebView;
            if (canGoForwardIn(next)) {
                PageInfo tag = (PageInfo) next
                        .getTag(R.integer.webview_tag_page_info);
                if (tag != null && tag.hasError) {
                    tag.hasError = false;
                    next.clearView();
                }
                markNightModePending(next, false);
                next.goForward();
            } else {
                navigateToNext();
            }
            goForward = true;
        }
        return goForward;
    }


    /**
     * Mirror of navigateToPrevious. It uses direction 1, right-to-left animations and
     * findNextWebView, and it has no discard mode or tab-center update.
     */
    private void navigateToNext() {
        int nextIndex = getPageIndex(currentWebView) + 1;

        boolean updatePage;

        if (switchToCurrentView()) {
            if (nextIndex == getPageIndex(currentWebView)) {
                postShowPage(getPageUrl(currentWebView), 0);
                return;
            }
        } else {
            stopCurrentLoading();
        }
        PageInfo next = pageHistory.get(nextIndex);
        // check if we can retrieve the original webview
        CZWebView nextView = findNextWebView();
        String url = null;
        if (nextView != null && getPageIndex(nextView) == nextIndex) {
            url = resolvePageUrl(nextView, next);
            postShowPage(url, 1);
            if (!"about:blank".equals(url)
                    && !"about:blank".equals(getPageUrl(currentWebView))) {
                flipper.setInAnimation(context, R.anim.page_in_right_left);
                flipper.setOutAnimation(context, R.anim.page_out_right_left);
            }
            updatePage = false;
        } else {
            nextView = restorePage(nextView, next);
            url = next.url;
            updatePage = true;
        }

        if (!"about:blank".equals(url)) {
            if (updatePage) {
                scheduleFlipperUpdate();
            } else if (nextView != getActiveWebView()) {
                if (next.hasError) {
                    reloadPageInfo(nextView);
                }
                // attach the view and remove the current one.
                ensureAttached(nextView);

                Animation animation = flipper.getOutAnimation();
                if (animation != null) {
                    animation.setAnimationListener(animationEndListener);
                } else {
                    removeStaleViews();
                }

                nextView.onResume();

                // reset the flipper's in / out animations
                clearPageAnimation();
            }
        }
        currentWebView = nextView;
        tapPending = false;
    }

    /**
     * A view sitting on its initial about:blank entry while its page names a real URL has lost
     * that page. It goes forward when it has later entries, or loads the PageInfo otherwise, and
     * the page URL is returned. In every other case the view's own URL is returned, with the page
     * URL as fallback when it is empty.
     */
    private String resolvePageUrl(CZWebView originalView, PageInfo page) {
        // if the webview is at the start of its history but the page info refers to
        // an actual page, restore it.
        WebBackForwardList list = originalView.copyBackForwardList();
        String ret = null;
        if (list != null && list.getCurrentIndex() == 0
                && "about:blank".equals(list.getItemAtIndex(0).getUrl())
                && !"about:blank".equals(page.url)) {
            ret = page.url;
            if (list.getSize() > 1) {
                originalView.goForward();
            } else {
                loadPageInfo(originalView, page);
            }
        } else {
            ret = originalView.getUrl();
            if (TextUtils.isEmpty(ret)) {
                ret = page.url;
            }
        }
        return ret;
    }

    /**
     * When the flipper shows a different view than currentWebView, the old current view is closed
     * without saving and the shown one becomes current, with the bar finished. Returns whether
     * that happened.
     */
    private boolean switchToCurrentView() {
        CZWebView currentWebView = getActiveWebView();
        boolean switchedView = false;

        if (this.currentWebView != currentWebView) {
            closeWebView(this.currentWebView, false);
            this.currentWebView = currentWebView;

            // update the progress bar to make sure it reflects the current state
            animateProgress(1000, false, -1);
            switchedView = true;
        }

        return switchedView;
    }

    /**
     * Restore a page from the page info object. Returns the new WebView.
     */
    private CZWebView restorePage(CZWebView originalView, PageInfo info) {
        if (originalView != null) {
            closeWebView(originalView, true);
        }

        CZWebView view;

        boolean savedStateRestored = info.savedState != null;

        if (savedStateRestored) {
            view = newWebView(context);
        } else {
            view = obtainWebView(context);
        }

        info.hasError = false;

        if (savedStateRestored) {
            view.restoreState(info.savedState);

            info.savedState = null;
        } else {
            info.titleReceived = false;
            info.visited = false;

            loadPageInfo(view, info);
        }

        view.setTag(R.integer.webview_tag_page_info, info);
        addWebView(view);

        return view;
    }

    /**
     * Determines if a WebView can proceed forward in its own history.
     *
     * @param fromWebView The WebView being examined.
     * @return TRUE if it can proceed forward in history.
     */
    private boolean canGoForwardIn(CZWebView fromWebView) {
        boolean forward = false;

        if (fromWebView != null) {
            WebBackForwardList list = fromWebView.copyBackForwardList();

            if (list != null) {
                int index = list.getCurrentIndex();
                forward = index >= 0 && index < list.getSize() - 1;
            }
        }

        return forward;
    }

    /**
     * Return the current History index.
     */
    private int getHistoryIndex(CZWebView webView) {
        WebBackForwardList list = webView.copyBackForwardList();

        return (list != null) ? list.getCurrentIndex() : -1;
    }

    /**
     * Determines if a WebView has back history of its own.
     *
     * @param webView The WebView being examined.
     * @return TRUE if it can go back in history.
     */
    private boolean canGoBackIn(CZWebView webView) {
        boolean back = false;

        if (webView != null) {
            WebBackForwardList list = webView.copyBackForwardList();

            if (list != null) {
                back = list.getCurrentIndex() > 0
                        && !(list.getCurrentIndex() == 1 && "about:blank"
                        .equals(list.getItemAtIndex(0).getUrl()));
            }
        }

        return back;
    }

    /**
     * The listener receives the URL and a direction: 1 from navigateToNext, 2 for a plain backward
     * move, and 0 for all other announcements. Nothing is posted after destroy().
     */
    private void postShowPage(String url, final int direction) {
        pendingShowPage = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.dispatch(65601542, TabController.this, url, direction);
                }
            }
        };

        if (uiHandler != null) {
            uiHandler.post(pendingShowPage);
        }
    }

    /**
     * Posted rather than dispatched at once, so the listener runs after the current change has
     * completed.
     */
    private void notifyTabsChanged() {
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.dispatch(65601543, TabController.this);
                    }
                }
            });
        }
    }

    /**
     * Returns the view holding the next page index. Failing that, at the view cap it returns the
     * other view with the lowest index, for recycling; below the cap it returns null and a new
     * view is built. For example, at 10 views with current page 9 and no page 10, the view of page
     * 0 comes back.
     */
    private CZWebView findNextWebView() {
        int activeIndex = getPageIndex(currentWebView);
        CZWebView lowestWebView = null;
        int lowestIndex = Integer.MAX_VALUE;

        for (CZWebView step : webViews) {
            int stepIndex = getPageIndex(step);

            if (stepIndex == activeIndex + 1) {
                return step;
            } else if (step != currentWebView && stepIndex < lowestIndex) {
                lowestWebView = step;
                lowestIndex = stepIndex;
            }
        }

        return (webViews.size() == maxWebViews) ? lowestWebView : null;
    }

    /**
     * Mirror of findNextWebView: it looks for index - 1, and at the cap it offers the other view
     * with the highest index.
     */
    private CZWebView findPreviousWebView() {
        int activeIndex = getPageIndex(currentWebView);
        CZWebView highestWebView = null;
        int highestIndex = Integer.MIN_VALUE;

        for (CZWebView step : webViews) {
            int stepIndex = getPageIndex(step);

            if (stepIndex == activeIndex - 1) {
                return step;
            } else if (step != currentWebView && stepIndex > highestIndex) {
                highestWebView = step;
                highestIndex = stepIndex;
            }
        }

        return (webViews.size() == maxWebViews) ? highestWebView : null;
    }

    /**
     * Only a visited, titled page shown in the flipper, reached by a user tap and not on the
     * whitelist, qualifies. If the view still has forward entries of its own, the tab's later
     * pages are dropped and the link loads in the same view. Otherwise the caller opens the link
     * as a new tab page.
     */
    private boolean shouldOpenInNewPage(CZWebView webView, String url) {
        boolean newPage = false;

        if (isPageVisited(webView)
                && hasPageTitle(webView)) {
            if (webView == getActiveWebView() && tapPending
                    && !isWhitelistedUrl(url)) {
                tapPending = false;

                if (canGoForwardIn(webView)) {
                    trimForwardHistory(webView);
                    currentWebView = webView;
                } else {
                    newPage = true;
                }
            }
        }

        return newPage;
    }

    /**
     * about:blank and a fixed set of URL prefixes always navigate in place; shouldOpenInNewPage
     * never gives them a new page.
     */
    private boolean isWhitelistedUrl(String url) {
        return "about:blank".equals(url)
                || url.startsWith("http://m.weibo.cn/")
                || url.startsWith("https://mobile.28365365.com")
                || url.startsWith("http://html5.mail.10086.cn")
                || url.startsWith("com.qihoo360.mobilesafe://")
                || url.startsWith("http://m.ctrip.com/");
    }

    /**
     * Closes the page that matches the url.
     */
    private void closePageByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        CZWebView pageWebView = null;
        int pageIndex = -1;

        for (int index = webViews.size() - 1; index >= 0; --index) {
            CZWebView webView = webViews.get(index);

            PageInfo pageInfo = (PageInfo) webView.getTag(
                    R.integer.webview_tag_page_info);

            if (pageInfo != null) {
                if (urlMatches(url, pageInfo.url)
                        || urlMatches(url, pageInfo.currentUrl) && !pageInfo.visited) {
                    pageWebView = webView;
                    pageIndex = pageInfo.index;

                    break;
                }
            }
        }

        if (pageWebView != null && pageIndex >= 0) {
            removeHistoryEntry(pageIndex);

            if (pageWebView == currentWebView) {
                animateProgress(1000, false, -1);

                if (switchToCurrentView()) {
                    postShowPage(getPageUrl(currentWebView), 0);
                } else {
                    if (getPageIndex(currentWebView) > 0) {
                        navigateToPrevious(true);
                    } else {
                        currentWebView = null;
                    }
                }

            } else {
                notifyTabsChanged();
            }

            closeWebView(pageWebView, false);
        }
    }

    private boolean urlMatches(String url, String originalUrl) {
        boolean isEqual = false;

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(originalUrl)) {
            isEqual = url.equals(originalUrl);

            if (!isEqual) {
                String name = url.substring(url.lastIndexOf('/') + 1);

                isEqual = !name.isEmpty() && (originalUrl.contains(name)
                        || originalUrl.contains(URLDecoder.decode(name)));
            }
        }

        return isEqual;
    }

    /**
     * Remove a page entry from the history stack and shift the indices of
     * the following entries.
     */
    private void removeHistoryEntry(int index) {
        int size = pageHistory.size();
        PageInfo pageInfo = null;

        if (index < size) {
            for (int step = index + 1; step < size; step++) {
                pageInfo = pageHistory.get(step);
                pageInfo.index = pageInfo.index - 1;
            }

            // remove the page from the history list
            pageHistory.remove(index);
        }
    }

    /**
     * Remove a WebView from the tab and destroy it.
     */
    private void closeWebView(CZWebView view, boolean savePageState) {
        if (getPageIndex(view) >= 0) {
            // remove the view from the list
            flipper.removeView(view);
            webViews.remove(view);

            destroyWebView(view, savePageState);
        }
    }

    /**
     * Each call restarts the DELAYED_VIEW_ATTACH delay, so several loads in quick succession
     * attach only once.
     */
    private void scheduleFlipperUpdate() {
        // removing any previous requests
        if (uiHandler != null) {
            uiHandler.removeMessages(MSG_REFRESH_FLIPPER);

            Message msg = Message.obtain(uiHandler, MSG_REFRESH_FLIPPER);
            uiHandler.sendMessageDelayed(msg, DELAYED_VIEW_ATTACH);
        }
    }

    /**
     * Attaches and shows the current WebView in the flipper.
     */
    private void refreshFlipper() {
        try {
            // remove the expected post, since a refresh is being made manually
            if (uiHandler != null) {
                uiHandler.removeMessages(MSG_REFRESH_FLIPPER);
            }

            // update flipper only if the webview has changed
            if (currentWebView != flipper.getCurrentView() || !flipperAttached) {
                flipperAttached = true;

                ensureAttached(currentWebView);

                removeStaleViews();

                notifyPageChanged();
                tapPending = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * A view owned by another parent is left untouched. A view already in the flipper is just
     * displayed; otherwise it is appended and displayed at index childCount, its new position.
     */
    private void ensureAttached(CZWebView view) {
        ViewGroup parent = (ViewGroup) view.getParent();

        if (parent == null || parent == flipper) {
            TabPageFlipper flipper = this.flipper;
            int childCount = flipper.getChildCount();

            for (int cursor = 0; cursor < childCount; cursor++) {
                View child = flipper.getChildAt(cursor);

                if (child == view) {
                    flipper.setDisplayedChild(cursor);

                    return;
                }
            }

            flipper.addView(view);
            flipper.setDisplayedChild(childCount);
        }
    }

    /**
     * Every child except the displayed one is removed from the flipper. Views still listed in
     * webViews survive detached, while views no longer managed are closed and destroyed.
     */
    private void removeStaleViews() {
        TabPageFlipper flipper = this.flipper;
        int childCount = flipper.getChildCount();

        if (childCount <= 1) {
            return;
        }

        View currentView = flipper.getCurrentView();
        ArrayList<View> staleViews = new ArrayList<View>(childCount - 1);
        View child = null;

        for (int cursor = 0; cursor < childCount; cursor++) {
            child = flipper.getChildAt(cursor);

            if (child != currentView) {
                staleViews.add(child);
            }
        }

        for (View view : staleViews) {
            CZWebView storedWebView = getWebViewOf(view);

            if (view != null && !webViews.contains(storedWebView)) {
                // destroy webviews that are no longer managed
                closeWebView(storedWebView, false);
            } else {
                flipper.removeView(view);
            }
        }
    }

    /**
     * Send a page changed message to the listener.
     */
    private void notifyPageChanged() {
        Runnable cmd = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    String url = getPageUrl(currentWebView);
                    listener.dispatch(65601541, TabController.this, url);
                }
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            cmd.run();
        } else {
            if (uiHandler != null) {
                uiHandler.post(cmd);
            }
        }
    }

    /**
     * Reset the flipper's in / out animations.
     */
    private void clearPageAnimation() {
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
    }

    /**
     * If there are animations running on the TabPageFlipper, cancel them and ensure that
     * all views associated to non current tabs are removed.
     */
    private void cancelRunningAnimations() {
        boolean cleanupViews = false;
        TabPageFlipper flipper = this.flipper;
        int childCount = flipper.getChildCount();

        for (int cursor = 0; cursor < childCount; cursor++) {
            View lastView = flipper.getChildAt(cursor);

            if (lastView.getAnimation() != null) {
                // remove the listener before cancelling the animation
                lastView.getAnimation().setAnimationListener(null);
                lastView.clearAnimation();
                cleanupViews = true;
            }
        }

        // finally remove any stale views from the flipper, if the flag was switched
        if (cleanupViews) {
            removeStaleViews();
        }
    }

    /**
     * Removes the stale views once the page animation has ended.
     */
    private Animation.AnimationListener animationEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (uiHandler != null) {
                uiHandler.removeMessages(MSG_REMOVE_STALE_VIEW);
                uiHandler.sendEmptyMessage(MSG_REMOVE_STALE_VIEW);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Release all the references held by a webview and destroy it.
     *
     * @param webView
     */
    private void destroyWebView(CZWebView webView, boolean savePageState) {
        // ensure that the error page is removed, and save view state if applicable
        hideErrorPage(webView);

        if (savePageState) {
            saveViewState(webView);
        }

        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        WebViewSettingsManager.getInstance(context).unregisterSettings(webView.getSettings());
        // make it unable to create a context menu
        webView.setOnCreateContextMenuListener(null);
        webView.setTag(R.integer.webview_tag_page_info, null);
        webView.setTag(R.integer.webview_tag_iwebview_ref, null);
        webView.setTag(R.integer.webview_tag_download_url, null);
        webView.setTag(R.integer.webview_tag_download_data_js, null);
        webView.setTag(R.integer.webview_tag_download_safe_veryfy_js, null);
        // finally destroy the web view.
        webView.destroy();
    }

    /**
     * Record a page visit in the tab history.
     *
     * @param view The WebView to which the page was assigned.
     * @param url The URL
     * @return true if the page had not been registered yet
     */
    private boolean registerPage(CZWebView view, String url) {
        PageInfo pageInfo = (PageInfo) view
                .getTag(R.integer.webview_tag_page_info);

        // only process the visit if the page hasn't been registered yet
        if (pageInfo == null && view != prefetchedWebView) {
            if (!pendingWindow || listener == null
                    || !(Boolean) listener.dispatch(65667082, TabController.this, url)) {
                // unregistered, so clear the history tabs and register the new one.
                if (pageHistory.size() != 0 || view != currentWebView) {
                    closeOtherWebViews(view);
                }

                PageInfo current = new PageInfo(0, url);
                pageHistory.add(current);
                view.setTag(R.integer.webview_tag_page_info, current);
                refreshFlipper();
            }

            return true;
        }

        return false;
    }

    /*
     * Closes all the webviews but the given one.
     */
    private void closeOtherWebViews(CZWebView keep) {
        pageHistory.clear();

        if (keep != getActiveWebView()) {
            currentWebView = keep;
            refreshFlipper();
        }

        ArrayList<CZWebView> closeList = new ArrayList<CZWebView>(webViews.size() - 1);

        for (CZWebView closeElement : webViews) {
            if (closeElement != keep) {
                closeList.add(closeElement);
            }
        }

        for (CZWebView closeElement : closeList) {
            closeWebView(closeElement, false);
        }
    }

    /**
     * Needs a tagged current view. Every view is destroyed with its state saved into its PageInfo,
     * and only the current page is rebuilt now. The other pages keep their Bundles in pageHistory
     * until restorePage rebuilds them on navigation.
     */
    public void rebuildWebViews() {
        if (currentWebView != null) {
            PageInfo pageInfo = (PageInfo) currentWebView.getTag(
                    R.integer.webview_tag_page_info);

            for (CZWebView webView : webViews) {
                destroyWebView(webView, true);
            }

            flipper.removeAllViews();
            webViews.clear();

            currentWebView = restorePage(null, pageInfo);
        }
    }

    /**
     * Returns the flag indicating that the tab is in desktop mode.
     */
    public boolean getDesktopMode() {
        return desktopMode;
    }

    /**
     * Views created afterwards pick up the new mode in configureWebView; existing views keep their
     * current settings.
     */
    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    /**
     * Destroy all webviews and clear the page history.
     */
    private void clearAllWebViews() {
        for (CZWebView webView : webViews) {
            destroyWebView(webView, false);
        }

        flipper.removeAllViews();

        webViews.clear();
        pageHistory.clear();
        flipperAttached = false;
    }

    /**
     * Get a snapshot of the tab state
     *
     * @return
     */
    public ClosedTab snapshotState() {
        if (savedState != null) {
            return savedState;
        }

        if (currentWebView == null) {
            return null;
        }

        PageInfo currentPageInfo = (PageInfo) currentWebView.getTag(R.integer.webview_tag_page_info);

        if (currentPageInfo == null) {
            return null;
        }

        View contentView = currentWebView;

        if (contentView == null
                || contentView.getTag(R.integer.webview_tag_page_info) == null) {
            return null;
        }

        PageInfo currentTabPageInfo = (PageInfo) (contentView)
                .getTag(R.integer.webview_tag_page_info);
        ArrayList<PageInfo> historyInfo = new ArrayList<PageInfo>(pageHistory);

        int size = historyInfo.size();

        if (size <= 0) {
            return null;
        }

        ClosedTab tab = new ClosedTab();

        tab.currentIndex = currentTabPageInfo.index;

        String title;
        if (currentPageInfo.title == null) {
            String defaultTitle = currentWebView.getDefaultTitle();
            title = !TextUtils.isEmpty(defaultTitle) ? defaultTitle : currentPageInfo.url;
        } else {
            title = currentPageInfo.title;
        }
        tab.title = title;
        tab.locked = locked;
        tab.secure = secure;
        tab.pageCount = size;
        ArrayList<String> urls = new ArrayList<String>(size);

        for (int i = 0; i < size; i++) {
            PageInfo tempPageInfo = historyInfo.get(i);

            urls.add((tempPageInfo.currentUrl != null && tempPageInfo.currentUrl
                    .length() != 0) ? tempPageInfo.currentUrl : tempPageInfo.url);
        }

        tab.urls = urls;
        return tab;
    }

    /**
     * Restore the state from the passed in state.
     *
     * @param state       Optional state to replay
     * @param needLoading load url in replay or not
     */
    public boolean restoreState(ClosedTab state, boolean needLoading) {
        if (state != null && state.pageCount > 0 && state.urls != null
                && state.urls.size() == state.pageCount) {
            if (needLoading) {
                return restoreSnapshot(state);
            } else {
                savedState = state;
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuild the page history from a snapshot and load its current page.
     *
     * @return Always true.
     */
    public boolean restoreSnapshot(ClosedTab state) {
        clearAllWebViews();
        locked = state.locked;
        secure = state.secure;
        ArrayList<String> urlList = state.urls;
        int size = state.pageCount;
        int currentIndex = Math.min(Math.max(state.currentIndex, 0), size - 1);
        PageInfo tempPageInfo;
        for (int i = 0; i < size; i++) {
            tempPageInfo = new PageInfo(i, urlList.get(i));
            pageHistory.add(tempPageInfo);
        }
        PageInfo currentPageInfo = pageHistory.get(currentIndex);
        CZWebView currentWebView = obtainWebView(context);
        currentPageInfo.scale = PreferenceHelper
                .getScalePercent(context, currentPageInfo.url);
        currentWebView.setInitialScale(currentPageInfo.scale);
        currentWebView.setDefaultTitle(state.title);
        currentWebView.setTag(R.integer.webview_tag_page_info, currentPageInfo);
        addWebView(currentWebView);
        this.currentWebView = currentWebView;
        scheduleFlipperUpdate();
        return true;
    }

    /**
     * A page whose URL matches is closed first. If no current view is left, a pending window is
     * handed to the listener, which must be non-null there; otherwise about:blank is loaded and
     * announced.
     */
    public void handleNewUrl(String key, String url, String originalTitle) {
        closePageByUrl(url);
        if (currentWebView == null) {
            if (pendingWindow && uiHandler != null) {
                listener.dispatch(65667083, TabController.this);
            } else {
                this.loadUrlInView("about:blank", null, TAB_LOAD_NORMAL);
                postShowPage(getPageUrl(currentWebView), 0);
            }
        }
    }

    // Display the error page on top of the given view
    private void showErrorPage(CZWebView view) {
        if (view.findViewById(R.id.tab_page_error_page) == null) {
            View errorPage = LayoutInflater.from(context).inflate(R.layout.error_page, null, false);

            errorPage.setId(R.id.tab_page_error_page);

            errorPage.findViewById(R.id.refresh_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            reload();
                        }
                    }
            );

            errorPage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            view.addView(errorPage);
        }
    }

    // Removes the error page from the given view, if one is displayed.
    private void hideErrorPage(CZWebView view) {
        if (hasErrorPage(view)) {
            View v = view.findViewById(R.id.tab_page_error_page);

            if (v != null) {
                view.removeView(v);
            }
        }
    }

    // Determines whether the view is displaying an error page.
    private boolean hasErrorPage(CZWebView view) {
        return view != null && view.findViewById(R.id.tab_page_error_page) != null;
    }

    /**
     * Reads the self-reference set in newWebView; destroyWebView clears it, so a destroyed view
     * yields null.
     */
    private CZWebView getWebViewOf(View container) {
        return (CZWebView) container.getTag(R.integer.webview_tag_iwebview_ref);
    }

    /**
     * An about:blank current page is used as it is. Otherwise the flipper's displayed child wins,
     * which differs from currentWebView while a delayed refresh is pending. Null when nothing is
     * displayed or after destroy().
     */
    private CZWebView getActiveWebView() {
        return "about:blank".equals(getPageUrl(currentWebView)) ? currentWebView : (flipper == null || flipper.getCurrentView() == null ? null :
                (CZWebView) flipper.getCurrentView().getTag(R.integer.webview_tag_iwebview_ref));
    }

    /**
     * The horizontal move must exceed swipeThreshold, and the vertical move must stay under two
     * thirds of it. Velocity and movement must agree in sign. For example, with a threshold of
     * 160, dx = -200 and dy = 100 gives right-to-left, while dy = 150 gives nothing.
     */
    public static int detectSwipeDirection(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int direction = ACTION_NONE;
        final float deltaX = e2.getX() - e1.getX();
        final float absDeltaX = Math.abs(deltaX);
        final float deltaY = Math.abs(e2.getY() - e1.getY());

        // the swipe must be long and mostly horizontal
        if (absDeltaX > swipeThreshold
                && deltaY < absDeltaX * 2f / 3f) {
            if (velocityX > 0f && deltaX > 0f) {
                direction = ACTION_LEFT_TO_RIGHT;
            } else if (velocityX < 0f && deltaX < 0f) {
                direction = ACTION_RIGHT_TO_LEFT;
            }
        }

        return direction;
    }

    /**
     * When the WebView went back to its initial about:blank entry, navigate to the
     * previous page of the tab instead, inserting an about:blank page at the start of the
     * history if the view holds the first page.
     *
     * @param currentView
     * @param url
     * @return true if the navigation was handled
     */
    private boolean handleBlankNavigation(CZWebView currentView, String url) {
        if (!"about:blank".equals(url)) {
            return false;
        }

        WebBackForwardList list = currentView.copyBackForwardList();

        if (list.getSize() <= 1 || list.getCurrentIndex() != 0
                || !("about:blank".equals(list.getItemAtIndex(0).getUrl()))) {
            return false;
        }

        if (getPageIndex(currentView) <= 0) {
            for (PageInfo pageInfo : pageHistory) {
                pageInfo.index += 1;
            }

            PageInfo pageInfo = new PageInfo(0, "about:blank");

            pageHistory.add(0, pageInfo);
        }

        navigateToPrevious(false);

        return true;
    }

    /**
     * Returns the latest touch point from the inner {@link TabPageFlipper} instance,
     * or null.
     */
    public Point getTouchPoint() {
        return flipper == null ? null : flipper.getTouchPoint();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
        CZWebView webView = (CZWebView) view;
        WebView.HitTestResult result = webView.getHitTestResult();

        if (result != null
                && result.getType() != WebView.HitTestResult.EDIT_TEXT_TYPE
                && listener != null) {
            listener.dispatch(65601552, TabController.this, result);
        }
    }

    @Override
    public String toString() {
        return "Tab = url: " + getCurrentUrl() + " title: " + getTitle();
    }
}
