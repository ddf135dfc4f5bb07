/*
 * Builds and drives the new-tab page: a grid of site shortcuts with an optional header image. The
 * constructor inflates the layout, sizes the adapter's columns from the screen width, listens for
 * layout changes on the content root and registers with NewTabBookmarkManager. initialize() must
 * follow to load the items and attach the content observer and the keyboard, click, long-click,
 * drop, touch and theme listeners; release() removes the registrations. Bookmark-manager changes
 * and content-URI changes both go through the shared handler, which runs a single adapter reload
 * after 50 ms. isEditMode and isDragging gate clicks, drags and back handling, and leaving edit
 * mode saves the changed order on a background thread.
 */
package com.melsavio.browser_lite.view.ntp;

import rx.Subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.OnToggleListener;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.bookmark.NewTabBookmarkManager;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.RootView;
import com.melsavio.browser_lite.view.ball.PageScrollHelper;
import com.melsavio.browser_lite.view.gridview.DynamicGridView;
import com.melsavio.browser_lite.view.urlbar.UrlProgressView;

import java.util.ArrayList;
import java.util.List;

public class NewTabPageController implements View.OnLayoutChangeListener{

    /**
     * Decides whether the header may be shown; it is also required for long-press dragging.
     */
    private final boolean showHeader;

    /**
     * Passed negated to the adapter, and it blocks long-press dragging.
     */
    private final boolean isPrivate;

    private final Context context;

    private View rootView;

    /**
     * Kept so release() can remove the layout listener from the same view.
     */
    private View contentRoot;

    private final NewTabGridView gridView;

    private PageScrollHelper pageScroller;

    private final NewTabGridAdapter adapter;

    /**
     * Last content-root width seen. It starts at 0, so the first layout with a real width always
     * recomputes the columns.
     */
    private int lastWidth;

    /**
     * Set on long-press before the drag actually starts. Cleared by a drop, or by the delayed
     * start runnable when no drag begins.
     */
    private boolean isDragging = false;

    /**
     * True only after an ACTION_DOWN inside the header's vertical band, so a tap loads the page
     * only when both down and up land on the header.
     */
    private boolean headerPressed = false;

    /**
     * Of the three callbacks, only removal acts here; clicks are handled by the grid's own
     * listeners set in initialize().
     */
    private final NewTabGridAdapter.ItemActionListener adapterListener = new NewTabGridAdapter.ItemActionListener() {
        @Override
        public void onItemClick(NewTabItem item) {
            // do nothing here
        }

        @Override
        public void onItemLongClick(NewTabItem item) {

        }

        @Override
        public void onItemRemoved(NewTabItem item) {
            // Deletes the stored bookmark first, then drops the item from the adapter so the grid
            // updates without waiting for a reload.
            bookmarkManager.removeBookmark(BookmarkStore.toBookmark(item));
            adapter.removeItem(item);
        }
    };

    private NewTabBookmarkManager.BookmarkListener bookmarkListener = new NewTabBookmarkManager.BookmarkListener() {
        @Override
        public void onChanged() {
            scheduleRefresh();
        }
    };

    /**
     * Created on the constructing thread's looper. The refresh runnable, the content observer and
     * the delayed drag start all post to it.
     */
    private final Handler handler = new Handler();

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Reloads the adapter's data before notifying, so the grid redraws from fresh
            // contents.
            adapter.reload();
            adapter.notifyDataSetChanged();
        }
    };

    private NewTabBookmarkManager bookmarkManager;

    private final ContentObserver bookmarkObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Cancelling before posting collapses a burst of changes within 50 ms into one reload.
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 50);
        }
    };

    /**
     * Computed by updateColumns and reused by updateHeader, so changing the top padding keeps the
     * horizontal centring.
     */
    private int sidePadding;

    /**
     * Null until initialize() runs, which is why release() checks it.
     */
    private Subscription eventSubscription;

    private boolean isEditMode = false;

    private ImageView headerImage;

    private View hideHeader;

    public NewTabPageController(Context context, boolean isPrivate, boolean showHeader) {
        this.context = context;
        this.isPrivate = isPrivate;
        this.showHeader = showHeader;
        // The context must be an Activity here and in every later BrowserUiController lookup, or
        // the cast throws.
        contentRoot = BrowserUiController.getInstance((Activity) context).getContentRoot();
        contentRoot.addOnLayoutChangeListener(this);
        rootView = LayoutInflater.from(context).inflate(R.layout.new_tab_view, null);
        gridView = rootView.findViewById(R.id.gridview);
        headerImage = rootView.findViewById(R.id.tab_show_header);
        hideHeader = rootView.findViewById(R.id.tab_hide_header);
        // At this point adapter is still null and sidePadding is 0, so updateHeader sets only the
        // visibility and top padding. The adapter gets showHeader through its constructor, and
        // updateColumns corrects the side padding below.
        updateHeader(showHeader);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Columns are the screen width divided by the item width, rounded down; 1080 px with 270
        // px items gives 4.
        int count = metrics.widthPixels / context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width);
        adapter = new NewTabGridAdapter(context, !isPrivate, count, showHeader);
        adapter.setListener(adapterListener);
        gridView.setAdapter(adapter);
        gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        updateColumns(metrics.widthPixels);
        if (context instanceof MainActivity) {
            ((MainActivity) context).setOnToggleListener(new OnToggleListener() {
                @Override
                public void onToggle(boolean open) {
                    // Recomputed from the full display width, not the content root width that
                    // updateColumns uses.
                    int columnCount = context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width);
                    adapter.setColumnCount(columnCount);
                }
            });
        }
        bookmarkManager = NewTabBookmarkManager.getInstance(context);
        bookmarkManager.setEnabled(true);
        bookmarkManager.addListener(bookmarkListener);
    }

    public void initialize() {
        adapter.reload();
        // notifyForDescendants is false, so only changes reported for this exact URI trigger a
        // refresh.
        context.getContentResolver().registerContentObserver(BrowserContract.NewTab.contentUri, false, bookmarkObserver);
        RootView root = (RootView) BrowserUiController.getInstance((Activity) context).getContentRoot();
        root.addKeyboardListener(new RootView.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean visible) {
                // Pages created without a header never show one, whatever the keyboard does.
                if (showHeader) {
                    updateHeader(!visible);
                }
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final NewTabItem item = (NewTabItem) adapter.getItem(position);
                BrowserUiController.getInstance((Activity) context).getUrlBar().dismissSearchView();
                // In edit mode a tap edits the title instead of opening the site. The add and
                // bookmarks entries are fixed and cannot be edited.
                if (isEditMode) {
                    if (TextUtils.equals(item.url, "chrome-native://add_ntp/")
                            || TextUtils.equals(item.url, "chrome-native://bookmarks/")) {
                        return;
                    }
                    EditDialog.show(context, EditDialog.JS_ALTER_TITLE
                            , item.title, item.url, new EditDialog.OnInputConfirmListener() {
                                @Override
                                public boolean onConfirm(int type, String title
                                        , String url, boolean dialogClosed) {
                                    // The URL from the dialog identifies the bookmark and only its
                                    // title is written. The method returns true only when the
                                    // title actually changed; an empty title or URL shows a toast
                                    // and returns false.
                                    boolean modified = false;
                                    if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                                        BookmarkStore.BookmarkItem bookmarkItem = new BookmarkStore.BookmarkItem();
                                        bookmarkItem.url = url;
                                        bookmarkItem.title = title;
                                        if (!item.title.equals(title)) {
                                            BookmarkStore.updateTitleByUrl(context, bookmarkItem);
                                            item.title = title;
                                            adapter.notifyDataSetChanged();
                                            modified = true;
                                        }
                                    } else {
                                        Toast.makeText(context, R.string.tip_empty_input, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                    return modified;
                                }
                            });
                } else {
                    // Outside edit mode, a null item or one without a URL ignores the tap.
                    if (item == null || TextUtils.isEmpty(item.url)) {
                        return;
                    }
                    if (TextUtils.equals(item.url, "chrome-native://add_ntp/")) {
                        StatsHelper.logEvent("key_ntp_add");
                        Intent intent = new Intent(context, AddNtpActivity.class);
                        context.startActivity(intent);
                        // Unregistering and then registering leaves the observer registered once,
                        // so changes made while the add screen is open still schedule a refresh.
                        context.getContentResolver().unregisterContentObserver(bookmarkObserver);
                        context.getContentResolver().registerContentObserver(BrowserContract.NewTab.contentUri, false, bookmarkObserver);
                    } else if (TextUtils.equals(item.url, "chrome-native://bookmarks/")) {
                        StatsHelper.logEvent("key_ntp_bookemarks");
                        BrowserUiController.getInstance((Activity) context).openBookmarks();
                    } else {
                        BrowserConsole.getInstance(context).loadUrlInCurrentTab(item.url);
                        context.getContentResolver().unregisterContentObserver(bookmarkObserver);
                        context.getContentResolver().registerContentObserver(BrowserContract.NewTab.contentUri, false, bookmarkObserver);
                    }
                }


            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Dragging needs a non-private page with a header, an adapter that allows
                // dragging, and a URL progress view that is absent or not visible.
                if (!isPrivate && showHeader && adapter.isDragEnabled()) {
                    UrlProgressView progressView = BrowserUiController.getInstance((Activity) context).getProgressView();
                    if (progressView == null || progressView.getVisibility() != View.VISIBLE) {
                        // In edit mode the drag starts at once. Otherwise the browser chrome is
                        // hidden first and the drag starts after 100 ms.
                        boolean startAtOnce = isEditMode;
                        if (!isEditMode) {
                            NewTabItem item = (NewTabItem) adapter.getItem(position);
                            // A long-press on the add entry is consumed and does nothing.
                            if (item != null && !TextUtils.isEmpty(item.url) && TextUtils.equals(item.url,
                                    "chrome-native://add_ntp/")) {
                                return true;
                            }
                            BrowserUiController.getInstance((Activity) context).setChromeHidden(true);
                        }
                        isDragging = true;

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The last adapter position never starts a drag, so no drop will
                                // come to clear isDragging and it is cleared here. The drag is also
                                // skipped if a drop cleared isDragging during the delay.
                                if (position != adapter.getItems().size() - 1 && isDragging) {
                                    gridView.startEditMode(position);
                                } else {
                                    isDragging = false;
                                }
                            }
                        }, startAtOnce ? 0 :
                                100);
                    }
                }
                // Always returns true, which consumes the long-press so no item click follows it.
                return true;
            }
        });

        gridView.setOnDropListener(new DynamicGridView.OnDropListener() {
            @Override
            public void onDrop() {
                // A drop ends the grid's drag mode and clears the flag, which also cancels a start
                // still waiting in the handler.
                gridView.stopEditMode();
                isDragging = false;
            }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Header taps are tracked only when neither dragging nor editing and the header is
                // visible. Every ACTION_UP resets headerPressed and returns false, so the grid
                // still receives the event.
                if (!isDragging && !isEditMode && headerImage.getVisibility() == View.VISIBLE) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (headerPressed && event.getY() > headerImage.getTop() && event.getY() < headerImage.getTop() + headerImage.getHeight()) {
                            BrowserConsole.getInstance(context).loadUrlInCurrentTab("http://bbs.browser.example/cn/index.php?m=3g&c=thread&fid=24");
                        }
                        headerPressed = false;
                        return false;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (event.getY() > headerImage.getTop() && event.getY() < headerImage.getTop() + headerImage.getHeight()) {
                            headerPressed = true;
                        }
                    }
                }
                // On any ACTION_DOWN, a tap on empty grid space clears the URL bar's input focus.
                // The first child's size stands for one cell. With 10 children, 4 columns and
                // 250×200 px cells, y > 600 is below the last row; otherwise y > 400 with x > 500
                // is to the right of the two items in the partial row.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    BrowserUiController controller = BrowserUiController.getInstance((Activity) context);
                    if (controller != null) {
                        int height = gridView.getChildCount() == 0 ? 0 : gridView.getChildAt(0).getHeight();
                        int width = gridView.getChildCount() == 0 ? 0 : gridView.getChildAt(0).getWidth();
                        // tap below the last row, or right of the last item in the last row
                        if (event.getY() > height * (gridView.getChildCount() / gridView.getNumColumns() + 1)) {
                            if (controller.getUrlBar() != null) {
                                controller.getUrlBar().clearInputFocus();
                            }
                        } else if (event.getY() > height * (gridView.getChildCount() / gridView.getNumColumns()) && event.getX() > width * (gridView.getChildCount() % gridView.getNumColumns())) {
                            if (controller != null) {
                                controller.getUrlBar().clearInputFocus();
                            }
                        }
                    }
                }
                // Always returns false, so the grid's own scrolling and click handling still run.
                return false;
            }
        });

        // Each HomeTheme event is observed on the main thread, where it reapplies the header and
        // redraws the grid.
        eventSubscription = RxBus.getInstance().toObservable(HomeTheme.class)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(RxBus.mainThread())
                .subscribe(new rx.functions.Action1<HomeTheme>() {
                    @Override
                    public void call(HomeTheme event) {
                        updateHeader(showHeader);
                        adapter.notifyDataSetChanged();
                    }
                });

    }

    /**
     * Removes the layout listener, the bookmark listener, the content observer and the theme
     * subscription, which would otherwise keep this page alive. Call this once, when the page's
     * owner goes away.
     */
    public void release() {
        contentRoot.removeOnLayoutChangeListener(this);
        bookmarkManager.removeListener(bookmarkListener);
        context.getContentResolver().unregisterContentObserver(bookmarkObserver);
        if (eventSubscription != null) {
            eventSubscription.unsubscribe();
        }
    }


    /**
     * Only a change in width acts. The column update is posted to the content root, so it runs
     * after this layout callback returns rather than inside it.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, final int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final int width = right - left;
        if (lastWidth != width) {
            lastWidth = width;
            BrowserUiController controller = BrowserUiController.getInstance((Activity) context);
            if (controller != null && controller.getContentRoot() != null) {
                controller.getContentRoot().post(new Runnable() {
                    @Override
                    public void run() {
                        updateColumns(width);
                    }
                });
            }
        }
    }

    /**
     * 1080 px with 250 px items gives 4 columns and (1080 − 1000) / 2 = 40 px on each side. The
     * top padding is kept and the bottom padding is forced to 0.
     */
    private void updateColumns(int width) {
        int columns = width / context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width);
        gridView.setNumColumns(columns);
        sidePadding = (width - columns * context.getResources().getDimensionPixelSize(R.dimen.ntp_item_width)) / 2;
        gridView.setPadding(sidePadding, gridView.getPaddingTop(), sidePadding, 0);
    }


    public View getView() {
        return rootView;
    }

    /**
     * The scroll helper is created on first use and reused afterwards.
     */
    public void scrollPage(int style, boolean animated) {
        if (pageScroller == null) {
            pageScroller = new PageScrollHelper(context, gridView);
        }
        pageScroller.smoothScrollPage(style, animated);
    }

    /**
     * Cancels any pending refresh, so a burst of calls yields one reload 50 ms after the last one.
     */
    public void scheduleRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 50);
    }

    /**
     * Same as scheduleRefresh but with a caller-chosen delay, which also replaces a pending 50 ms
     * refresh.
     */
    public void scheduleRefreshDelayed(long delay) {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Returns true when the back press is consumed. During a drag it is simply swallowed.
     * Otherwise it stops the grid's edit mode, and it restores the chrome only when the page is in
     * edit mode.
     */
    public boolean handleBackPressed() {
        boolean isHandle = false;
        if (isDragging) {
            isHandle = true;
        } else {
            if (gridView.isEditMode()) {
                gridView.stopEditMode();
            }
            if (isEditMode) {
                BrowserUiController.getInstance((Activity) context).setChromeHidden(false);
                isHandle = true;
            }
        }
        return isHandle;
    }

    public void setEditMode(boolean enable) {
        if (enable) {
            enterEditMode();
        } else {
            // Any drag in progress is cancelled before edit mode ends, so the order saved
            // afterwards reflects only finished moves.
            if (isDragging) {
                gridView.cancelDrag();
            }
            exitEditMode();
        }
    }

    /**
     * Does nothing when already in edit mode.
     */
    private void enterEditMode() {
        if (!isEditMode) {
            isEditMode = true;
            if (adapter != null) {
                adapter.setEditMode(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns true only if edit mode was active. In that case it also starts a thread that saves
     * the changed order.
     */
    private boolean exitEditMode() {
        boolean ret = false;
        if (isEditMode) {
            isEditMode = false;
            if (adapter != null) {
                adapter.setEditMode(false);
                adapter.notifyDataSetChanged();
            }
            createSaveOrderThread().start();
            ret = true;
        }
        return ret;
    }

    private void updateHeader(boolean show) {
        // Both preferences default to true when unset. The header image is shown only when show
        // and the logo preference are both true, with 108 dp of top padding instead of 34 dp.
        boolean isShowLogo = PrefsUtil.getBooleanOrDefault(context, "custom_home_show_logo", true);
        boolean isBlackRoot = PrefsUtil.getBooleanOrDefault(context, "custom_home_color", true);
        if (show && isShowLogo) {
            headerImage.setImageDrawable(context.getResources().getDrawable(
                    isBlackRoot ? R.drawable.icon_header_black : R.drawable.icon_header_white));
            headerImage.setVisibility(View.VISIBLE);
            hideHeader.setVisibility(View.GONE);
            gridView.setPadding(sidePadding,
                    AppUtils.dpToPx(context, 108.0F), sidePadding, 0);
            if (adapter != null) {
                adapter.useNormalLayout();
            }
        } else {
            headerImage.setVisibility(View.GONE);
            hideHeader.setVisibility(View.VISIBLE);
            gridView.setPadding(sidePadding, AppUtils.dpToPx(context, 34.0F), sidePadding, 0);
            if (adapter != null) {
                // When the header is hidden, the compact item layout is used only if the logo
                // preference is on.
                if (isShowLogo) {
                    adapter.useCompactLayout();
                } else {
                    adapter.useNormalLayout();
                }

            }
        }
    }

    /**
     * Returns the thread unstarted; the caller starts it. It compares current and original items
     * position by position and saves nothing when their counts differ. An original item whose
     * order is Integer.MAX_VALUE is skipped; any other position whose order changed is written
     * through BookmarkStore.updateBookmark.
     */
    public Thread createSaveOrderThread() {

        return new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<NewTabItem> newList = adapter.getItems();
                List<Object> items = adapter.getOriginalItems();
                if (newList.size() == items.size()) {
                    for (int i = 0; i < items.size() && i < newList.size() && i < items.size(); i++) {
                        NewTabItem item = newList.get(i);
                        NewTabItem oldItem = (NewTabItem) items.get(i);
                        if (oldItem.order != Integer.MAX_VALUE && item.order != oldItem.order) {
                            BookmarkStore.updateBookmark(context, oldItem, item);
                        }
                    }
                }
            }
        });
    }
}
