/*
 * Runs the tab center screen over the shared TabManager. Tabs show either as cards in a
 * MelsaVioGallery with a TabCardAdapter or as a list in a TabRecycleView with a TabAdapter, and
 * the chosen form is kept in the tab_mode preference. User actions and view callbacks add, close,
 * restore or select tabs, and each closed tab's state goes onto a static stack so the restore
 * button can bring it back. While the current view still animates, adding and leaving are posted
 * to a main-thread Handler and retried after the animation's duration. Leaving hands the chosen
 * index and an optional snapshot to TabCenterController.selectTab and sets animating, after which
 * the panel ignores further input.
 */
package com.melsavio.browser_lite.tabcenter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.tabgallery.MelsaVioGallery;
import com.melsavio.browser_lite.tabgallery.TabContent;
import com.melsavio.browser_lite.tablist.TabRecycleView;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ToastUtils;
import com.melsavio.browser_lite.view.FastSearchDialog;
import com.melsavio.browser_lite.view.ToolBar;
import com.melsavio.browser_lite.view.UrlBar;
import com.melsavio.browser_lite.webview.ClosedTab;
import com.melsavio.browser_lite.webview.TabController;

import java.util.Stack;

/**
 * Runs the tab center in card or list form, handling adding, closing, restoring and leaving to a
 * chosen tab.
 */
public class TabCenterPanel implements View.OnClickListener, TabAdapter.OnTabActionListener, SnapshotCache.SnapshotListener, MelsaVioGallery.TabChangeListener, MelsaVioGallery.TabSelectedListener {

    /**
     * Armed by onTabDismissed when the last tab was blank, then read and reset by afterTabRemoved
     * in the same call chain.
     */
    private boolean exitOnEmpty;
    /**
     * Runs the deferred add, default-tab and leave steps on the main thread.
     */
    private final Handler handler;

    private final Context context;
    private final TabCenterController callback;
    private BrowserUiController chrome;

    private final TabManager tabModel;
    /**
     * Static, so closed-tab states are shared by every panel and outlive one. As a stack,
     * restore returns the most recently closed tab first.
     */
    private static final Stack<ClosedTab> closedTabs = new Stack<ClosedTab>();
    /**
     * Holds a closed state popped for restore until its new tab is loaded. While it is non-null,
     * isRestoring is true and new clicks are ignored.
     */
    private ClosedTab pendingTab = null;

    private final View view;
    private View addButtonContainer;
    private View closeAllContainer;
    private View controllerBg;
    private View controller;
    private View dragOut;

    private RadioGroup styleGroup;
    private RadioButton cardButton;
    private RadioButton listButton;

    private final MelsaVioGallery gallery;
    private final TabRecycleView listView;
    private TabCenterListener adapter;
    private TabGallery tabView;

    private boolean animating = false;

    private boolean enterAnimEnabled = false;
    private boolean compact;
    private boolean listMode = false;

    private ToolBar toolBar;
    private UrlBar urlBar;
    /**
     * The mode passed in: 2 and 3 are compact, and 4 blocks clicks and style changes.
     */
    private int launchMode;

    /**
     * MSG_ADD_NEW_TAB retries addNewTab, MSG_LEAVE_TO_TAB retries leaveToTab, and
     * MSG_ADD_DEFAULT_TAB adds a blank tab at the front.
     */
    private static final int MSG_ADD_DEFAULT_TAB = 1;
    private static final int MSG_ADD_NEW_TAB = 2;
    private static final int MSG_LEAVE_TO_TAB = 3;

    public TabCenterPanel(Context context, final int mode, TabCenterController callback) {
        this.context = context;
        this.callback = callback;
        // The context must be an Activity, or this cast throws ClassCastException.
        chrome = BrowserUiController.getInstance((Activity) context);
        this.tabModel = TabManager.getInstance(context);
        this.launchMode = mode;
        // Modes 2 and 3 show a compact tab center without the controls.
        this.compact = mode == 2 || mode == 3;
        toolBar = chrome.getToolBar();
        urlBar = chrome.getUrlBar();

        // Full mode hides the toolbar, ball view and URL bar; hideControls shows them again.
        if (!compact) {
            toolBar.setVisibility(View.GONE);
            chrome.getBallView().setVisibility(View.GONE);
            urlBar.setVisibility(View.GONE);
        }

        // Inflated without a parent; the caller adds the view returned by getView.
        view = LayoutInflater.from(this.context).inflate(R.layout.tab_container, null, false);

        // Get views from the container layout.
        addButtonContainer = view.findViewById(R.id.btn_add_container);
        closeAllContainer = view.findViewById(R.id.btn_close_all_container);
        controllerBg = view.findViewById(R.id.tab_controller_bg);
        controller = view.findViewById(R.id.tab_controller);
        dragOut = view.findViewById(R.id.drag_out);

        addButtonContainer.setOnClickListener(this);
        closeAllContainer.setOnClickListener(this);
        view.findViewById(R.id.tab_restore_container).setOnClickListener(this);
        // Clicks that reach the background leave to the selected tab with its snapshot.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTabs(true);
            }
        });

        addButtonContainer.setVisibility(compact ? View.GONE : View.VISIBLE);
        closeAllContainer.setVisibility(compact ? View.GONE : View.VISIBLE);
        controllerBg.setVisibility(compact ? View.GONE : View.VISIBLE);
        controller.setVisibility(compact ? View.GONE : View.VISIBLE);

        // Hidden until onDragOffset shows it.
        dragOut.setAlpha(0);

        styleGroup = view.findViewById(R.id.id_tab_style);
        // INVISIBLE rather than GONE, so the group still takes up its space in compact mode.
        styleGroup.setVisibility(compact ? View.INVISIBLE : View.VISIBLE);

        cardButton = view.findViewById(R.id.id_rb_style_card);
        listButton = view.findViewById(R.id.id_rb_style_list);

        gallery = view.findViewById(R.id.fancyCoverFlow);
        listView = view.findViewById(R.id.listCoverFlow);

        // Every message is dropped while animating, so actions queued before leaving the tab
        // center are discarded.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (animating) {
                    return;
                }
                switch (msg.what) {
                    case MSG_ADD_DEFAULT_TAB:
                        // Inserts a blank tab at position 0. loadTab then leaves to it, because
                        // its URL is about:blank.
                        loadUrlAt(0, "about:blank");
                        break;
                    case MSG_ADD_NEW_TAB:
                        // If the deferred add is refused, the restore state goes back on the stack
                        // so it is not lost.
                        if (!addNewTab() && pendingTab != null) {
                            closedTabs.push(pendingTab);
                            pendingTab = null;
                        }
                        break;
                    case MSG_LEAVE_TO_TAB:
                        // arg1 carries force as leaveToTab set it.
                        leaveToTab((TabController) msg.obj, msg.arg1 != 0);
                        break;
                }
            }
        };

        // Compact mode always uses cards and ignores the saved preference.
        if (compact) {
            listMode = false;
        } else {
            listMode = PrefsUtil.getBooleanOrDefault(context, "tab_mode", false);
        }
        checkBusy();
        // tabView is still null here, so this always builds the first adapter. The style buttons
        // are checked before the listener below is attached, so this first pass writes no
        // preference.
        setTabMode(listMode);

        styleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, int checkedId) {
                // In mode 4 the style buttons have no effect.
                if (mode != 4) {
                    if (checkedId == R.id.id_rb_style_card) {
                        setTabMode(false);
                    } else if (checkedId == R.id.id_rb_style_list) {
                        setTabMode(true);
                    }
                    // Written on every check change, including one made by setTabMode itself.
                    PrefsUtil.putBoolean(context, "tab_mode", listMode);
                }
            }
        });
        // leaveToTab removes this listener again, so snapshots stop reaching the panel once it has
        // left.
        SnapshotCache.getInstance(this.context).setSnapshotListener(this);
    }

    public void setInOutAnim(boolean isIn) {
        // Does nothing before the first adapter exists.
        if (tabView != null) {
            tabView.setInOutAnimFlag(isIn);
        }
    }

    private void setTabMode(boolean useList) {
        StatsHelper.logEventWithValue("key_tab_switch_mode", "TabMode:" + useList);

        // Rebuilds only on a real change or when no view exists yet, as in the constructor.
        if (tabView == null || useList != listMode) {
            // listMode changes before the buttons are checked. Checking fires the group listener,
            // which calls setTabMode again, finds no change and does not rebuild.
            listMode = useList;
            if (!listMode) {
                cardButton.setChecked(true);
                listButton.setChecked(false);
            } else {
                cardButton.setChecked(false);
                listButton.setChecked(true);
            }
            rebuildAdapter();
        }
    }

    private void rebuildAdapter() {
        // -1 means TabManager has no current tab.
        int index = tabModel.getCurrentTabIndex();

        // Falls back to the current view's selection, or 0 on the first build.
        if (index == -1) {
            if (tabView != null) {
                index = tabView.getTabSelectedItemPosition();
            } else {
                index = 0;
            }
        }

        if (listMode) {
            // Each rebuild makes a new adapter over the same TabManager.
            final TabAdapter listAdapter = new TabAdapter(context, tabModel, listView);
            listAdapter.setTabListener(this);
            listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            listView.setAdapter(listAdapter);
            listView.setTabChangeHandler(this);
            tabView = listView;
            listView.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            // Scrolls to the tab at index and marks it as current.
            listView.scrollToPosition(index);
            listView.setCurrentTabIndex(index);

            adapter = listAdapter;
        } else {
            gallery.setTabChangeHandler(this);
            gallery.setTabSelectedHandler(this);
            // Drag mode is on only in compact mode. afterTabRemoved checks it to decide whether an
            // empty tab center closes the activity.
            gallery.setDragMode(compact);

            // Card thumbnails are sized to the browser content area.
            TabCardAdapter cardAdapter = new TabCardAdapter(context, tabModel, compact);
            // setGallery must come before updateThumbnailSize, which reads the gallery's context.
            // The size is set before setAdapter, so the first cards get it.
            cardAdapter.setGallery(gallery);
            Point size = chrome.getContentSize();
            cardAdapter.updateThumbnailSize(size.x, size.y);
            gallery.setAdapter(cardAdapter);
            // The adapter's constructor ran before setGallery, so its reloadTabs did not select
            // anything; the selection is set here.
            gallery.setSelection(index);
            tabView = gallery;
            listView.setVisibility(View.GONE);
            gallery.setVisibility(View.VISIBLE);

            adapter = cardAdapter;
        }
    }

    public void setEnterAnimEnabled(boolean animEnabled) {
        this.enterAnimEnabled = animEnabled;
        // Needs tabView, which the constructor always sets.
        tabView.setEnterAnimationEnabled(enterAnimEnabled);
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while leaving, while restoring, and in mode 4.
        if (animating || isRestoring() || launchMode == 4) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_add_container:
                StatsHelper.logEvent("key_tab_new");
                addNewTab();
                break;
            case R.id.btn_close_all_container:
                StatsHelper.logEvent("key_tab_close_all");
                tabView.closeAllTabs();
                break;
            case R.id.tab_restore_container:
                StatsHelper.logEvent("key_tab_restore");
                // The popped state is pushed back when the add is refused.
                if (!closedTabs.empty()) {
                    // Popped before the add, so isRestoring blocks further clicks while the add
                    // runs. onTabAnimationEnd then restores this state into the new tab.
                    pendingTab = closedTabs.pop();

                    if (!addNewTab()) {
                        closedTabs.push(pendingTab);
                        pendingTab = null;
                    }
                } else {
                    Toast.makeText(context, R.string.no_recently_closed_tabs, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    private boolean addNewTab() {
        // False means refused, which lets callers push a popped restore state back.
        boolean ret = false;
        if (callback.isBusy()) {
            return ret;
        }
        int count = TabManager.getInstance(context).getTabCount();
        // The fixed cap of 15 is checked before the animating check, and hitting it also leaves
        // the tab center. canAddTab is a separate limit with its own message.
        if (count >= 15) {
            ToastUtils.getInstance().show(context, R.string.tabs_is_max);
            // hideTabs leaves to the selected tab with its snapshot.
            hideTabs(true);
            return ret;
        }
        if (animating) {
            return ret;
        }

        if (!tabModel.canAddTab()) {
            ToastUtils.getInstance().show(context, R.string.tabs_ceiling_tip);
            return ret;
        }

        // A positive duration means the view is still animating.
        long delay = tabView.getAnimationDuration();

        // No tab is created here. While the view animates, the add is retried after its duration;
        // otherwise the view scrolls to the selected tab. Either way the result is true, meaning
        // the request was accepted.
        if (delay > 0) {
            ret = true;
            // The message runs addNewTab again, which may post once more until the view is idle.
            handler.sendMessageDelayed(Message.obtain(handler, MSG_ADD_NEW_TAB), delay);
        } else {
            tabView.scrollToTab(tabView.getTabSelectedItemPosition());
            ret = true;
        }
        return ret;
    }

    public void hideTabs(boolean force) {
        // Passes no tab, so the selected position is used.
        leaveToTab(null, force);
    }

    public boolean switchTabWithAnim(boolean toRight, int offX) {
        if (!listMode) {
            return switchGalleryTab(toRight, offX);
        } else {
            // The list has no swipe, so the panel leaves instead and returns false.
            hideTabs(true);
        }

        return false;
    }

    public boolean switchGalleryTab(boolean toRight, int offX) {
        if (tabView instanceof MelsaVioGallery) {
            ((MelsaVioGallery) tabView).addHoriMoveEvent(offX, toRight);
        }

        // Returns true whether or not the move was passed on.
        return true;
    }

    public boolean dispatchTouch(MotionEvent event) {
        if (!listMode) {
            if (tabView instanceof MelsaVioGallery) {
                return ((MelsaVioGallery) tabView).addTouchEvent(event);
            }
        } else {
            // In list mode a touch leaves the tab center, and the event is reported as not
            // consumed.
            hideTabs(true);
        }

        return false;
    }

    private boolean isRestoring() {
        // Closing all tabs also counts as restoring, which blocks new tabs and clicks.
        return pendingTab != null || tabView.isClosingAll();
    }


    /**
     * Leaves the tab center and switches to a tab.
     *
     * @param tab   tab to switch to, null for the selected tab.
     * @param force true for animating with the snapshot of the tab.
     */
    private void leaveToTab(TabController tab, boolean force) {
        // Once animating is set, no second exit can start. tabView is null only before the first
        // adapter is built.
        if (animating || tabView == null) {
            return;
        }
        long delay = tabView.getAnimationDuration();

        // While the view animates, the exit is re-posted after its duration, with arg1 carrying
        // force as 1 or 0.
        if (delay > 0) {
            // The tab rides in obj, or null for the selected one.
            Message msg = Message.obtain(handler, MSG_LEAVE_TO_TAB, tab);
            msg.arg1 = force ? 1 : 0;
            handler.sendMessageDelayed(msg, delay);
        } else {
            // Controls are hidden first, so the toolbars slide back while the switch runs.
            hideControls();

            // Keeps onSnapshotReady from changing cards after the panel has left.
            SnapshotCache.getInstance(context).setSnapshotListener(null);

            // A null tab means the selected position, clamped so -1 becomes 0.
            int index = tab != null ? tabModel.indexOfTab(tab) : Math.max(tabView.getTabSelectedItemPosition(), 0);
            Drawable snapshot = null;

            // A snapshot is used only when force is set. It comes from the cache for an explicit
            // tab, or from the selected view's mask when that view is a TabContent.
            if (force) {
                if (tab != null) {
                    snapshot = SnapshotCache.getInstance(context).getSnapshot(tab);
                } else {
                    View v = tabView.getTabSelectedView();
                    if (v != null && v instanceof TabContent) {
                        TabContent c = (TabContent) tabView.getTabSelectedView();
                        snapshot = c != null ? c.getAnimationMaskDrawable() : snapshot;
                    }
                }
            }

            // The third argument tells the callback whether an explicit tab was given.
            callback.selectTab(snapshot, index, tab != null, force);
            if (force && enterAnimEnabled) {
                // Lets the view redraw for the enter animation.
                tabView.refresh();
            }
            // Set after handing over to the callback. From then on, handler messages, clicks and
            // gallery callbacks that check this flag do nothing.
            animating = true;
        }
    }

    private void hideControls() {
        if (!compact) {
            addButtonContainer.setVisibility(View.GONE);
            closeAllContainer.setVisibility(View.GONE);
            controllerBg.setVisibility(View.GONE);
            controller.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // Slide the toolbars back into place.
            ValueAnimator animator = ValueAnimator.ofFloat(AppUtils.dpToPx(context, 38), 0);
            // Runs from 38 dp down to 0 over 200 ms; at density 3 that is 114 px down to 0,
            // applied to the toolbar, ball view, URL bar and tab center layout together.
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();
                    toolBar.setTranslationY(value);
                    chrome.getBallView().setTranslationY(value);
                    urlBar.setTranslationY(value);
                    chrome.getTabCenterLayout().setTranslationY(value);
                }
            });
            animator.start();
            // These were GONE since the constructor and show again as the slide starts.
            toolBar.setVisibility(View.VISIBLE);
            chrome.getBallView().setVisibility(View.VISIBLE);
            urlBar.setVisibility(View.VISIBLE);
        }
        // Ends any gallery move in every mode, compact included.
        if (tabView instanceof MelsaVioGallery) {
            ((MelsaVioGallery) tabView).finishTabSwitch();
        }
    }

    @Override
    public void onTabDismissed(int index) {
        if (animating) {
            return;
        }
        // The tab is made current first, because isLastBlankTab looks at the current tab.
        TabController tc = tabModel.getTabAt(index);
        tabModel.selectTabAt(index);

        // Checked before removal, so exit-on-empty is armed only when the single remaining tab is
        // blank.
        if (isLastBlankTab()) {
            exitOnEmpty = true;
        }
        // The state is saved before removal so the tab can be restored.
        closedTabs.push(tc.snapshotState());
        // Passed false here, while onTabClosed passes true.
        tabModel.removeTab(tc, false);
        afterTabRemoved(index);
    }

    private boolean isLastBlankTab() {
        // True only when exactly one tab is left and it is blank.
        return tabModel.getCurrentTab().isBlankTab() && tabModel.getTabs().size() == 1;
    }

    @Override
    public void onEdgeReached() {
        if (animating) {
            return;
        }
        // Every tab's state is saved, so restore can bring them back one at a time.
        int n = tabModel.getTabCount();
        // States are pushed in index order, so the last tab is the first restored.
        for (int i = 0; i < n; i++) {
            closedTabs.push(tabModel.getTabAt(i).snapshotState());
        }
        tabModel.closeAllTabs();

        afterTabRemoved(0);
    }

    @Override
    public void onDragOffset(float offset) {
        // In compact mode the drag-out hint shows when the last blank tab is dragged below 0.67.
        if (compact && isLastBlankTab() && offset < 0.67) {
            dragOut.setAlpha(1);
        } else {
            dragOut.setAlpha(0);
        }

    }

    @Override
    public void onTabAnimationEnd(int index) {
        if (animating) {
            return;
        }
        TabController tab;

        // A pending window move opens the tab without loading about:blank. The flag is cleared
        // only when a tab was created.
        if (FastSearchDialog.pendingWindowMove) {
            // The new tab goes right after the given one; for example, index 2 inserts at 3.
            tab = tabModel.openTab(context, index + 1);
        } else {
            tab = tabModel.addTab(context, index + 1);
        }

        // When no tab is made, pendingWindowMove stays set and pendingTab stays held.
        if (tab != null) {
            if (pendingTab != null) {
                // The restored state takes the place of a blank page. loadTab then keeps the panel
                // open and selects the tab.
                tab.restoreState(pendingTab, true);
            } else if (!FastSearchDialog.pendingWindowMove) {
                tab.loadUrl("about:blank");
            }
            loadTab(tab);
            // Cleared only after loadTab, which still reads it to decide whether to leave.
            FastSearchDialog.pendingWindowMove = false;
        }
    }

    public void refreshTabs() {
        if (animating) {
            return;
        }
        // Binds snapshots again, starting from the current tab; in card mode the gallery then
        // replays its animation.
        adapter.onShow();

        if (tabView != null && tabView instanceof MelsaVioGallery) {
            ((MelsaVioGallery) tabView).startReplay();
        }
    }

    private void loadUrlAt(int pos, String url) {
        // A null tab, when TabManager refuses, loads nothing.
        TabController tab = tabModel.addTab(context, pos);
        if (tab != null) {
            tab.loadUrl(url);
            loadTab(tab);
        }
    }

    private void loadTab(TabController tab) {
        checkBusy();
        // A new blank tab, or one from a window move, leaves the tab center straight onto it. A
        // restored tab stays in the tab center instead.
        if (pendingTab == null && ("about:blank".equals(tab.getCurrentUrl()) ||
                FastSearchDialog.pendingWindowMove)) {
            leaveToTab(tab, true);
        } else {
            // The tab stays in the tab center, so the adapter picks up the new tab list.
            adapter.reloadTabs();

            // The restored tab is matched by URL. pendingTab is cleared only on a match.
            if (pendingTab != null && pendingTab.getCurrentUrl().equals(tab.getCurrentUrl())) {
                int index = tabModel.indexOfTab(tab);
                tabView.setTabSelection(index);
                // The restored tab is selected first and then shown as added, at the index
                // TabManager gives it.
                tabView.showAddedTab(index);
                pendingTab = null;
            }
        }
    }

    private void afterTabRemoved(int index) {
        adapter.reloadTabs();

        // While closing all, only the removal that leaves no tabs adds a blank one; earlier
        // removals just refresh the adapter.
        if (tabView.isClosingAll()) {
            if (tabModel.getTabCount() <= 0) {
                checkBusy();
                // Posted rather than run, so the handler drops it if the panel has already started
                // leaving.
                handler.sendEmptyMessage(MSG_ADD_DEFAULT_TAB);
            }
        } else {
            if (tabModel.getTabCount() > 0) {
                // After a removal the previous tab is selected: index 3 gives 2, index 0 stays 0.
                int pos = Math.max(0, index - 1);
                tabView.setTabSelection(pos);
                // The view animates the close after the selection has moved.
                tabView.closeTab(index);
                checkBusy();
            } else if (exitOnEmpty) {
                // With the last blank tab gone, a card view in drag mode closes the activity;
                // every other case adds a new blank tab.
                if (tabView instanceof MelsaVioGallery) {
                    if (((MelsaVioGallery) tabView).isDragMode()) {
                        StatsHelper.logEvent("key_menu_exit");
                        BrowserConsole.getInstance(context).finishActivity();
                    } else {
                        handler.sendEmptyMessage(MSG_ADD_DEFAULT_TAB);
                    }
                } else {
                    handler.sendEmptyMessage(MSG_ADD_DEFAULT_TAB);
                }
            } else {
                handler.sendEmptyMessage(MSG_ADD_DEFAULT_TAB);
            }
        }
        // Reset on every call, so the flag covers one removal only.
        exitOnEmpty = false;
    }

    public void refreshAdapter() {
        if (tabView != null) {
            // Goes through the adapter the view reports, and does nothing when there is none.
            TabCenterListener listener = tabView.getTabAdapter();
            if (listener != null) {
                listener.reloadTabs();
            }
        }
    }

    private void checkBusy() {
        if (animating) {
        }
    }

    @Override
    public void onTabSelected() {
        StatsHelper.logEvent("key_tab_switch_tab");
        // Leaves to the selected tab with its snapshot.
        leaveToTab(null, true);

    }

    @Override
    public void onSnapshotReady(String url, Drawable snapshot) {
        // Only card mode puts snapshots on visible cards.
        if (TextUtils.isEmpty(url) || snapshot == null
                || !(tabView instanceof MelsaVioGallery)) {
            return;
        }
        MelsaVioGallery gallery = (MelsaVioGallery) tabView;
        int childCount = gallery.getChildCount();
        if (childCount <= 0) {
            return;
        }
        int firstVisiblePos = gallery.getFirstVisiblePosition();
        // Child i shows tab i plus the first visible position. Every visible tab with the same URL
        // gets the snapshot.
        for (int i = 0; i < childCount; i++) {
            TabController tab = tabModel.getTabAt(i + firstVisiblePos);
            if (url.equals(tab.getCurrentUrl())) {
                TabContent content = (TabContent) gallery.getChildAt(i);
                content.setMaskDrawable(snapshot, false);
            }

        }

    }

    @Override
    public void onTabSelected(int position) {
        // The position is not used; the panel leaves to the selected tab with its snapshot.
        leaveToTab(null, true);
    }

    @Override
    public void onTabClosed(int position) {
        // Same path as a gallery close, except removeTab is passed true.
        TabController tabController = tabModel.getTabAt(position);
        tabModel.selectTabAt(position);
        closedTabs.push(tabController.snapshotState());
        // No exit-on-empty check is made here, so removing the last tab always posts a new blank
        // one.
        tabModel.removeTab(tabController, true);
        afterTabRemoved(position);
    }

    public void resetDragOut() {
        dragOut.setAlpha(0);
    }

    public void newTab() {
        // Unlike onClick, mode 4 does not block this.
        if (animating || isRestoring()) {
            return;
        }
        StatsHelper.logEvent("key_tab_new");
        addNewTab();
    }

    public boolean isGalleryBusy() {
        if (tabView instanceof MelsaVioGallery) {
            // Only card mode can report busy; list mode never does.
            MelsaVioGallery cg = (MelsaVioGallery) tabView;
            // Busy while a horizontal move or a touch replay runs.
            return cg.isHoriMoving() || cg.isTouchReplaying();
        }

        return false;
    }
}
