/*
 * Shows a flat list of bookmarks read through a CursorLoader from the bookmarks content URI, with
 * an edit mode that reveals a delete-all button. onCreate inflates the views, then creates the
 * BookmarkAdapter and starts loader 1. Each finished load goes from onLoadFinished to
 * onCursorLoaded, which swaps the cursor into the adapter, toggles the empty view and schedules
 * applyTheme for the next layout pass. The back button, the edit button and the delete-all dialog
 * all set the same three pieces of state: the adapter's edit mode, deleteAllButton's visibility
 * and editButton's label.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.BaseActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.EditDialog;

/**
 * Implements the raw LoaderCallbacks type, so the loader result arrives as Object and has to be
 * cast to Cursor in onLoadFinished.
 */
public class BookmarkActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Created in initAdapterAndLoader, so it is set once onCreate returns; the click and touch
     * handlers still check it for null.
     */
    private BookmarkAdapter adapter;
    private ListView listView;
    private View emptyView;
    private TextView editButton;
    private TextView deleteAllButton;
    private TextView titleText;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initAdapterAndLoader();
    }

    /**
     * 初始化所有视图
     */
    private void initViews() {
        // Inflated with no parent and kept in rootView so applyTheme can recolour the root
        // background later.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_bookmarks, null, false);
        setContentView(rootView);

        findViewById(R.id.back).setOnClickListener(clickListener);

        listView = rootView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // The 12dp side padding, together with SCROLLBARS_OUTSIDE_OVERLAY, puts the scrollbar in
        // the padding area instead of over the rows.
        int padding = AppUtils.dpToPx(this, 12.0F);
        listView.setPadding(padding, 0, padding, 0);
        emptyView = rootView.findViewById(android.R.id.empty);
        titleText = rootView.findViewById(R.id.title_text);
        deleteAllButton = rootView.findViewById(R.id.btn_del_all);
        deleteAllButton.setOnClickListener(clickListener);
        editButton = rootView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(clickListener);

        // Outside edit mode, each touch on the list is also passed to the activity's onTouchEvent,
        // and its result decides whether the list still handles the event; in edit mode false is
        // returned, so the list handles the touch on its own.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (adapter != null && adapter.isEditMode()) {
                    return false;
                }
                return onTouchEvent(event);
            }
        });
    }

    /**
     * 初始化Adapter和Loader
     */
    private void initAdapterAndLoader() {
        adapter = new BookmarkAdapter(this);
        listView.setAdapter(adapter);
        // Loader id 1 must match the case in onCursorLoaded, which ignores any other id; passing
        // this as the callbacks routes the result to onLoadFinished.
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * 夜间和日间模式适配
     */
    private void applyTheme() {
        // Night mode is read from preferences on every call and defaults to day when the key is
        // absent.
        boolean night_mode = PrefsUtil.getBooleanOrDefault(this, "isNightMode", false);
        int night_root_bg_color = getResources().getColor(R.color.nativepage_bg_color_night);
        int night_tab_text_color = getResources().getColor(R.color.native_page_tab_night_text_color);
        int night_tab_bg = getResources().getColor(R.color.native_page_tab_night_bg);
        int normal_tab_bg = getResources().getColor(R.color.native_page_tab_blue_bg);

        findViewById(R.id.title_view).setBackgroundColor(night_mode ? night_tab_bg : normal_tab_bg);
        titleText.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);

        rootView.setBackgroundColor(night_mode ? night_root_bg_color : Color.WHITE);
        listView.setBackgroundColor(night_mode ? night_root_bg_color : Color.WHITE);
        listView.setDivider(night_mode ? new ColorDrawable(getResources().getColor(R.color.list_diver_night)) : new ColorDrawable(getResources().getColor(R.color.wrench_pager_menu_pager_indicator_diver_day)));
        listView.setDividerHeight(1);
        emptyView.setBackgroundColor(night_mode ? night_root_bg_color : Color.WHITE);
        deleteAllButton.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);
        editButton.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);
        // This loop reaches only the rows already attached to the ListView, which is why
        // applyTheme runs from a layout listener after a load.
        if (adapter != null) {
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = listView.getChildAt(i);
                if (view != null) {
                    BookmarkAdapter.setRowDarkStyle(view, night_mode);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode and restores the toolbar; the activity closes only when it
        // is not editing.
        if (adapter.isEditMode()) {
            adapter.setEditMode(false);
            deleteAllButton.setVisibility(View.GONE);
            editButton.setText(R.string.string_edit);
        } else {
            super.onBackPressed();
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (adapter == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.back:
                    BookmarkActivity.this.onBackPressed();
                    break;
                case R.id.btn_edit:
                    adapter.setEditMode(!adapter.isEditMode());
                    if (adapter.isEditMode()) {
                        deleteAllButton.setVisibility(View.VISIBLE);
                        editButton.setText(R.string.string_complete);
                    } else {
                        deleteAllButton.setVisibility(View.GONE);
                        editButton.setText(R.string.string_edit);
                    }
                    break;
                case R.id.btn_del_all:
                    // With no rows there is nothing to delete, so a toast is shown instead of the
                    // confirmation dialog.
                    if (adapter.isEmpty()) {
                        Toast.makeText(BookmarkActivity.this, R.string.bookmark_delete_no_item, Toast.LENGTH_SHORT).show();
                    } else {
                        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(BookmarkActivity.this);
                        dialog.setTitleText(BookmarkActivity.this.getString(R.string.string_delete_all));
                        dialog.setMessageText(BookmarkActivity.this.getString(R.string.bookmark_delete_all_confirm));
                        dialog.setOkButton(BookmarkActivity.this.getString(R.string.string_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // On confirm the dialog is dismissed, every bookmark is cleared
                                // through the adapter, and edit mode is left the same way
                                // onBackPressed leaves it.
                                StatsHelper.logEvent("key_bookmarks_remove_all");
                                dialog.dismiss();
                                adapter.clearAllBookmarks();
                                adapter.setEditMode(false);
                                deleteAllButton.setVisibility(View.GONE);
                                editButton.setText(R.string.string_edit);
                            }
                        });
                        dialog.show();
                    }
                    break;
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every bookmark row with the contract's projection, with no selection, arguments
        // or sort order.
        return new CursorLoader(this, BrowserContract.Bookmarks.contentUri, BrowserContract.Bookmarks.projection, null, null, null);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(cursor);
                // applyTheme waits for the next global layout so the new rows exist as list
                // children; the listener removes itself, so it runs once per load.
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        applyTheme();
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // A null or zero-count cursor shows the empty view; setEmptyView also makes the
                // ListView hide itself while the adapter is empty.
                if (cursor == null || cursor.getCount() == 0) {
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void onLoaderReset(Loader loader) {
        // Swapping in null when the loader resets makes the adapter stop using the old cursor.
        adapter.swapCursor(null);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The cast to Cursor holds because onCreateLoader only ever returns a CursorLoader.
     */
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }
}
