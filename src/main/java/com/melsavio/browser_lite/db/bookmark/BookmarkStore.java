/*
 * Stores bookmarks as rows of url, title and thumb in the content provider at NewTab.contentUri,
 * reached through the context's ContentResolver. Insert and delete first call hasBookmark, which
 * matches rows by exact url. So insert adds nothing when the url is already there, and delete does
 * nothing when it is missing, yet both still report success in that case. Provider exceptions in
 * each method are logged through AppUtils and turned into a false result or a partial or empty
 * list instead of being thrown. toBookmark turns a NewTabItem into the url and title that the
 * url-based methods need.
 */
package com.melsavio.browser_lite.db.bookmark;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melsavio.browser_lite.db.BrowserContract.NewTab;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.browser_lite.view.ntp.NewTabItem;

import java.util.ArrayList;
import java.util.List;

public class BookmarkStore {

    /**
     * getAllBookmarks reads columns by position (0 id, 1 url, 2 title, 3 thumb), so reordering
     * this array shifts every field it fills.
     */
    private static final String[] projection = new String[]{
            "_id",
            "url",
            "title",
            "thumb",
    };

    /**
     * Returns true when the url already exists or the insert returned a row uri, and false only
     * when the provider returned null or threw.
     */
    public static boolean insertBookmark(Context context, BookmarkItem bookmarkItem) {
        boolean result = true;

        assert bookmarkItem != null;
        if (!hasBookmark(context,bookmarkItem)) {
            ContentValues values = new ContentValues();
            values.put("url", bookmarkItem.url);
            values.put("title", bookmarkItem.title);
            values.put("thumb", bookmarkItem.thumb);
            Uri uri = null;
            try {
                uri = context.getContentResolver().insert(NewTab.contentUri, values);
            } catch (Exception e) {
                AppUtils.logError(e);
            }
            // A thrown insert leaves uri null, so the result becomes false.
            result = (uri != null);
        }

        return result;
    }

    /**
     * Matches rows by url, so every row with that url gets the new title. The url is written back
     * unchanged and thumb is left untouched. Returns true when at least one row changed.
     */
    public static boolean updateTitleByUrl(Context context, BookmarkItem bookmarkItem){
        boolean result = false;

        assert bookmarkItem != null;

        String selection = "url=?";
        String[] selectionArgs = new String[]{bookmarkItem.url};

        ContentValues values = new ContentValues();
        values.put("url", bookmarkItem.url);
        values.put("title", bookmarkItem.title);


        int count = 0;
        try {
            count = context.getContentResolver().update(NewTab.contentUri, values, selection, selectionArgs);
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        result = count > 0;


        return result;
    }

    /**
     * Returns true when no row has the url, since there is nothing to delete, or when at least one
     * row was deleted. Returns false when the delete removed none or threw.
     */
    public static boolean deleteBookmark(Context context, BookmarkItem bookmarkItem) {
        boolean result = true;

        assert bookmarkItem != null;

        if (hasBookmark(context,bookmarkItem)){

            String selection = "url=?";
            String[] selectionArgs = new String[]{bookmarkItem.url};

            int count = 0;
            try {
                count = context.getContentResolver().delete(NewTab.contentUri, selection, selectionArgs);
            } catch (Exception e) {
                AppUtils.logError(e);
            }

            result = count > 0;
        }
        return result;
    }

    /**
     * True only when the query gives a non-null cursor with one or more rows. A null cursor or a
     * thrown query gives false.
     */
    public static boolean hasBookmark(Context context, BookmarkItem bookmarkItem){
        boolean result = true;
        Cursor cursor = null;
        String selection = "url=?";
        String[] selectionArgs = new String[]{bookmarkItem.url};
        try {
            cursor = context.getContentResolver().query(NewTab.contentUri, null, selection, selectionArgs, null);
            result = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            AppUtils.logError(e);
            result = false;
        }finally {
            // Closing in finally releases the cursor on both the success and the exception path.
            CursorUtils.closeQuietly(cursor);
        }


        return result;
    }

    /**
     * Finds the row by oldItem's id rather than its url, so the url itself can change. All three
     * stored columns are overwritten from newItem.
     */
    public static boolean updateBookmark(Context context, NewTabItem oldItem, NewTabItem newItem) {
        boolean result = false;
        String selection = "_id=" + "'" + oldItem.id + "'";

        ContentValues values = new ContentValues();
        values.put("url", newItem.url);
        values.put("title", newItem.title);
        values.put("thumb", newItem.thumb);

        int count = 0;
        try {
            count = context.getContentResolver().update(NewTab.contentUri, values, selection, null);
        } catch (Exception e) {
            AppUtils.logError(e);
        }

        result = count > 0;
        return result;
    }

    /**
     * Returns bookmarks in ascending _id order, each marked saved. If reading fails partway, the
     * list keeps the rows read before the exception.
     */
    public static List<BookmarkItem> getAllBookmarks(Context context) {
        Cursor cursor = null;
        List<BookmarkItem> list = new ArrayList<BookmarkItem>();

        try {

            String sortOrder = "_id ASC";
            cursor = context.getContentResolver().query(NewTab.contentUri, projection, null, null, sortOrder);
            // moveToFirst is false for an empty result, so an empty table gives an empty list.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int index = 0;
                    int id = cursor.getInt(index++);
                    String url = cursor.getString(index++);
                    String title = cursor.getString(index++);
                    String thumb = cursor.getString(index++);

                    BookmarkItem item = new BookmarkItem();
                    item.id = id;
                    item.url = url;
                    item.title = title;
                    item.saved = true;
                    item.thumb = thumb;

                    list.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return list;
    }

    /**
     * Holder for one bookmark row. saved is set to true only by getAllBookmarks.
     */
    public static class BookmarkItem {
        public int id;
        public String title;
        public String url;
        public String thumb;
        public boolean saved;
    }

    /**
     * Copies only title and url, so id stays 0 and thumb null. That is enough for the url-based
     * lookups, but inserting the result stores a null thumb.
     */
    public static BookmarkItem toBookmark(NewTabItem newTabItem) {
        BookmarkItem bookmarkItem = new BookmarkItem();
        bookmarkItem.title = newTabItem.title;
        bookmarkItem.url = newTabItem.url;
        return bookmarkItem;
    }
}
