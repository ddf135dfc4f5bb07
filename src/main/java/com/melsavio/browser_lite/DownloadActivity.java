/*
 * Shows the list of downloads, lets the user pick and delete entries in a selection mode, opens
 * the downloads folder and restyles itself for night mode. The first query runs in a
 * BackgroundTask from initData; only when it returns items does the screen register a content
 * observer on the downloads provider and a receiver for finished downloads. Both lead to message 1
 * on the handler, which queries again and rebinds the visible rows in place; the observer path is
 * throttled to one reload per 500 ms. onDestroy unregisters whichever of the two were registered.
 */
package com.melsavio.browser_lite;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.adapter.DownloadAdapter;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.download.DownloadFolderOpener;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;

import java.util.ArrayList;

public class DownloadActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Registered with notifyForDescendants true, so changes to single download rows under this URI
     * also reach onChange.
     */
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    private ListView listView;
    private DownloadAdapter adapter;
    private View emptyView;
    /**
     * Stays null, like receiver, unless the first query returned items; onDestroy uses that to
     * know what to unregister.
     */
    private DownloadContentObserver observer;
    private DownloadReceiver receiver;
    private TextView allBtn;
    private TextView delBtn;
    private TextView editBtn;
    private TextView titleView;
    private TextView openDirBtn;
    private DownloadController downloadController;

    /**
     * Milliseconds of the last reload let through by scheduleRefresh; 0 lets the first change
     * through at once.
     */
    private long lastRefreshTime = 0;

    /**
     * Created as the activity is built, so messages run on that thread: what 1 reloads the list
     * and what 2 finishes the activity. It is public and handed to DownloadFolderOpener, so
     * messages can come from outside this class.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    loadDownloads();
                    break;
                case 2:
                    finish();
                    break;
            }
        }

        private void loadDownloads() {
            new BackgroundTask<Void, Void, ArrayList<DownloadInfo>>() {

                @Override
                protected ArrayList<DownloadInfo> doInBackground(Void... params) {
                    return queryItems(params);
                }

                @Override
                protected void onPostExecute(ArrayList<DownloadInfo> items) {
                    showItems(items);
                }

                protected ArrayList<DownloadInfo> queryItems(Void... params) {
                    return downloadController.queryDownloads(null);
                }

                protected void showItems(ArrayList<DownloadInfo> items) {
                    // A list with at least one item replaces the adapter's items; a null or empty
                    // list is still handed to the adapter, and the empty view is shown.
                    if (null != items && items.size() >= 1) {
                        emptyView.setVisibility(View.GONE);
                        adapter.setItems(items);
                        int childCount = listView.getChildCount();
                        // No rows are laid out yet, so there is nothing to rebind; setItems above
                        // already holds the new data.
                        if(childCount == 0){
                            return;
                        }
                        // Update the visible rows in place
                        ArrayList<DownloadInfo> curItems = adapter.getItems();
                        // The in-place pass runs only when every item has a visible row, for
                        // example 3 items and 3 child views; a longer list relies on setItems
                        // alone.
                        if(null != curItems && curItems.size() >= 1 && curItems.size() == childCount){
                            for(int i = 0 ; i < childCount ; i++){
                                View view = listView.getChildAt(i);
                                if(null != view){
                                    // Each row's tag holds the item it was last bound to; its
                                    // download id finds the fresh copy, which is bound to the row
                                    // and also replaces entry i of the adapter's list.
                                    DownloadInfo tag = (DownloadInfo)view.getTag();
                                    if(null != tag){
                                        DownloadInfo item = findItemById(items, tag.getDownloadId());
                                        if(null != item){
                                            adapter.bindRow(view , item);
                                            curItems.set(i , item);
                                        }
                                    }
                                }
                            }
                            
                        }
                    } else {
                        adapter.setItems(items);
                        listView.setEmptyView(emptyView);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                
                private DownloadInfo findItemById(ArrayList<DownloadInfo> items, int downloadId){
                    // Id 0 counts as no id and matches nothing; otherwise the first item with an
                    // equal id is returned.
                    if(null == items || items.size() < 1 || downloadId == 0){
                        return null;
                    }
                    for(DownloadInfo item : items){
                        if(item.getDownloadId() == downloadId){
                            return item;
                        }
                    }
                    return null;
                }

            }.start();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        initViews();
        initData();
        applyTheme();
    }

    private void initViews() {
        listView = findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        emptyView = findViewById(android.R.id.empty);
        allBtn = findViewById(R.id.btn_all);
        delBtn = findViewById(R.id.btn_del);
        editBtn = findViewById(R.id.btn_edit);
        titleView = findViewById(R.id.title);
        openDirBtn = findViewById(R.id.btn_open_downloads_dir);
        allBtn.setOnClickListener(this);
        delBtn.setOnClickListener(this);
        editBtn.setOnClickListener(this);
        openDirBtn.setOnClickListener(this);

        findViewById(R.id.back).setOnClickListener(this);

        // Returning true consumes touch events that reach the list itself, so its own onTouchEvent
        // runs only while selection mode is on.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return adapter == null || !adapter.isSelectionMode();
            }
        });

        // 12 dp converted to pixels pads the left edge only.
        int leftPadding = AppUtils.dpToPx(this, 12.0F);
        listView.setPadding(leftPadding, 0, 0, 0);

    }

    private void initData() {
        downloadController = DownloadController.getInstance();
        adapter = new DownloadAdapter(this);
        listView.setAdapter(adapter);
        new BackgroundTask<Void, Void, ArrayList<DownloadInfo>>() {

            @Override
            protected ArrayList<DownloadInfo> doInBackground(Void... params) {
                return queryItems(params);
            }

            @Override
            protected void onPostExecute(ArrayList<DownloadInfo> items) {
                showItems(items);
            }

            protected ArrayList<DownloadInfo> queryItems(Void... params) {
                return downloadController.queryDownloads(null);
            }

            protected void showItems(ArrayList<DownloadInfo> items) {
                // A screen left before this first query returned registers nothing.
                if (isDestroyed()) {
                    return;
                }
                if (null != items && items.size() >= 1) {
                    emptyView.setVisibility(View.GONE);
                    adapter.setItems(items);
                    // Live updates are set up only here, after a non-empty first result; a screen
                    // that opened with no downloads is not refreshed by later changes. A null
                    // handler makes onChange run on a binder thread.
                    observer = new DownloadContentObserver(null);
                    getContentResolver().registerContentObserver(DOWNLOADS_URI, true, observer);
                    receiver = new DownloadReceiver();
                    IntentFilter filter = new IntentFilter(
                            DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    registerReceiver(receiver, filter);
                } else {
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

        }.start();

        adapter.setSelectionListener(new DownloadAdapter.SelectionListener() {
            @Override
            public void onSelectionChanged(int count, int total) {
                // With 3 selected of 3 the button offers cancel-all; with 0 of 0 it does too,
                // since count >= total, while delete stays off because count is 0.
                if(count >= total){
                    allBtn.setText(R.string.string_all_cancel);
                }else {
                    allBtn.setText(R.string.string_all);
                }
                if (count > 0) {
                    delBtn.setEnabled(true);
                } else {
                    delBtn.setEnabled(false);
                }
            }
        });
    }


    /**
     * Colors follow the static AppUtils.isNightMode flag at call time, read through the base
     * context's resources.
     */
    public void applyTheme(){
        Context context = getBaseContext();
        listView.setBackgroundColor(AppUtils.isNightMode ?
                        context.getResources().getColor(R.color.nativepage_bg_color_night) :
                        Color.WHITE);
        listView.setDivider(AppUtils.isNightMode ? new ColorDrawable(context.getResources().getColor(R.color.list_diver_night)) : new ColorDrawable(context.getResources().getColor(R.color.wrench_pager_menu_pager_indicator_diver_day)));
        listView.setDividerHeight(1);
        findViewById(R.id.title_view).setBackgroundColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_bg) : context.getResources().getColor(R.color.native_page_tab_blue_bg));
        emptyView.setBackgroundColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.nativepage_bg_color_night) : Color.WHITE);
        titleView.setTextColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_text_color) : context.getResources().getColor(R.color.white));
        allBtn.setTextColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_text_color) : Color.WHITE);
        delBtn.setTextColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_text_color) : Color.WHITE);
        editBtn.setTextColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_text_color) : Color.WHITE);
        openDirBtn.setTextColor(AppUtils.isNightMode ? context.getResources().getColor(R.color.native_page_tab_night_text_color) : Color.WHITE);

        //list view
        if(null != adapter){
            // Only rows currently attached to the list are restyled here.
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = listView.getChildAt(i);
                if (null != view) {
                    DownloadAdapter.setRowDarkStyle(view, AppUtils.isNightMode);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_edit:
                // Each toggle resets the all label and disables delete, then swaps the toolbar:
                // select-all and delete in selection mode, the open-folder button otherwise.
                adapter.setSelectionMode(!adapter.isSelectionMode());
                allBtn.setText(R.string.string_all);
                delBtn.setEnabled(false);
                if (adapter.isSelectionMode()) {
                    allBtn.setVisibility(View.VISIBLE);
                    delBtn.setVisibility(View.VISIBLE);
                    openDirBtn.setVisibility(View.GONE);
                    editBtn.setText(R.string.string_complete);
                } else {
                    allBtn.setVisibility(View.GONE);
                    delBtn.setVisibility(View.GONE);
                    openDirBtn.setVisibility(View.VISIBLE);
                    editBtn.setText(R.string.string_edit);
                }
                break;
            case R.id.btn_open_downloads_dir:
                StatsHelper.logEvent("key_downloads_browse_directory");
                // The handler is passed so the opener can post to it; a message with what 2 would
                // close this screen.
                DownloadFolderOpener opener = new DownloadFolderOpener(this, handler);
                opener.openDownloadsFolder();
                break;
            case R.id.btn_all:
                // Flips between all and none, then reads the state back to set the label and the
                // delete button.
                adapter.selectAll(!adapter.isAllSelected());
                if(adapter.isAllSelected()){
                    allBtn.setText(R.string.string_all_cancel);
                    delBtn.setEnabled(true);
                }else {
                    allBtn.setText(R.string.string_all);
                    delBtn.setEnabled(false);
                }
                break;
            case R.id.btn_del:
                // After deleting, selection mode ends and the normal toolbar returns; an adapter
                // left with no items switches the list to its empty view.
                adapter.deleteSelected();
                adapter.setSelectionMode(false);
                allBtn.setText(R.string.string_all);
                allBtn.setVisibility(View.GONE);
                delBtn.setEnabled(false);
                delBtn.setVisibility(View.GONE);
                editBtn.setText(R.string.string_edit);
                openDirBtn.setVisibility(View.VISIBLE);
                ArrayList<DownloadInfo> items = adapter.getItems();
                if(null == items || items.size() < 1){
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only registrations made in initData are non-null here, and each is nulled after removal
        // so a second pass finds nothing to remove; exceptions from unregistering are swallowed.
        try {
            if (null != observer) {
                getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
            if (null != receiver) {
                unregisterReceiver(receiver);
                receiver = null;
            }
        } catch (Exception t) {
        }
    }


    /**
     * Throttles observer-driven reloads: with the last at 1000 ms, a change at 1300 is dropped and
     * queues nothing for later, while one at 1600 passes (600 > 500) and becomes the new mark.
     * removeMessages keeps at most one reload pending.
     */
    private void scheduleRefresh() {
        long now = System.currentTimeMillis();
        if (now - lastRefreshTime > 500) {
            lastRefreshTime = now;
            handler.removeMessages(1);
            handler.sendEmptyMessage(1);
        }
    }

    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                // -1 marks a broadcast without an id, which is ignored.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != -1L) {
                    // Only refresh for downloads tracked here.
                    if (downloadController.isDownloadTracked(downloadId)) {
                        // This path skips the 500 ms throttle, so a tracked download that finishes
                        // reloads the list at once.
                        handler.removeMessages(1);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    /**
     * Bridges provider changes to scheduleRefresh, which only posts to the handler, so no list
     * work runs on the observer's thread.
     */
    class DownloadContentObserver extends ContentObserver {

        public DownloadContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            scheduleRefresh();
        }
    }


}
