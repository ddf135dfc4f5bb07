/*
 * Lists the entries from the AdMark content URI and lets the user clear all of them after
 * confirming. onCreate binds the views, attaches an AdmarkAdapter and starts loader 1, whose
 * CursorLoader queries that URI. Each finished load swaps the cursor into the adapter and shows or
 * hides the empty view. After the next layout it also recolors the screen and the visible rows for
 * night or day mode. Deleting single entries is handled inside the adapter.
 */
package com.melsavio.browser_lite.setting;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.melsavio.browser_lite.BaseActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.EditDialog;

public class AdmarkActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    private ListView listView;
    private AdmarkAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admark);
        bindViews();
        setupAdapter();
    }

    private void bindViews() {
        listView = findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDividerHeight(0);
        // List dividers are removed because each row draws its own top and bottom dividers in the
        // adapter.
        listView.setDivider(null);

        emptyView = findViewById(android.R.id.empty);

        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
    }

    private void setupAdapter() {
        adapter = new AdmarkAdapter(this);
        listView.setAdapter(adapter);
        // Loader id 1 must match the case in applyCursor, which ignores results from any other id.
        getLoaderManager().initLoader(1, null, this);
    }

    /**
     * Only rows currently attached to the list are restyled, since getChildCount counts visible
     * children; rows built later get their style in the adapter's getView. The search panel is
     * recolored only in night mode and otherwise keeps its current color.
     */
    @SuppressWarnings({"deprecation", "ConstantConditions"})
    private void applyTheme() {
        int bgColor = getResources().getColor(R.color.nativepage_bg_color_night);
        int blueColor = getResources().getColor(R.color.native_page_tab_blue_bg),
                nightColor = getResources().getColor(R.color.native_page_tab_night_bg);
        findViewById(R.id.btn_container).setBackgroundColor(
                AppUtils.isNightMode ? nightColor : blueColor);
        if (AppUtils.isNightMode) {
            findViewById(R.id.search_panel).setBackgroundColor(nightColor);
        }
        listView.setBackgroundColor(AppUtils.isNightMode ? bgColor : Color.WHITE);
        if (adapter != null) {
            int childCount = listView.getChildCount();
            View layout;
            for (int i = 0; i < childCount; i++) {
                layout = listView.getChildAt(i);
                if (layout != null) {
                    adapter.setDarkStyle(layout, AppUtils.isNightMode);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_clear:
                // When the list has no rows, the button does nothing and no confirmation is shown.
                if (!adapter.isEmpty()) {
                    final EditDialog.InputDialog dialog = new EditDialog.InputDialog(this);
                    dialog.setTitleText(getString(R.string.string_delete_all));
                    dialog.setMessageText(getString(R.string.setting_admark_delete_all_confirm));
                    dialog.setOkButton(getString(R.string.string_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            adapter.clearAll();
                        }
                    });
                    dialog.show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        return new CursorLoader(this, BrowserContract.AdMark.contentUri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        applyCursor(loader, (Cursor) data);
    }

    public void applyCursor(Loader<Cursor> loader,
            Cursor cursor) {
        switch (loader.getId()) {
            case 1: {
                adapter.swapCursor(cursor);
                // Theming waits for the next global layout so that the rows for the new cursor
                // exist as children, and the listener removes itself so it runs once per load.
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        applyTheme();
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                // A null cursor is treated the same as an empty one and shows the empty view.
                if (cursor == null || cursor.getCount() == 0) {
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Swapping in null makes the adapter drop its reference to the cursor the loader is about
        // to release.
        adapter.swapCursor(null);
    }
}
