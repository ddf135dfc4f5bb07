/*
 * Bookmark-tab list. Its provider runs on the load task's background thread and copies the title
 * and URL of each BrowserDataAccess entry into a new BookmarkItem, leaving saved for the base
 * class to fill. A null result from loadEntries gives an empty list.
 */
package com.melsavio.browser_lite.view.ntp;

import java.util.ArrayList;
import java.util.List;

import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore.BookmarkItem;
import com.melsavio.browser_lite.model.HistoryItem;

public class BookmarkFragment extends BaseNtpFragment {
    public BookmarkFragment() {
        setItemProvider(new ItemProvider() {
            @Override
            public List<BookmarkItem> provideItems() {
                List<BookmarkItem> items = new ArrayList<>();
                ArrayList<HistoryItem> bookmarks = BrowserDataAccess.loadEntries(getContext());
                if (bookmarks != null) {
                    for (HistoryItem item : bookmarks) {
                        BookmarkItem bi = new BookmarkItem();
                        bi.title = item.getTitle();
                        bi.url = item.getUrl();
                        items.add(bi);
                    }
                }
                return items;
            }
        });
    }
}
