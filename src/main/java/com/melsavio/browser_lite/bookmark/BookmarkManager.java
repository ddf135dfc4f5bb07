/*
 * Wraps the provider's bookmark rows behind BookmarkId and BookmarkItem. Every read goes through
 * query, which reads the folder URI, the bookmark URI or both, and merges the results by _id.
 * Every write goes through insertRow, updateRow or removeRow, which try both URIs where a row
 * could be either kind. The public edit methods tell listeners and observers after a write that
 * changed a row. The package-level row methods used by sync do not, so sync sends notifyReset
 * through reload. One instance per application context is shared through getInstance.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.BrowserProvider;
import com.melsavio.browser_lite.util.CursorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The bookmark folder tree, kept in the provider's bookmarks table: folders under
 * Bookmarks.folderUri, bookmarks under Bookmarks.contentUri, linked by parent_id. Children are
 * kept in id order, so an item added or moved goes to the end of its folder. Rows that came from
 * the other device through sync are external: their ids have type 1 and they are read-only; the
 * external folder at the root is the pad folder.
 */
public class BookmarkManager {

    public interface BookmarkListener {
        void onBookmarkChanged();

        void onBookmarkReset();
    }

    /**
     * Replaced when getInstance is called with a different application context; listeners and
     * observers registered on the old instance stay with it.
     */
    private static BookmarkManager instance;

    private final Context context;
    /**
     * Copy-on-write, so a listener may remove itself during notification without disturbing the
     * loop.
     */
    private final List<BookmarkListener> listeners = new CopyOnWriteArrayList<>();
    private final List<BookmarkObserver> observers = new CopyOnWriteArrayList<>();

    private BookmarkManager(Context context) {
        this.context = context;
    }

    public static synchronized BookmarkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing application contexts lets every activity of the app share one instance.
        if (instance == null || instance.context != app) {
            instance = new BookmarkManager(app);
        }
        return instance;
    }

    public void addListener(BookmarkListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BookmarkListener listener) {
        listeners.remove(listener);
    }

    public void addObserver(BookmarkObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public BookmarkId getRootFolderId() {
        // The root id is never external, so its type is 0.
        return new BookmarkId(BrowserProvider.ROOT_ID, 0);
    }

    public BookmarkItem getBookmarkItem(BookmarkId id) {
        // Both tables are read because the id may be a folder or a bookmark. Only the numeric id
        // is used; the returned item's type is rebuilt from the row.
        List<BookmarkItem> items = query("_id=?", new String[]{String.valueOf(id.getId())}, true, true);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The folders and/or bookmarks directly inside parentId, in id order. The list is the
     * caller's own.
     */
    public List<BookmarkId> getChildIds(BookmarkId parentId, boolean folders, boolean bookmarks) {
        List<BookmarkId> ids = new ArrayList<>();
        // Only the numeric id selects rows, so a parent id of either type finds the same children.
        for (BookmarkItem item : query("parent_id=?", new String[]{String.valueOf(parentId.getId())},
                folders, bookmarks)) {
            ids.add(item.getId());
        }
        return ids;
    }

    public List<BookmarkItem> getChildItems(BookmarkId parentId) {
        return query("parent_id=?", new String[]{String.valueOf(parentId.getId())}, true, true);
    }

    /**
     * Items are kept in id order, so the new folder goes last whatever index is given.
     */
    public BookmarkItem createFolder(BookmarkId parentId, int index, String title) {
        // When the provider refuses the insert, this returns null and no one is told. Otherwise
        // the item is read back, so fields such as created come from the stored row.
        BookmarkId id = insertRow(parentId, title, null, true, false);
        if (id == null) {
            return null;
        }
        notifyChanged();
        return getBookmarkItem(id);
    }

    public BookmarkItem addBookmark(BookmarkId parentId, int index, String title, String url) {
        BookmarkId id = insertRow(parentId, title, url, false, false);
        if (id == null) {
            return null;
        }
        notifyChanged();
        return getBookmarkItem(id);
    }

    public void renameFolder(BookmarkId id, String title) {
        setTitle(id, title);
    }

    public void setTitle(BookmarkId id, String title) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        // Both tables are updated because the id may name a bookmark or a folder. Listeners hear
        // only if some row matched.
        if (updateRow(id, cv, true)) {
            notifyChanged();
        }
    }

    /**
     * Only bookmarks carry a URL; for a folder this does nothing.
     */
    public void setUrl(BookmarkId id, String url) {
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        // With folders false only the bookmark table is updated, so a folder id matches nothing
        // and no one is notified.
        if (updateRow(id, cv, false)) {
            notifyChanged();
        }
    }

    /**
     * Moves the item into newParentId, at its end (items are kept in id order).
     */
    public void moveItem(BookmarkId id, BookmarkId newParentId, int index) {
        ContentValues cv = new ContentValues();
        // Only parent_id is written; both tables are tried because the item may be a folder or a
        // bookmark.
        cv.put("parent_id", newParentId.getId());
        if (updateRow(id, cv, true)) {
            notifyChanged();
        }
    }

    /**
     * Deletes the item; a folder goes with everything inside it.
     */
    public void deleteItem(BookmarkId id) {
        // Notifies only if the item's own row was deleted; children deleted on the way do not
        // count.
        if (removeRow(id)) {
            notifyChanged();
        }
    }

    /**
     * True for the pad folder, the external folder at the root. With inside, also for the
     * folders within it.
     */
    public boolean isPadFolder(BookmarkId id, boolean inside) {
        // The type check comes first, so a local id costs no query.
        if (!isExternalItem(id)) {
            return false;
        }
        BookmarkItem item = getBookmarkItem(id);
        if (item == null || !item.isFolder()) {
            return false;
        }
        // Without inside, only a folder whose parent is the root qualifies. An external folder
        // with parent_id ROOT_ID is the pad folder; an external folder nested inside it is not.
        return inside || item.getParentId().getId() == BrowserProvider.ROOT_ID;
    }

    public boolean isReadOnlyFolder(BookmarkId id) {
        return isExternalItem(id);
    }

    public boolean isExternalItem(BookmarkId id) {
        // A null id counts as local.
        return id != null && id.getType() == 1;
    }

    // ---- used by the sync store; these do not tell the listeners ----

    BookmarkId insertRow(BookmarkId parentId, String title, String url, boolean folder, boolean external) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        // Folders get no url column, even when a url is passed.
        if (!folder) {
            cv.put("url", url);
        }
        cv.put("parent_id", parentId.getId());
        cv.put("created", System.currentTimeMillis());
        // The external flag in type_marks is what lets read rebuild this row's id with type 1.
        cv.put("type_marks", external ? BrowserProvider.TYPE_EXTERNAL : 0);
        // The URI picks the table. parseId reads the new _id from the last segment of the returned
        // URI, and a null URI means the insert failed.
        Uri uri = context.getContentResolver().insert(folder ? BrowserContract.Bookmarks.folderUri
                : BrowserContract.Bookmarks.contentUri, cv);
        if (uri == null) {
            return null;
        }
        // The type matches what read will give the same row: 1 for external, 0 otherwise.
        return new BookmarkId((int) ContentUris.parseId(uri), external ? 1 : 0);
    }

    boolean removeRow(BookmarkId id) {
        // Children are removed depth-first before the row itself, so no row is left pointing at a
        // deleted parent. For a bookmark the child list is empty.
        for (BookmarkId child : getChildIds(id, true, true)) {
            removeRow(child);
        }
        String[] args = new String[]{String.valueOf(id.getId())};
        ContentResolver cr = context.getContentResolver();
        // The id is deleted from both URIs because its kind is unknown. The result is true if
        // either delete removed a row.
        return cr.delete(BrowserContract.Bookmarks.contentUri, "_id=?", args)
                + cr.delete(BrowserContract.Bookmarks.folderUri, "_id=?", args) > 0;
    }

    /**
     * Only listeners hear a reset. Observers are not told, so sync's own writes never set the
     * local-change flag.
     */
    void notifyReset() {
        for (BookmarkListener listener : listeners) {
            listener.onBookmarkReset();
        }
    }

    /**
     * Listeners are told first, then observers.
     */
    private void notifyChanged() {
        for (BookmarkListener listener : listeners) {
            listener.onBookmarkChanged();
        }
        for (BookmarkObserver observer : observers) {
            observer.onBookmarkChanged();
        }
    }

    private boolean updateRow(BookmarkId id, ContentValues cv, boolean folders) {
        String[] args = new String[]{String.valueOf(id.getId())};
        ContentResolver cr = context.getContentResolver();
        // The bookmark table is always updated and the folder table only with folders. The counts
        // are summed, so a match in either table counts.
        int count = cr.update(BrowserContract.Bookmarks.contentUri, cv, "_id=?", args);
        if (folders) {
            count += cr.update(BrowserContract.Bookmarks.folderUri, cv, "_id=?", args);
        }
        return count > 0;
    }

    private List<BookmarkItem> query(String where, String[] args, boolean folders, boolean bookmarks) {
        List<BookmarkItem> items = new ArrayList<>();
        if (folders) {
            read(BrowserContract.Bookmarks.folderUri, where, args, items);
        }
        if (bookmarks) {
            read(BrowserContract.Bookmarks.contentUri, where, args, items);
        }
        // Each read already returns rows in _id order, so sorting is needed only when both tables
        // were read. Example: folder 7 and bookmarks 3 and 9 become 3, 7, 9.
        if (folders && bookmarks) {
            Collections.sort(items, new Comparator<BookmarkItem>() {
                @Override
                public int compare(BookmarkItem lhs, BookmarkItem rhs) {
                    return lhs.getId().getId() - rhs.getId().getId();
                }
            });
        }
        return items;
    }

    private void read(Uri uri, String where, String[] args, List<BookmarkItem> items) {
        Cursor cursor = null;
        try {
            // _id, title, url, created, fav_icon, type_marks, parent_id
            cursor = context.getContentResolver().query(uri, BrowserContract.Bookmarks.projection,
                    where, args, "_id ASC");
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by position, so they depend on the projection order listed
                // above.
                int marks = cursor.getInt(5);
                boolean folder = (marks & BrowserProvider.TYPE_FOLDER) != 0;
                boolean external = (marks & BrowserProvider.TYPE_EXTERNAL) != 0;
                int parent = cursor.getInt(6);
                // The pad folder sits in the (local) root; everything inside it is external.
                boolean externalParent = external && parent != BrowserProvider.ROOT_ID;
                // Example: an external folder at the root gets id type 1 and parent type 0. An
                // external bookmark inside it gets parent type 1.
                BookmarkId id = new BookmarkId(cursor.getInt(0), external ? 1 : 0);
                items.add(new BookmarkItem(id, cursor.getString(1), cursor.getString(2), folder,
                        new BookmarkId(parent, externalParent ? 1 : 0), false, external,
                        cursor.getBlob(4)));
            }
        } finally {
            // The cursor is closed on every path, including an exception inside the loop.
            CursorUtils.closeQuietly(cursor);
        }
    }
}
