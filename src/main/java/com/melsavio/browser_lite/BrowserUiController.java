package com.melsavio.browser_lite;

import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.manager.AccountManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser_lite.bookmark.BookmarkDialogs;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.BookmarkObserver;
import com.melsavio.browser_lite.bookmark.BookmarkSyncManager;
import com.melsavio.browser_lite.bookmark.BookmarksActivity;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.tabcenter.TabCenterController;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ReflectiveDialogHelper;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.browser_lite.view.BallView;
import com.melsavio.browser_lite.view.ContentContainer;
import com.melsavio.browser_lite.view.FastSearchDialog;
import com.melsavio.browser_lite.view.FindBar;
import com.melsavio.browser_lite.view.HomeView;
import com.melsavio.browser_lite.view.InfoBarBuilder;
import com.melsavio.browser_lite.view.ToolBar;
import com.melsavio.browser_lite.view.UrlBar;
import com.melsavio.browser_lite.view.VideoGesture.BrightnessController;
import com.melsavio.browser_lite.view.VideoGesture.ShowChangeLayout;
import com.melsavio.browser_lite.view.VideoGesture.VideoGestureRelativeLayout;
import com.melsavio.browser_lite.view.urlbar.UrlProgressView;
import com.melsavio.browser_lite.webview.TabController;

/**
 * Controls the browser UI: the bars, the home and web pages, the tab center,
 * snackbars, info bars and full screen video.
 */
public class BrowserUiController implements View.OnClickListener, View.OnLongClickListener, VideoGestureRelativeLayout.GestureListener {

    private static final String TAG = BrowserUiController.class.getSimpleName();

    /**
     * The root view holding the bars and the content container.
     */
    private ViewGroup contentRoot = null;

    private UrlBar urlBar = null;

    /**
     * A container holding the home page and the web pages.
     */
    private ContentContainer contentContainer = null;

    private ToolBar toolBar = null;

    private HomeView homeView = null;

    /**
     * Tab center controller. Available as overlay.
     */
    private TabCenterController pageSwitcher = null;

    private FindBar findBar = null;

    /**
     * Full screen container, added to the window's decor view. It holds the custom view
     * and its controls while a video is shown in full screen.
     */
    private FrameLayout fullScreenContainer = null;

    /**
     * The default layout params for the full screen container.
     */
    private static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The custom view shown in full screen, e.g. a video.
     */
    private View customView;

    /**
     * A callback to invoke to notify the WebView to dismiss the view.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;

    private Activity activity;

    private static BrowserUiController sInstance = null;

    private static Object sLock = new Object();

    private boolean mOverlayActive;

    private TextView tabCountText = null;

    private BallView ballView = null;

    private boolean tabLongPressed = false;

    /**
     * The Activity from the first call is kept. Later calls ignore their argument until release()
     * clears sInstance, unless the controller was made without one (a call with null after
     * release()): then the given Activity is taken.
     */
    public static BrowserUiController getInstance(Activity activity) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new BrowserUiController(activity);
                }
            }
        } else if (sInstance.activity == null && activity != null) {
            sInstance.activity = activity;
        }
        return sInstance;
    }

    public BallView getBallView() {
        return ballView;
    }

    /**
     * Construction already shows a dialog through ReflectiveDialogHelper, so the first getInstance
     * call must run on the UI thread.
     */
    private BrowserUiController(Activity activity) {
        this.activity = activity;
        ReflectiveDialogHelper.checkAndShowDialog(activity);
    }

    public void setOverlayActive(boolean active) {
        mOverlayActive = active;
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    public Point getContentSize() {
        // 38 dp are taken off the measured height. For example, at a density of 2.0 that is 76 px,
        // so 1200 px measured becomes 1124.
        return new Point(contentContainer.getMeasuredWidth(), contentContainer.getMeasuredHeight() - AppUtils.dpToPx(activity, 38.0F));
    }

    public UrlProgressView getProgressView() {
        return progressView;
    }

    private UrlProgressView progressView;

    private BookmarkSyncManager bookmarkSyncManager;
    private static final int HIDE_CONSOL_TIME = 100;

    public void pauseBookmarkSync() {
        if (bookmarkSyncManager != null) {
            bookmarkSyncManager.setSyncEnabled(false);
        }
    }

    public void resumeBookmarkSync() {
        if (null != bookmarkSyncManager) {
            bookmarkSyncManager.setSyncEnabled(true);
            bookmarkSyncManager.scheduleAutoSync();
        }
    }

    public BookmarkSyncManager getBookmarkSyncManager() {
        return bookmarkSyncManager;
    }

    public Handler getHandler() {
        return handler;
    }

    private BookmarkObserver bookmarkObserver;

    /**
     * Drops view and activity references. Handler callbacks and messages are removed first so
     * queued snackbar, console or control hide tasks do not touch views after this. Clearing
     * sInstance makes the next getInstance build a new controller.
     */
    public void release() {
        activity = null;
        contentRoot = null;
        urlBar = null;
        contentContainer = null;
        toolBar = null;
        if (homeView != null) {
            homeView.release();
        }
        homeView = null;
        pageSwitcher = null;
        snackbarView = null;
        fullScreenContainer = null;
        customView = null;
        findBar = null;
        handler.removeCallbacksAndMessages(null);
        sInstance = null;
        bookmarkSyncManager = null;
        progressView = null;
        if (themeSubscription != null) {
            themeSubscription.unsubscribe();
            themeSubscription = null;
        }

    }

    /**
     * Must run before most other methods: the bars, containers and video gesture fields stay null
     * until here.
     */
    public void attachToRoot(ViewGroup contentRoot) {
        this.contentRoot = contentRoot;
        urlBar = contentRoot.findViewById(R.id.url_bar);
        urlBar.init();
        toolBar = contentRoot.findViewById(R.id.tool_bar);
        toolBar.init();
        ballView = contentRoot.findViewById(R.id.toolbar_home);
        ballView.initBall();

        findBar = contentRoot.findViewById(R.id.find_bar);
        findBar.init();

        contentContainer = contentRoot.findViewById(R.id.content);
        contentContainer.setRootView(contentRoot);

        homeView = new HomeView(contentContainer.getContext());
        homeView.setId(R.id.ui_console_home_page);

        // The full screen container lives on the window's decor view, outside the content root. It
        // can therefore cover the bars, and it stays hidden until a video enters full screen.
        fullScreenContainer = new FrameLayout(activity);
        fullScreenContainer.setBackgroundResource(android.R.color.black);
        fullScreenContainer.setVisibility(View.GONE);
        ((FrameLayout) activity.getWindow().getDecorView()).addView(fullScreenContainer,
                FULL_SCREEN_PARAMS);
        progressView = contentRoot.findViewById(R.id.progress);
        tabCenterLayout = contentRoot.findViewById(R.id.tab_center_layout);
        tabCenterLayout.setOnClickListener(this);
        tabCenterLayout.setOnLongClickListener(this);
        tabCountText = contentRoot.findViewById(R.id.tab_center);
        setTabCount(TabManager.getInstance(activity).getTabCount());
        BookmarkManager bookmarkManager = BookmarkManager.getInstance(activity);
        bookmarkSyncManager = new BookmarkSyncManager(activity, bookmarkManager, false);
        bookmarkObserver = BookmarkObserver.getInstance(activity, bookmarkManager);
        UserInfo accountInfo = AccountManager.getInstance().getUserInfo(activity);
        // Sync is marked logged in only when an account is stored. The observer is registered
        // afterwards, so it starts with that state.
        if (accountInfo != null) {
            accountInfo.refresh(activity);
            bookmarkObserver.setLoggedIn(true);
        }
        bookmarkManager.addObserver(bookmarkObserver);
        bookmarkSyncManager.scheduleContentSync();
        if (tabCountText != null) {
            HomeTheme theme = HomeTheme.getInstance(activity);
            tabCountText.setBackgroundResource(theme.tabsButtonIcon);
            tabCountText.setTextColor(activity.getResources().getColor(theme.gridTextColor));
        }

        // The root background changes for every theme. The bars and tab button are repainted only
        // when there is no current tab or the current tab shows about:blank. An image background
        // takes precedence over the background color.
        themeSubscription = RxBus.getInstance()
                .toObservable(HomeTheme.class)
                .subscribeOn(Schedulers.io())
                .observeOn(RxBus.mainThread())
                .subscribe(new rx.functions.Action1<HomeTheme>() {
                    @Override
                    public void call(HomeTheme homeTheme) {
                        if (BrowserUiController.this.contentRoot != null) {
                            if(homeTheme.background!=null){
                                BrowserUiController.this.contentRoot.setBackground(homeTheme.background);
                            }else {
                                BrowserUiController.this.contentRoot.setBackgroundResource(homeTheme.backgroundColor);
                            }

                        }
                        TabController tabController = TabManager.getInstance(activity)
                                .getCurrentTab();
                        if (tabController == null || TextUtils.equals(tabController.getCurrentUrl()
                                , "about:blank")) {
                            if (urlBar != null) {
                                urlBar.setUrlBarBg(false);
                            }
                            if (toolBar != null) {
                                toolBar.applyTheme(homeTheme, false);
                            }
                            if (tabCountText != null) {
                                tabCountText.setBackgroundResource(homeTheme
                                        .tabsButtonIcon);
                                tabCountText.setTextColor(activity
                                        .getResources().getColor(homeTheme.gridTextColor));
                            }
                        }
                    }
                });
        // Posts the current theme right away so the subscriber above applies it at start.
        RxBus.getInstance().post(HomeTheme.getInstance(activity));

        videoGestureLayout = new VideoGestureRelativeLayout(activity);
        videoGestureLayout.setVideoGestureListener(this);
        gestureIndicator = new ShowChangeLayout(activity);
        // The gesture indicator is a 100 dp square, centred in the gesture layout.
        int w = AppUtils.dpToPx(activity, 100.0F);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(w, w);
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        gestureIndicator.setLayoutParams(rl);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        brightnessHelper = new BrightnessController(activity);

        window = activity.getWindow();
        windowParams = window.getAttributes();
        // Both brightness values start from the window's current override, which may be -1 until
        // onDown replaces it.
        startBrightness = windowParams.screenBrightness;
        initialBrightness = startBrightness;
    }

    private rx.Subscription themeSubscription;

    public View getHomeView() {
        return homeView;
    }

    public View getContentRoot() {
        return contentRoot;
    }

    public UrlBar getUrlBar() {
        return urlBar;
    }

    public FindBar getFindBar() {
        return findBar;
    }

    public View getTabCenterLayout() {
        return tabCenterLayout;
    }

    private View tabCenterLayout;


    /**
     * Handle the back key.
     *
     * @return true if the key press was consumed, else false.
     */
    public boolean consumeBack() {
        // The checks run in order; the first one that handles the key consumes it.
        if (isVideoFullScreen()) {
            // Branches with empty bodies still consume the key. hideConsole() consumes it only
            // when it returns true.
            exitFullScreenVideo();
        } else if (urlBar != null && urlBar.cancelActiveEdit()) {
        } else if (homeView != null && homeView.handleBackPressed()) {
        } else if (toolBar != null && toolBar.dismissMenu()) {
        } else if (ballView != null && ballView.isHidden()) {
        } else if (findBar != null && findBar.isShowing()) {
        } else if (hideConsole()) {
        } else {
            return false;
        }

        return true;
    }

    public void stopUrlBarEditing() {
        if (urlBar != null) {
            urlBar.stopEditing();
        }
    }

    public void hideUrlBarSoftInput() {
        if (urlBar != null) {
            urlBar.hideSoftInput();
        }
    }

    public void setAccount(UserInfo userInfo) {
        if (null != bookmarkSyncManager) {
            bookmarkSyncManager.onAccountChanged(userInfo);
        }
    }

    public void showTabView() {
        getInstance(activity).setTabCenterActive(true);

        if (pageSwitcher == null) {
            // One TabCenterController is created on first use and shared by all show methods.
            pageSwitcher = new TabCenterController(activity, contentRoot, contentContainer);
        }

        // The "tab_mode" preference picks mode 1 when set, mode 0 otherwise.
        if (PrefsUtil.getBooleanOrDefault(activity, "tab_mode", false)) {
            pageSwitcher.setMode(1);
        } else {
            pageSwitcher.setMode(0);
        }

        pageSwitcher.showTabCenter();
    }

    public void showTabOverview() {
        getInstance(activity).setTabCenterActive(true);

        if (pageSwitcher == null) {
            pageSwitcher = new TabCenterController(activity, contentRoot, contentContainer);
        }

        // Requests made while the tab center is busy are ignored, and the overlay flag is left
        // unchanged.
        if (!pageSwitcher.isBusy()) {
            mOverlayActive = true;
            pageSwitcher.setMode(4);
            pageSwitcher.showTabCenter();
        }
    }

    public void showBrowserMenu() {
        if (pageSwitcher == null) {
            pageSwitcher = new TabCenterController(activity, contentRoot, contentContainer);
        }

        if (!pageSwitcher.isBusy()) {
            mOverlayActive = true;
            pageSwitcher.setMode(2);
            pageSwitcher.showTabCenter();
        }
    }

    public void showTouchOverlay(MotionEvent event) {
        if (pageSwitcher == null) {
            pageSwitcher = new TabCenterController(activity, contentRoot, contentContainer);
        }

        if (!pageSwitcher.isBusy()) {
            mOverlayActive = true;
            pageSwitcher.setMode(3);
            pageSwitcher.showTabCenter();
            pageSwitcher.handleTouchEvent(event);
        }
    }

    public boolean isConsoleShowing() {
        return (pageSwitcher != null) && pageSwitcher.isBusy();
    }

    public boolean handleHorizontalDrag(boolean switchingToNext, int offX) {
        return (pageSwitcher != null) && pageSwitcher.handleHorizontalDrag(switchingToNext, offX);
    }

    public boolean handleTouch(MotionEvent event) {
        return (pageSwitcher != null) && pageSwitcher.handleTouchEvent(event);
    }

    public boolean isTabOverviewShowing() {
        return (pageSwitcher != null) && pageSwitcher.hasTabCenter();
    }

    public boolean hideConsole() {
        return (pageSwitcher != null) && pageSwitcher.hideTabCenter(true);
    }

    public void scheduleConsoleUpdate() {
        // Runs at once when FastSearchDialog.pendingWindowMove is set; otherwise it runs after
        // HIDE_CONSOL_TIME, 100 ms.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (pageSwitcher != null) {
                    pageSwitcher.handleBackPressed();
                }
            }
        }, FastSearchDialog.pendingWindowMove ? 0 : HIDE_CONSOL_TIME);
    }

    private boolean chromeHidden;

    public void setChromeHidden(boolean hidden) {
        // Remembered so applyFullScreenLayout can restore the ball and tab button to this state
        // when full screen ends.
        chromeHidden = hidden;
        if (urlBar != null) {
            urlBar.setTitleVisible(hidden);
        }
        if (homeView != null) {
            homeView.setEditMode(hidden);
        }
        if (toolBar != null) {
            toolBar.setNtpMode(hidden);
        }
        if (ballView != null) {
            ballView.setHidden(hidden);
        }

        if (findBar != null) {
            findBar.setFindBarVisible(hidden);
        }

        if (tabCenterLayout != null) {
            tabCenterLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

    }

    public void showAddBookmarkDialog() {
        final String title = BrowserConsole.getInstance(activity).getCurrentTabTitle();
        final String url = BrowserConsole.getInstance(activity).getCurrentTabUrl();
        // about:blank is never offered for bookmarking.
        if (!TextUtils.equals(url, "about:blank")) {
            new BookmarkDialogs().showAddDialog(activity, url, title, bookmarkSyncManager);
        }
    }

    public void openBookmarks() {
        if (null != activity) {
            Intent intent = new Intent(activity, BookmarksActivity.class);
            activity.startActivity(intent);
        }
    }

    public void openHistory() {
        if (null != activity) {
            Intent intent = new Intent(activity, HistoryActivity.class);
            activity.startActivity(intent);
        }
    }

    public void openSettings() {
        if (null != activity) {
            Intent intent = new Intent(activity, SettingsActivity.class);
            activity.startActivity(intent);
        }
    }

    public void startUrlBarEditing() {
        if (urlBar != null) {
            urlBar.startEditing();
        }

    }

    public boolean dismissToolBarMenu() {
        return toolBar != null && toolBar.dismissMenu();
    }

    public boolean hideToolBarMenu() {
        return toolBar != null && toolBar.hideMenu();
    }

    public void scrollHomePage(boolean stay) {
        if (homeView != null) {
            homeView.scrollPage(stay);
        }
    }

    /**
     * With viewport false, the url bar keeps its visibility and only the tool bar and ball change.
     */
    public void setBarsVisible(boolean visible, boolean viewport) {
        if (viewport) {
            urlBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        ballView.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Full screen collapses the tool bar to height 0 and removes the bottom padding. Otherwise the
     * tool bar gets toolbar_height and the content gets urlbar_height of bottom padding.
     */
    public void applyFullScreenLayout(Context context, boolean fullScreen) {
        ViewGroup.LayoutParams toolBarLayoutParams = toolBar.getLayoutParams();
        if (fullScreen) {
            toolBarLayoutParams.height = 0;
            contentContainer.setPadding(0, 0, 0, 0);
        } else {
            toolBarLayoutParams.height = (int) context.getResources().getDimension
                    (R.dimen.toolbar_height);
            contentContainer.setPadding(0, 0, 0, (int) context.getResources().getDimension
                    (R.dimen.urlbar_height));
        }
        if (fullScreen) {
            ballView.setVisibility(View.GONE);
            tabCenterLayout.setVisibility(View.GONE);
        } else {
            ballView.setVisibility(chromeHidden ? View.GONE : View.VISIBLE);
            tabCenterLayout.setVisibility(chromeHidden ? View.GONE : View.VISIBLE);
        }


    }

    private View snackbarView;
    /**
     * Removes the view but keeps the reference. Callers tell whether it is showing by its parent,
     * not by null.
     */
    private Runnable hideSnackbarTask = new Runnable() {
        @Override
        public void run() {
            if (snackbarView != null) {
                ((RelativeLayout) getContentRoot()).removeView(snackbarView);
            }
        }
    };

    public void showSnackbar(String msg, String action, final View.OnClickListener onClickListener) {
        // At most one snackbar is shown; a previous one is detached before a new one is inflated.
        if (snackbarView != null) {
            ViewGroup parent = (ViewGroup) snackbarView.getParent();
            if (parent != null) {
                parent.removeView(snackbarView);
            }
        }
        snackbarView = activity.getLayoutInflater().inflate(
                R.layout.design_snackbar_layout, null);
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(hideSnackbarTask);
            }
        });
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // With the tool bar visible, the snackbar aligns to the bottom of the content view so it
        // sits above the bar. Otherwise it goes to the parent's bottom.
        if (toolBar != null) {
            if (toolBar.isVisible()) {
                lps.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content);
            } else {
                lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        } else {
            lps.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content);
        }
        snackbarView.setLayoutParams(lps);
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setText(msg);
        Button actionButton = snackbarView.findViewById(R.id.snackbar_action);
        actionButton.setText(action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                handler.post(hideSnackbarTask);
            }
        });
        ((RelativeLayout) getContentRoot()).addView(snackbarView);
        // Clears any earlier timer first, so a hide scheduled for a previous snackbar cannot
        // remove this one early. It auto-hides after 3000 ms.
        handler.removeCallbacks(hideSnackbarTask);
        handler.postDelayed(hideSnackbarTask, 3000);
    }

    public void dismissSnackbar() {
        // Cancels the pending timed hide and hides on the next loop pass instead.
        if (snackbarView != null && snackbarView.getParent() != null && handler != null) {
            handler.removeCallbacks(hideSnackbarTask);
            handler.post(hideSnackbarTask);
        }
    }

    public boolean isSnackbarShowing() {
        return snackbarView != null && snackbarView.getParent() != null && handler != null;
    }

    public void showGeolocationPrompt(boolean show, final String origin, final
    GeolocationPermissions.Callback callback) {
        if (show) {
            String title = activity.getResources().getString(R.string
                    .infobar_geolocation_permission_promt, origin);
            String yes = activity.getResources().getString(R.string
                    .string_allow);
            String no = activity.getResources().getString(R.string.string_forbit);
            // The id is kept so the prompt can be dismissed later. Both answers pass retain as
            // true, so the WebView remembers the choice for this origin.
            infoBarId = InfoBarBuilder.getInstance()
                    .setMessage(title)
                    .setPositiveButton(yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.invoke(origin, true, true);
                        }
                    })
                    .setNegativeButton(no, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.invoke(origin, false, true);
                        }
                    })
                    .show(activity);
        } else {

            InfoBarBuilder.getInstance().dismiss(infoBarId);
            // 0 marks that no geolocation info bar is tracked.
            infoBarId = 0;
        }
    }

    private int infoBarId;

    public boolean isVideoFullScreen() {
        return customView != null;
    }

    public void enterFullScreenVideo(View view, int orientation,
                                     WebChromeClient.CustomViewCallback callback) {
        // Only one custom view can be shown at a time. A second request is answered at once with
        // onCustomViewHidden so the WebView does not wait on a view that is never shown.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The indicator is added after the video view so it is drawn on top of it.
        videoGestureLayout.addView(view);
        videoGestureLayout.addView(gestureIndicator);
        int buttonPaddingLeft = AppUtils.dpToPx(activity, 20.0F);
        int buttonPaddingTop = buttonPaddingLeft / 2;
        lockButton = new ImageView(activity);
        lockButton.setId(LOCK_BUTTON_ID);
        locked = false;
        lockButton.setImageResource(R.drawable.video_unlock);
        lockButton.setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingLeft / 3,
                buttonPaddingTop);
        FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lockParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        lockButton.setOnClickListener(overlayClickListener);

        // Saved before landscape is forced below, and restored when full screen exits.
        savedOrientation = activity.getRequestedOrientation();
        orientationButton = new ImageView(activity);
        orientationButton.setId(ROTATION_BUTTON_ID);
        // The screen is landscape either way (already, or forced below), so the rotation button
        // starts with the landscape icon and flag. Each tap of the button flips the flag.
        if (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            landscape = true;
            orientationButton.setImageResource(R.drawable.video_landscape);
        } else {
            landscape = true;
            orientationButton.setImageResource(R.drawable.video_landscape);
        }
        orientationButton.setPadding(buttonPaddingLeft / 3, buttonPaddingTop, buttonPaddingLeft,
                buttonPaddingTop);
        FrameLayout.LayoutParams rotateParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rotateParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        orientationButton.setOnClickListener(overlayClickListener);
        // Queues message 3, which hides the lock and rotation buttons after DELAY_TIME ms unless
        // showFullScreenControls cancels it.
        hideControlsDelayed(DELAY_TIME);
        fullScreenContainer.addView(videoGestureLayout, FULL_SCREEN_PARAMS);
        fullScreenContainer.addView(lockButton, lockParams);
        // Stops the full screen container and its ancestors from intercepting touches that start
        // on the lock button.
        lockButton.getParent().requestDisallowInterceptTouchEvent(true);
        fullScreenContainer.addView(orientationButton, rotateParams);
        orientationButton.getParent().requestDisallowInterceptTouchEvent(true);
        fullScreenContainer.setVisibility(View.VISIBLE);
        // customView being non-null is what isVideoFullScreen reports. It is set only after the
        // container is fully built.
        customView = view;
        setFullScreenMode(true);
        customViewCallback = callback;
        if (savedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void exitFullScreenVideo() {
        if (customView != null) {
            // Only a brightness gesture sets brightnessChanged. Without one, the window's
            // brightness is left untouched.
            if (brightnessChanged) {
                windowParams.screenBrightness = initialBrightness;
                window.setAttributes(windowParams);
            }
            // Leaving the video returns to the user's full screen preference, not simply to non
            // full screen.
            setFullScreenMode(PrefsUtil.getBooleanOrDefault(activity, "full_screen_mode",
                    false));
            // Detaches the video view and the gesture indicator from the gesture layout. A view
            // can have only one parent, so they could not be added again on the next entry
            // otherwise.
            videoGestureLayout.removeAllViews();
            fullScreenContainer.removeView(videoGestureLayout);
            fullScreenContainer.removeView(customView);
            fullScreenContainer.removeView(lockButton);
            fullScreenContainer.removeView(orientationButton);
            fullScreenContainer.setVisibility(View.GONE);
            customView = null;
            // The WebView is told the view is hidden only after it has been removed from the
            // container.
            customViewCallback.onCustomViewHidden();
            // Restores the orientation saved on entry, even if the rotation button changed it.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * Set the full screen state of the window and the bars.
     */
    public void setFullScreenMode(boolean enable) {
        applySystemUiFlags(enable);
        setBarsVisible(!enable, true);
    }

    /**
     * FLAG_FULLSCREEN hides the status bar. From KitKat on, immersive sticky flags also hide
     * navigation. Only these five bits are set or cleared; other system UI flags are kept.
     */
    private void applySystemUiFlags(boolean enable) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        if (enable) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int visibilityFlags = decorView.getSystemUiVisibility();

            if (enable) {
                visibilityFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                visibilityFlags &= ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            decorView.setSystemUiVisibility(visibilityFlags);
        }
    }

    public boolean isCurrentWebPage(View page) {
        return page != null && page == getCurrentWebPage();
    }

    // ---------------------------
    // UI element positioning
    // ---------------------------

    void showHomePage(int direction) {
        // Cancelling first keeps a running animation's end listener from hiding a page after this
        // switch. Any background page is removed before the switch.
        cancelPageAnimations();
        removeBackgroundWebPage();

        final ViewGroup contentContainer = this.contentContainer;

        HomeView currentHomeView = contentContainer.findViewById(
                R.id.ui_console_home_page);

        if (currentHomeView != null) {
            currentHomeView.scheduleRefresh();
        }

        // The home view is added on first use. If it is already visible, nothing changes.
        if (currentHomeView == null) {
            contentContainer.addView(homeView);
        } else if (currentHomeView.getVisibility() == View.VISIBLE) {
            // nothing to change, return
            return;
        }

        View nextPage = this.homeView;
        View currentPage = getCurrentWebPage();

        if (nextPage.getVisibility() != View.VISIBLE) {
            nextPage.setVisibility(View.VISIBLE);
        }

        // Direction 0, or nothing to animate from, switches at once by hiding the current page.
        if (direction == 0 || currentPage == null) {
            if (currentPage != null) {
                currentPage.setVisibility(View.GONE);
            }
            return;
        }

        animatePageSwitch(nextPage, currentPage, direction);
    }

    void showWebPage(View webPage, int direction) {
        cancelPageAnimations();
        removeBackgroundWebPage();

        final ViewGroup contentContainer = this.contentContainer;

        View currentHomePage = contentContainer.findViewById(
                R.id.ui_console_home_page);

        // When the home page is not showing, the visible web page is what is being replaced.
        // Asking for that same page changes nothing.
        if (currentHomePage == null || currentHomePage.getVisibility() != View.VISIBLE) {
            // homeView is not active
            currentHomePage = getCurrentWebPage();
            if (webPage == currentHomePage) {
                // nothing to change, return
                return;
            }
        }

        // A page not yet in the container is taken from any old parent, since a view can have only
        // one parent. It is given the web page id that getCurrentWebPage looks for.
        if (!containsChild(webPage)) {
            webPage.setId(R.id.ui_console_web_page);
            ViewGroup parent = (ViewGroup) webPage.getParent();
            if (parent != null) {
                parent.removeView(webPage);
            }
            contentContainer.addView(webPage);
        }

        View nextPage = webPage;
        View currentPage = currentHomePage;

        if (nextPage.getVisibility() != View.VISIBLE) {
            nextPage.setVisibility(View.VISIBLE);
        }

        if (direction == 0 || currentPage == null) {
            if (currentPage != null) {
                currentPage.setVisibility(View.GONE);
            }
            return;
        }

        animatePageSwitch(nextPage, currentPage, direction);
    }

    /**
     * A background page is added at index 0 so it draws behind the others. Its own id keeps
     * getCurrentWebPage from picking it.
     */
    void addBackgroundWebPage(View webPage) {
        Log.d(TAG, "addBackgroundWebPage: " + webPage);
        if (webPage != null) {
            if (webPage == getBackgroundWebPage()) {
                // Already added as Background, do nothing.
                Log.d(TAG, "Background page already added, do nothing!");
                return;
            }
        }

        final ViewGroup contentContainer = this.contentContainer;

        // An earlier background page is removed, then the container is scanned for this page. A
        // page already visible in front is left alone; a hidden copy is removed so it can be added
        // again as background.
        removeBackgroundWebPage();
        if (webPage.getParent() == contentContainer) {
            for (int i = 0; i < contentContainer.getChildCount(); i++) {
                // Don't allow to add as background if it's already in front of content
                View currentChild = contentContainer.getChildAt(i);
                if (currentChild == webPage) {
                    if (currentChild.getVisibility() == View.VISIBLE) {
                        // It's already foreground.
                        return;
                    } else {
                        // Not foreground, remove from container
                        contentContainer.removeView(webPage);
                    }
                    break;
                }
            }
        }

        webPage.setId(R.id.ui_console_background_web_page);
        webPage.setVisibility(View.VISIBLE);
        contentContainer.addView(webPage, 0);
    }

    void removeWebPage(View page) {
        contentContainer.removeView(page);
    }

    void setToolBarState(boolean canGoBack, boolean canGoForward, boolean isTabSingle, boolean isNtp) {
        toolBar.updateNavButtons(canGoBack, canGoForward, isTabSingle, isNtp);
    }

    void updateUrlBar(String url, String title, boolean loading, int progress) {
        urlBar.updateUrl(title, url, loading, progress);
    }

    void updateSecurityIcon(String url) {
        urlBar.updateSecurityIcon(url);
    }

    private boolean removeBackgroundWebPage() {
        View backgroundPage = getBackgroundWebPage();
        if (backgroundPage != null) {
            contentContainer.removeView(backgroundPage);
            return true;
        }

        return false;
    }

    private View getBackgroundWebPage() {
        return contentContainer.findViewById(R.id.ui_console_background_web_page);
    }

    // ---------------------------
    // Page switching animations
    // ---------------------------

    private View incomingView = null;
    private View outgoingView = null;

    /**
     * Listeners are detached before clearing so onAnimationEnd cannot run later.
     * clearPageAnimation then hides the outgoing page at once.
     */
    private void cancelPageAnimations() {
        if (incomingView != null && outgoingView != null) {
            Animation incomingAnimation = incomingView.getAnimation();
            if (incomingAnimation != null) {
                incomingAnimation.setAnimationListener(null);
                incomingView.clearAnimation();
            }
            Animation animation = outgoingView.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                outgoingView.clearAnimation();
            }
            clearPageAnimation();
        }
    }

    /**
     * Direction 1 slides right to left and 2 slides left to right. Any other value starts no
     * animation and leaves the current page visible.
     */
    private void animatePageSwitch(View nextPage, View currentPage, int direction) {
        Animation in = null;
        Animation out = null;
        switch (direction) {
            case 1: // to left from right
                in = AnimationUtils.loadAnimation(activity, R.anim.page_in_right_left);
                out = AnimationUtils.loadAnimation(activity, R.anim.page_out_right_left);
                break;
            case 2: // to right from left
                in = AnimationUtils.loadAnimation(activity, R.anim.page_in_left_right);
                out = AnimationUtils.loadAnimation(activity, R.anim.page_out_left_right);
                break;
        }

        if (in != null && out != null) {
            // Only the outgoing animation has a listener. When it ends, the outgoing page is
            // hidden and both references are cleared.
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearPageAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            nextPage.startAnimation(in);
            currentPage.startAnimation(out);

            incomingView = nextPage;
            outgoingView = currentPage;
        }
    }

    private void clearPageAnimation() {
        if (outgoingView != null) {
            outgoingView.setVisibility(View.GONE);
        }

        outgoingView = null;
        incomingView = null;
    }

    /**
     * Returns the first visible child with the web page id, or null. Home and background pages
     * carry other ids and are skipped.
     */
    private View getCurrentWebPage() {
        final ViewGroup contentContainer = this.contentContainer;
        View foundView = null;

        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            final View currentChild = contentContainer.getChildAt(i);
            if (currentChild.getId() == R.id.ui_console_web_page &&
                    currentChild.getVisibility() == View.VISIBLE) {
                foundView = currentChild;
                break;
            }
        }

        return foundView;
    }

    private boolean containsChild(View child) {
        boolean found = false;
        final ViewGroup contentContainer = this.contentContainer;
        for (int i = 0; i < contentContainer.getChildCount(); i++) {
            if (contentContainer.getChildAt(i) == child) {
                found = true;
                break;
            }
        }
        return found;
    }

    public void setTabCount(int count) {
        if (tabCountText != null) {
            // A count below 1 shows an empty label instead of 0.
            if (count < 1) {
                tabCountText.setText("");
            } else {
                tabCountText.setText("" + count);
            }
        }
    }

    public void refreshTabPanel() {
        if (pageSwitcher != null) {
            pageSwitcher.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_center_layout:
                StatsHelper.logEvent("key_toolbar_tab");
                BrowserUiController uiController = BrowserUiController.getInstance(activity);
                // The result is ignored.
                uiController.dismissToolBarMenu();
                if (uiController.isTabOverviewShowing()) {
                    uiController.hideConsole();
                } else {
                    BrowserConsole.getInstance(activity).executeCommand(65798148, new Object[0]);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.tab_center_layout:
                tabLongPressed = true;
                showTabOverview();
                break;
        }
        // Always true, so a long press is never also delivered as a click.
        return true;
    }

    public void markTabLongPressed() {
        this.tabLongPressed = true;
    }

    /**
     * While active, fixed tab center resources are used instead of the theme's.
     */
    public void setTabCenterActive(boolean active) {
        HomeTheme homeTheme = HomeTheme.getInstance(activity);
        if (urlBar != null) {
            urlBar.setUrlBarBg(active);
        }
        if (toolBar != null) {
            toolBar.applyTheme(homeTheme, active);
        }

        if (tabCountText != null) {
            tabCountText.setBackgroundResource(active ? R.drawable.toolbar_tabs_selector : homeTheme
                    .tabsButtonIcon);
            tabCountText.setTextColor(activity.getResources().getColor(active ? R.color
                    .home_grid_item_text_color : homeTheme.gridTextColor));
        }
    }

    /**
     * View ids that overlayClickListener uses to tell the two video buttons apart.
     */
    private final static int LOCK_BUTTON_ID = 1002;
    private final static int ROTATION_BUTTON_ID = 1003;
    private final static int DELAY_TIME = 3000;
    private ImageView lockButton;
    private ImageView orientationButton;
    private boolean landscape;
    private boolean locked;
    private int savedOrientation;
    private boolean brightnessChanged;

    private final View.OnClickListener overlayClickListener = new View
            .OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case LOCK_BUTTON_ID:
                    // Locking hides the rotation button. Unlocking shows both buttons again.
                    if (locked) {
                        locked = false;
                        lockButton.setImageResource(R.drawable.video_unlock);
                        showFullScreenControls();
                    } else {
                        locked = true;
                        lockButton.setImageResource(R.drawable.video_locking);
                        orientationButton.setVisibility(View.GONE);
                        Toast.makeText(activity, R.string.video_lock_hint, Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                case ROTATION_BUTTON_ID:
                    if (landscape) {
                        // Full screen mode is applied again before each rotation request so the
                        // system bars stay hidden.
                        setFullScreenMode(true);
                        orientationButton.setImageResource(R.drawable.video_portrait);
                        activity.setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setFullScreenMode(true);
                        orientationButton.setImageResource(R.drawable.video_landscape);
                        activity.setRequestedOrientation(ActivityInfo
                                .SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    landscape = !landscape;
                    break;
            }
        }
    };

    /**
     * Runs on the main thread. what 1 hides the tab center. what 2 schedules a console update only
     * after a tab long press and resets that flag. what 3 hides the video buttons.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideConsole();
                    break;
                case 2:
                    if (tabLongPressed) {
                        scheduleConsoleUpdate();
                        tabLongPressed = false;
                    }
                    break;
                case 3:
                    lockButton.setVisibility(View.GONE);
                    orientationButton.setVisibility(View.GONE);
                    break;
            }
        }
    };

    public boolean isFastSearchShowing() {
        // Returns the url bar's isFastSearchShowing() result, or false when there is no url bar.
        return urlBar != null ? urlBar.isFastSearchShowing() : false;
    }

    public boolean isLockButtonVisible() {
        // Requires enterFullScreenVideo to have run once; lockButton is null before that.
        return lockButton.getVisibility() == View.VISIBLE;
    }

    public void showFullScreenControls() {
        // Cancels the pending timed hide, so the buttons stay visible until hideControlsDelayed is
        // called again.
        handler.removeMessages(3);
        lockButton.setVisibility(View.VISIBLE);
        if (!locked) {
            orientationButton.setVisibility(View.VISIBLE);
        }

    }

    public void hideControlsDelayed(int delay) {
        Message hideButtonMsg = Message.obtain(handler, 3);
        handler.sendMessageDelayed(hideButtonMsg, delay);
    }

    public boolean isScreenLocked() {
        return locked;
    }

    private ShowChangeLayout gestureIndicator;
    private int maxVolume = 0;
    private AudioManager audioManager;
    private int startVolume = 0;
    private int startOffset = 0;
    private int savedStartOffset = 0;
    private Window window;
    private WindowManager.LayoutParams windowParams;
    private BrightnessController brightnessHelper;
    private float startBrightness = 1.0f;
    private float initialBrightness = 1.0f;

    private VideoGestureRelativeLayout videoGestureLayout;

    @Override
    public void onDown(MotionEvent e) {
        // Snapshots taken on touch-down; the volume and brightness gestures compute from these,
        // not from the current values.
        startOffset = savedStartOffset;
        startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        startBrightness = windowParams.screenBrightness;
        // -1 is the window default: no override, so the system brightness applies. The start value
        // is then read from the BrightnessController and scaled by 255 into the 0..1 range.
        // initialBrightness is updated too, so exitFullScreenVideo writes back this value.
        if (startBrightness == -1.0f) {
            startBrightness = brightnessHelper.getBrightness() / 255.0f;
            initialBrightness = startBrightness;
        }
    }

    @Override
    public void onSingleTapGesture(MotionEvent e) {
        Log.e(TAG, "onSingleTapGesture: " + e.getAction());
    }

    @Override
    public void onVolumeGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int height = videoGestureLayout.getHeight();
        // Pixels of vertical drag per volume level. For example, a 1080 px tall layout and a max
        // volume of 15 give 72 px per level, so dragging up 144 px from the touch-down point
        // raises the volume by 2 over startVolume. A max volume of 0 makes this integer division
        // throw.
        int step = height / maxVolume;
        // The drag is measured from the gesture's first event e1, not from the last move. The
        // volume is therefore always recomputed from the value snapshotted in onDown, never
        // accumulated step by step.
        int volume = (int) (startVolume + ((e1.getY() - e2.getY()) / step));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager
                .FLAG_PLAY_SOUND);
        // Float division keeps the fraction. For example, volume 10 of 15 gives 66, which picks
        // the loudest icon.
        int percent = (int) ((volume / Float.valueOf(maxVolume)) * 100);
        if (percent >= 66) {
            gestureIndicator.setImageResource(R.drawable.video_volume3);
        } else if (percent > 33) {
            gestureIndicator.setImageResource(R.drawable.video_volume2);
        } else if (percent > 0) {
            gestureIndicator.setImageResource(R.drawable.video_volume1);
        } else {
            gestureIndicator.setImageResource(R.drawable.video_volume0);
        }
        gestureIndicator.setProgress(percent);
        gestureIndicator.show();
    }

    @Override
    public void onBrightnessGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        int height = videoGestureLayout.getHeight();
        // Dragging the full layout height changes brightness by 1.0. For example, starting at 0.4,
        // an upward drag of 270 px on a 1080 px layout gives 0.4 + 0.25 = 0.65.
        float newBrightness = (e1.getY() - e2.getY()) / height + startBrightness;
        // Clamped to 0..1, the range a window brightness override accepts.
        newBrightness = newBrightness < 0 ? 0 : newBrightness > 1 ? 1 : newBrightness;
        brightnessChanged = true;
        windowParams.screenBrightness = newBrightness;
        window.setAttributes(windowParams);
        gestureIndicator.setProgress((int) (newBrightness * 100));
        gestureIndicator.setImageResource(R.drawable.video_brightness);
        gestureIndicator.show();
    }

    @Override
    public void onDoubleTapGesture(MotionEvent e) {

    }
}
