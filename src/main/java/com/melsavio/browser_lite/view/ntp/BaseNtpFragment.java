/*
 * List fragment base that shows items from an ItemProvider, flags the ones whose URL is already in
 * the bookmark store, and lets a row click add an item to that store. onActivityCreated styles the
 * list and starts the first load. loadItems runs the provider and the store lookup in an AsyncTask
 * and hands the result to showItems on the main thread. Subclasses must call setItemProvider; with
 * a null provider the load yields nothing. scheduleReload debounces reload requests to one load
 * 200 ms after the last.
 */
package com.melsavio.browser_lite.view.ntp;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore.BookmarkItem;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseNtpFragment extends ListFragment {
    protected NtpListAdapter adapter;
    private final Set<String> addedUrls = new HashSet<>();
    /**
     * Non-null while a load is in flight; loadItems checks it to keep loads from overlapping.
     */
    private AsyncTask<Void, Void, List<BookmarkItem>> loadTask;
    private ItemProvider itemProvider;

    private final Handler handler = new Handler();

    private final Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            loadItems();
        }
    };

    protected void setItemProvider(ItemProvider itemProvider) {
        this.itemProvider = itemProvider;
        assert this.itemProvider != null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int padding = AppUtils.dpToPx(getActivity(), 12);

        getListView().setPadding(padding, 0, padding, 0);
        Drawable divider = getResources().getDrawable(R.drawable.list_divider);
        getListView().setDivider(divider);
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        if (getView() != null) {
            getView().setBackgroundColor(getResources().getColor(R.color.common_bg_white));
        }
        setEmptyText(getString(R.string.add_ntp_empty_text));
        // Records every URL currently in the bookmark store; null entries in the store list are
        // skipped.
        List<BookmarkItem> bookmarks = BookmarkStore.getAllBookmarks(getActivity());
        if (bookmarks != null && !bookmarks.isEmpty()) {
            for (BookmarkItem item : bookmarks) {
                if (item != null) {
                    String url = item.url;
                    addedUrls.add(url);
                }
            }
        }
        loadItems();

        ((TextView) (getListView().getEmptyView())).setTextColor(getResources().getColor(android.R.color.black));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling also clears loadTask through onCancelled. Removing the callback stops a
        // pending reload from starting a new task after the fragment is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        addedUrls.clear();
        handler.removeCallbacks(reloadRunnable);
    }

    protected void loadItems() {
        // Only one load runs at a time. A call made while one is pending is scheduled again, so the
        // change it reports is still loaded.
        if (loadTask == null) {
            loadTask = new AsyncTask<Void, Void, List<BookmarkItem>>() {
                @Override
                protected List<BookmarkItem> doInBackground(Void... params) {
                    // Runs off the main thread. A null provider or a null provider result gives
                    // null, which setItems in showItems turns into an empty list.
                    List<BookmarkItem> items = null;
                    if (itemProvider != null) {
                        items = itemProvider.provideItems();
                    }

                    if (items != null) {
                        // For each stored bookmark, only the first item with the same URL is
                        // flagged saved, so a later duplicate in the list stays unflagged. With 3
                        // stored bookmarks and 20 items, at most 60 URL comparisons run.
                        List<BookmarkItem> localBookmarks = BookmarkStore.getAllBookmarks(getActivity());
                        for (BookmarkItem localBookmark : localBookmarks) {
                            for (BookmarkItem item : items) {
                                if (TextUtils.equals(item.url, localBookmark.url)) {
                                    item.saved = true;
                                    break;
                                }
                            }
                        }
                    }

                    return items;
                }

                @Override
                protected void onCancelled() {
                    loadTask = null;
                }

                @Override
                protected void onPostExecute(List<BookmarkItem> items) {
                    // A result that arrives after the activity is gone or finishing is dropped
                    // rather than shown.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    showItems(items);
                    loadTask = null;
                }
            }.execute();
        } else {
            // Retries 200 ms later; if the running load is still pending then, this repeats until
            // the load clears loadTask.
            scheduleReload();
        }
    }

    protected void showItems(List<BookmarkItem> items) {
        if (adapter == null) {
            adapter = new NtpListAdapter(getActivity());
            // The click listener is attached once, together with the adapter, and finds its item
            // from the row's tag set in NtpListAdapter.getView.
            adapter.setRowClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonListRow1 row = (CommonListRow1) v;
                    BookmarkItem bookmark = (BookmarkItem) v.getTag();
                    // Only an unsaved item is inserted, so clicking a saved row again writes
                    // nothing. After this branch the item is always saved, so the row shows the
                    // saved icon.
                    if (!bookmark.saved) {
                        bookmark.saved = true;
                        if (BaseNtpFragment.this instanceof BookmarkFragment) {
                            StatsHelper.logEvent("key_ntp_add_from_bookmarks");
                        } else if (BaseNtpFragment.this instanceof RecentFragment) {
                            StatsHelper.logEvent("key_ntp_add_frome_recent");
                        } else if (BaseNtpFragment.this instanceof FrequentFragment) {
                            StatsHelper.logEvent("key_ntp_add_from_frequent");
                        }
                        BookmarkStore.insertBookmark(getActivity(), bookmark);
                    }
                    if (bookmark.saved) {
                        row.setImageRight(R.drawable.tabbar_newtab_normal);
                    } else {
                        row.setImageRight(R.drawable.tabbar_newtab_pressed);
                    }
                }
            });
            setListAdapter(adapter);
        }
        // setItems replaces the adapter's contents but does not notify, so this explicit notify is
        // what redraws the list.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    public void scheduleReload() {
        // Skipped when detached, so no reload is posted for a fragment without an activity.
        if (getActivity() != null) {
            handler.removeCallbacks(reloadRunnable);
            handler.postDelayed(reloadRunnable, 200);
        }
    }

    public interface ItemProvider {
        List<BookmarkItem> provideItems();
    }
}
