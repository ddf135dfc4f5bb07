/*
 * History-based list. The provider calls queryItems at load time, so a subclass that overrides it
 * changes what is listed, and it converts each HistoryItem to a BookmarkItem with title and URL.
 * queryHistory is the shared content-resolver query, also used by RecentFragment.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.database.Cursor;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore.BookmarkItem;
import com.melsavio.browser_lite.model.HistoryItem;
import com.melsavio.browser_lite.util.CursorUtils;

import java.util.ArrayList;
import java.util.List;

public class FrequentFragment extends BaseNtpFragment {
    public FrequentFragment() {
        setItemProvider(new ItemProvider() {
            @Override
            public List<BookmarkItem> provideItems() {
                List<BookmarkItem> items = new ArrayList<>();
                List<HistoryItem> historyList = queryItems();
                if (historyList != null) {
                    for (HistoryItem item : historyList) {
                        BookmarkItem bookmarkItem = new BookmarkItem();
                        bookmarkItem.title = item.getTitle();
                        bookmarkItem.url = item.getUrl();
                        items.add(bookmarkItem);
                    }
                }
                return items;
            }
        });
    }

    protected List<HistoryItem> queryItems() {
        long now = System.currentTimeMillis();
        // 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, which is ten days and still fits in an int
        // before it is widened to long.
        long tenDaysAgo = now - 10 * 24 * 60 * 60 * 1000;
        return queryHistory(getContext(), tenDaysAgo, "visit");
    }


    static ArrayList<HistoryItem> queryHistory(Context context, long start, String orderBy) {
        ArrayList<HistoryItem> items = new ArrayList<>();
        String selection;
        // Selects rows whose created value is greater than start and sorts descending by the given
        // column, so "visit" puts the highest visit values first.
        selection = "created>" + start;
        String sortOrder = orderBy + " desc";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BrowserContract.History.contentUri, BrowserContract.History.projection, selection, null, sortOrder);
            if (cursor != null && cursor.moveToFirst())
                do {
                    // Rows that fromCursorWithFlag turns into null are skipped.
                    HistoryItem item = HistoryItem.fromCursorWithFlag(cursor);
                    if (item != null) {
                        items.add(item);
                    }
                } while (cursor.moveToNext());
        } catch (Exception e) {
            // a failed query leaves the list as collected so far
        } finally {
            // Closes the cursor on every path, including after an exception.
            CursorUtils.closeQuietly(cursor);
        }
        return items;
    }
}
