/*
 * Page WebView that adds four behaviours on top of the platform view. In full screen mode,
 * vertical drags move the toolbar, home and tab center views together by changing their bottom
 * margins, and a release snaps them fully shown or fully hidden; bindToolbar must run first,
 * because these paths use the views it collects. While the view is not ready, the first requested
 * url load is held and then replayed by setReadyToLoadUrls(true). Text selection action modes are
 * wrapped so the JavaScript bridge can add a menu entry that reads the selection through injected
 * script, and getTitle, pageUp and pageDown add a fallback title and scroll helper calls.
 */
package com.melsavio.browser_lite.webview;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.view.ToolBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 呈现页面的WebView
 */
public class CZWebView extends WebView implements View.OnKeyListener {
    private static final String TAG = WebView.class.getSimpleName();
    /**
     * Layout params of the tool_bar view. Its bottom margin is the reference for drag limits and
     * snapping, and the other toolbar views are set to the same value.
     */
    private RelativeLayout.LayoutParams toolBarParams;
    private List<View> toolbarViews;
    private ToolBar toolBar;
    /**
     * Raw y from which the current drag is measured. It moves to the latest y when the margin is
     * pinned at a limit.
     */
    private int touchStartY;
    private int lastTouchY;
    /**
     * Bottom margin at touch down; the drag distance is added to it.
     */
    private int startBottomMargin;
    private boolean draggingDown;
    /**
     * A bottom margin of 0 is fully shown, and -toolbarHeight is fully hidden.
     */
    private int toolbarHeight;
    /**
     * True while a snap animation runs. Touch events are then consumed without reaching the page.
     */
    private boolean animating;
    /**
     * At most one load is held, and the first request made while not ready wins.
     */
    private PendingLoad pendingLoad;
    private ActionMode actionMode;
    private JsBridge jsBridge;

    /**
     * The defaults describe a page with no scrolling in either direction, so it counts as being at
     * every edge.
     */
    public static class PageScrollInfo {
        public boolean hasHorizontalScroll = false;
        public boolean atLeft = true;
        public boolean atRight = true;
        public boolean hasVerticalScroll = false;
        public boolean atTop = true;
        public boolean atBottom = true;
    }

    public CZWebView(Context context) {
        this(context, null);
    }

    private Context mContext;
    boolean destroyed = false;
    /**
     * Starts true, so loads pass straight through until setReadyToLoadUrls(false) is called.
     */
    private Boolean readyToLoadUrls = true;
    private PageScrollHelper pageScrollHelper = null;
    private String defaultTitle = "";
    /**
     * Set on a touch release while an action mode is open. The next touch event then finishes the
     * mode.
     */
    private boolean actionModeTouched = false;

    /**
     * Collects the toolbar, home and tab center children so they move together in full screen
     * mode. root must contain a child with id tool_bar, because its layout params are the
     * reference for every drag. Each call replaces the list.
     */
    public void bindToolbar(int height, ViewGroup root) {
        if (root != null) {
            toolbarViews = new ArrayList<>();
            this.toolbarHeight = height;
            int count = root.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = root.getChildAt(i);
                int id = view.getId();
                if (id == R.id.tool_bar || id == R.id.toolbar_home || id == R.id.tab_center_layout) {
                    toolbarViews.add(view);
                }
                if (id == R.id.tool_bar) {
                    toolBar = (ToolBar) view;
                }
            }
            // The key listener lets the back key restore the toolbar views.
            setOnKeyListener(this);
            toolBarParams = (RelativeLayout.LayoutParams) toolBar.getLayoutParams();
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // A back key press shows every toolbar view again. Returning false lets the key continue
        // to normal handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                resetToolbarMargins();
            }
        }
        return false;
    }

    private void resetToolbarMargins() {
        for (View v : toolbarViews) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            params.bottomMargin = 0;
            v.requestLayout();
        }
        updateToolbarVisibility();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // The event after a marked release only closes the action mode. It returns false and is
        // not passed to the page.
        if (actionModeTouched && actionMode != null) {
            finishActionMode();
            actionModeTouched = false;
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP && actionMode != null) {
                actionModeTouched = true;
            }

            // The full screen preference is read on every event. When it is off, touches go
            // straight to the page.
            if (!PrefsUtil.getBooleanOrDefault(getContext(), "full_screen_mode", false)) {
                ret = super.onTouchEvent(event);
            } else {
                // The context must be an Activity. While a snackbar is showing, the toolbar is not
                // dragged.
                BrowserUiController controller = BrowserUiController.getInstance((Activity) getContext());
                if (controller != null && controller.isSnackbarShowing()) {
                    ret = super.onTouchEvent(event);
                } else {
                    if (animating) {
                        return true;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touchStartY = (int) event.getRawY();
                            startBottomMargin = toolBarParams.bottomMargin;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            lastTouchY = (int) event.getRawY();
                            // A finger moving up gives a negative delta, which lowers the bottom
                            // margin and pushes the toolbars off screen. Example with
                            // toolbarHeight 150: starting at margin 0, an upward move of 60 px
                            // sets the margin to -60.
                            int deltaY = lastTouchY - touchStartY;
                            // A zero delta keeps the previous direction.
                            if (lastTouchY - touchStartY > 0) {
                                draggingDown = true;
                            } else if ((touchStartY - lastTouchY) > 0) {
                                draggingDown = false;
                            }
                            if (!draggingDown) {
                                // While the margin is above the hidden position, it follows the
                                // finger and can pass -toolbarHeight by one move. Once there, it
                                // is pinned, and the start y moves so that later deltas count from
                                // this point.
                                if (toolBarParams.bottomMargin > -toolbarHeight) {
                                    for (View v : toolbarViews) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                        params.bottomMargin = startBottomMargin + deltaY;
                                        v.requestLayout();
                                    }
                                } else {
                                    for (View v : toolbarViews) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                        params.bottomMargin = -toolbarHeight;
                                        v.requestLayout();
                                    }
                                    touchStartY = lastTouchY;
                                }
                            } else {
                                // When showing, the sum is clamped at 0, so the views never rise
                                // above their resting place.
                                if (toolBarParams.bottomMargin < 0) {
                                    for (View v : toolbarViews) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                        if (startBottomMargin + deltaY > 0) {
                                            params.bottomMargin = 0;
                                        } else {
                                            params.bottomMargin = startBottomMargin + deltaY;
                                        }
                                        v.requestLayout();
                                    }
                                } else {
                                    for (View v : toolbarViews) {
                                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                                        params.bottomMargin = 0;
                                        v.requestLayout();
                                    }
                                    touchStartY = lastTouchY;
                                }
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            // On release, the shown state is updated first. A margin between the
                            // two ends snaps by half the height: with toolbarHeight 150 the
                            // threshold is -75, so -80 animates to -150 and -70 animates back to
                            // 0.
                            updateToolbarVisibility();
                            if (toolBarParams.bottomMargin == 0
                                    || toolBarParams.bottomMargin == -toolbarHeight) {
                                //do nothing
                            } else if (toolBarParams.bottomMargin < -toolbarHeight / 2) {
                                //hide
                                animateToolbar(toolBarParams.bottomMargin, -toolbarHeight);
                            } else {
                                //show
                                animateToolbar(toolBarParams.bottomMargin, 0);
                            }
                            break;
                    }
                    // Drag events still reach the page, so it scrolls as the toolbar moves.
                    ret = super.onTouchEvent(event);
                }
            }
        }
        return ret;
    }

    /**
     * The toolbar's shown state changes only at the two exact ends. Margins in between leave it as
     * it was.
     */
    private void updateToolbarVisibility() {
        if (toolBar != null) {
            if (toolBarParams.bottomMargin == 0) {
                toolBar.setShow(true);
            }
            if (toolBarParams.bottomMargin == -toolbarHeight) {
                toolBar.setShow(false);
            }
        }
    }

    /**
     * Animates the bottom margin of every toolbar view over 200 ms with deceleration. The
     * animating flag blocks touches until the end, where the shown state is updated.
     */
    private void animateToolbar(float start, float end) {
        ValueAnimator va = ValueAnimator.ofFloat(start, end);
        va.setDuration(200);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                for (View v : toolbarViews) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    params.bottomMargin = (int) ((float) animation.getAnimatedValue());
                    v.requestLayout();
                }
            }
        });
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                updateToolbarVisibility();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        va.start();
    }

    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    /**
     * Compares each extent with its range, where equal means no scroll in that direction. For
     * styles other than overlay, the scrollbar thickness of the other axis is subtracted from the
     * end. Example with 0 thickness: range 2000, extent 800 and offset 1200 give an end of 2000,
     * so atRight is true.
     */
    public PageScrollInfo getScrollInfo() {
        PageScrollInfo info = new PageScrollInfo();
        int scrollBarStyle = getScrollBarStyle();
        int hBarThickness;
        int vBarThickness = 0;
        if (scrollBarStyle == View.SCROLLBARS_INSIDE_OVERLAY
                || scrollBarStyle == View.SCROLLBARS_OUTSIDE_OVERLAY) {
            hBarThickness = 0;
        } else {
            vBarThickness = getVerticalScrollbarWidth();
            hBarThickness = getHorizontalScrollbarHeight();
        }

        int extentLen = computeHorizontalScrollExtent();
        int extentHei = computeVerticalScrollExtent();
        int rangeLen = computeHorizontalScrollRange();
        int rangeHei = computeVerticalScrollRange();

        int startLen;
        int endLen;
        if (extentLen != rangeLen) {
            info.hasHorizontalScroll = true;
            startLen = computeHorizontalScrollOffset();
            endLen = startLen + extentLen - vBarThickness;
            info.atLeft = startLen <= 0;
            info.atRight = endLen >= rangeLen;
        } else {
            info.hasHorizontalScroll = false;
            info.atLeft = true;
            info.atRight = true;
        }

        int startHei;
        int endHei;
        if (extentHei != rangeHei) {
            info.hasVerticalScroll = true;
            startHei = computeVerticalScrollOffset();
            endHei = startHei + extentHei - hBarThickness;
            info.atTop = startHei <= 0;
            info.atBottom = endHei >= rangeHei;
        } else {
            info.hasVerticalScroll = false;
            info.atTop = true;
            info.atBottom = true;
        }

        return info;
    }

    public void setNightMode(boolean enabled) {

    }

    @Override
    public void loadUrl(String url) {
        if (shouldLoadNow(url, null)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> extraHeaders) {
        if (shouldLoadNow(url, extraHeaders)) {
            super.loadUrl(url, extraHeaders);
        }
    }

    /**
     * When not ready, only the first url and its headers are kept, and every call returns false.
     * Later loads are therefore dropped until the held one is replayed.
     */
    private boolean shouldLoadNow(String url, Map<String, String> extraHeaders) {
        boolean ret;
        synchronized (readyToLoadUrls) {
            if (readyToLoadUrls) {
                ret = true;
            } else {
                if (pendingLoad == null) {
                    pendingLoad = new PendingLoad(url, extraHeaders);
                }
                ret = false;
            }
        }
        return ret;
    }

    void setReadyToLoadUrls(boolean readyToLoadUrls) {
        synchronized (this.readyToLoadUrls) {
            this.readyToLoadUrls = readyToLoadUrls;
            // The held load goes straight to the platform loadUrl, bypassing the gate, and is then
            // cleared so it runs only once.
            if (readyToLoadUrls && pendingLoad != null) {
                if (pendingLoad.headers != null) {
                    super.loadUrl(pendingLoad.url, pendingLoad.headers);
                } else {
                    super.loadUrl(pendingLoad.url);
                }
                pendingLoad = null;
            }
        }
    }

    public CZWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Focus changes and every touch call AppUtils.switchSoftInput. The touch listener returns
        // false, so onTouchEvent still receives the event.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                AppUtils.switchSoftInput(mContext, CZWebView.this);
            }
        });
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isFocused()) {
                    AppUtils.switchSoftInput(mContext, CZWebView.this);
                    return false;
                }
                AppUtils.switchSoftInput(mContext, CZWebView.this);
                return false;
            }
        });
    }

    /**
     * A null headers map makes the replay use the one-argument loadUrl.
     */
    private static class PendingLoad {
        final String url;
        final Map<String, String> headers;

        public PendingLoad(String url, Map<String, String> headers) {
            this.url = url;
            this.headers = headers;
        }
    }


    void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();

        // A null or empty page title falls back to defaultTitle, which is empty until
        // setDefaultTitle is called.
        if (TextUtils.isEmpty(title)) {
            title = defaultTitle;
        }
        return title;
    }

    @Override
    public boolean pageUp(boolean top) {
        // Only a one-page scroll is wrapped by the helper calls; a jump to the top skips them.
        if (!top) {
            getPageScrollHelper().beforePageScroll(this);
        }
        boolean handled = super.pageUp(top);
        if (!top) {
            getPageScrollHelper().afterPageScroll(this);
        }
        return handled;
    }

    @Override
    public boolean pageDown(boolean bottom) {
        // As in pageUp, a jump to the bottom skips the helper.
        if (!bottom) {
            getPageScrollHelper().beforePageScroll(this);
        }
        boolean handled = super.pageDown(bottom);
        if (!bottom) {
            getPageScrollHelper().afterPageScroll(this);
        }
        return handled;
    }

    private PageScrollHelper getPageScrollHelper() {
        // The helper is created on first use and reused afterwards.
        if (pageScrollHelper == null) {
            pageScrollHelper = new PageScrollHelper();
        }
        return pageScrollHelper;
    }

    /**
     * Both overloads pass the platform's mode through wrapActionMode.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        return wrapActionMode(super.startActionMode(callback));
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        return wrapActionMode(super.startActionMode(callback, type));
    }

    public void setMelsaVioJsToAndroid(JsBridge jsBridge) {
        this.jsBridge = jsBridge;
    }

    /**
     * Stores the mode. When a bridge is set, it also registers a listener. Each report of a
     * selection adds a menu item titled fast_page1_title, and every item with that title gets a
     * click action that sends the selection with that title to the page and closes the mode.
     */
    private ActionMode wrapActionMode(ActionMode mode) {
        if (mode != null) {
            final Menu menu = mode.getMenu();
            actionMode = mode;
            if (jsBridge != null) {
                jsBridge.setMenuListener(new JsBridge.OnMenuStateListener() {
                    @Override
                    public void onMenuState(boolean isSelected) {
                        if (isSelected) {
                            menu.add(mContext.getString(R.string.fast_page1_title));
                            for (int i = 0; i < menu.size(); i++) {
                                MenuItem item = menu.getItem(i);
                                String title = item.getTitle().toString();
                                if (mContext.getString(R.string.fast_page1_title).equals(title)) {
                                    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem item) {
                                            requestSelectedText((String) item.getTitle());
                                            finishActionMode();
                                            return true;
                                        }
                                    });
                                }
                            }
                        }
                    }
                });
            }
            // A first request goes out at once with an empty title, so the page receives the
            // current selection as soon as the mode starts.
            requestSelectedText("");
        }
        try {
            // The calling thread pauses 25 ms before the mode is returned.
            Thread.sleep(25);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // This is assigned again even when mode is null, which drops any earlier mode reference.
        actionMode = mode;
        return mode;
    }

    private void requestSelectedText(String title) {
        // Reads the page selection through whichever selection API exists, and passes it with
        // title to melsavio.pageCallBackMenu in the page.
        String jsInjectSelect = "javascript:(function getSelectedText() {" +
                "var txt; " +
                "var title = \"" + title + "\";" +
                "if (window.getSelection) {" +
                " txt = window.getSelection().toString();" +
                "} else if (window.document.getSelection) {" +
                "txt = window.document.getSelection().toString();" +
                "} else if (window.document.selection) {" +
                "txt = window.document.selection.createRange().text;" +
                "}" +
                "melsavio.pageCallBackMenu(txt,title);" +
                "})()";

        // Before API 19, the script runs as a javascript: url through the overridden loadUrl, so
        // it passes the same ready gate as page loads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(jsInjectSelect, null);
        } else {
            loadUrl(jsInjectSelect);
        }
    }

    private void finishActionMode() {
        // Finishing also clears the touch mark, so the next touch starts fresh.
        if (actionMode != null) {
            actionMode.finish();
            actionModeTouched = false;
            actionMode = null;
        }
    }
}
