/*
 * Moves bookmarks between BookmarkManager and the sync file. importFromFile merges this device's
 * part into the local tree, rebuilds the pad folder from the other part, stores the new-tab sites
 * and keeps a received copy. exportToFile writes the local tree and the new-tab sites, taking the
 * other device's part from that copy. padMode decides which half of each pair belongs to this
 * device. None of the row writes here notify listeners, so callers send reload afterwards.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * The local side of bookmark sync. The sync file (BookmarkStorage) holds this device's tree, the
 * other device's tree and both new-tab pages. This device's tree lives in BookmarkManager; the
 * other device's tree is shown read-only in the pad folder; the last file received is kept in DIR
 * so that an upload hands the other device's part back unchanged.
 */
public class LocalBookmarkStore {

    /**
     * Static, and every constructor sets it to the same path under the files directory; the import
     * and export methods build their file paths from it.
     */
    public static String DIR;

    private static final String RECEIVED_FILE = "bookmarks_received";
    private static final String EXPORT_FILE = "bookmarks_export";

    private final Context context;
    private final BookmarkManager manager;
    private final boolean padMode;

    public LocalBookmarkStore(Context context, BookmarkManager manager, boolean padMode) {
        this.context = context.getApplicationContext();
        this.manager = manager;
        this.padMode = padMode;
        File dir = new File(this.context.getFilesDir(), "bookmarks");
        dir.mkdirs();
        DIR = dir.getAbsolutePath();
    }

    public boolean hasLocalChanges() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(BookmarkObserver.PREF_LOCAL_CHANGES, false);
    }

    public void clearLocalChanges() {
        setLocalChanges(false);
    }

    /**
     * After a login: edits count as changes from now on, and what is already here is to be
     * uploaded.
     */
    public void prepareSync() {
        BookmarkObserver.getInstance(context, manager).setLoggedIn(true);
        // External items are left out, so a tree holding only the pad folder marks nothing for
        // upload.
        if (!ownChildren(manager.getRootFolderId()).isEmpty()) {
            setLocalChanges(true);
        }
    }

    /**
     * Merges a downloaded sync file: this device's tree gains the folders (matched by title) and
     * bookmarks (matched by URL) it lacks, the other device's tree replaces the pad folder, and
     * new-tab page sites not yet stored are added.
     */
    public void importFromFile(String path) {
        BookmarkStorage storage = new BookmarkStorage();
        storage.load(path);
        // On a pad, own is the pad half and other is the phone half; otherwise the reverse.
        BookmarkCollection own = padMode ? storage.getPadBookmarks() : storage.getPhoneBookmarks();
        BookmarkCollection other = padMode ? storage.getPhoneBookmarks() : storage.getPadBookmarks();
        // Merging only adds, so local items missing from the file are kept.
        merge(manager.getRootFolderId(), own.getNodes());

        // The old pad folder goes first, so the file's copy replaces it rather than adding a
        // second one.
        removePadFolder();
        if (!other.getNodes().isEmpty()) {
            // A new external root folder with an empty title becomes the pad folder; none is made
            // when the other device sent no bookmarks.
            BookmarkId pad = manager.insertRow(manager.getRootFolderId(), "", null, true, true);
            if (pad != null) {
                addExternal(pad, other.getNodes());
            }
        }

        String ntp = padMode ? storage.getNtpForPad() : storage.getNtpForPhone();
        if (!TextUtils.isEmpty(ntp)) {
            try {
                JSONArray array = new JSONArray(ntp);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    BookmarkStore.BookmarkItem item = new BookmarkStore.BookmarkItem();
                    item.url = object.optString("url");
                    item.title = object.optString("title");
                    // thumb stays null when its key is missing, while url and title fall back to
                    // "".
                    item.thumb = object.optString("thumb", null);
                    BookmarkStore.insertBookmark(context, item);
                }
            } catch (Exception e) {
                // A malformed entry stops the loop there; entries before it stay stored.
                AppUtils.logError(e);
            }
        }
        // The received copy keeps both new-tab lists, so a later export can hand the other
        // device's list back.
        storage.save(new File(DIR, RECEIVED_FILE).getPath(), storage.getNtpForPad(), storage.getNtpForPhone());
    }

    /**
     * Tells the bookmark screens to reload everything.
     */
    public void reload() {
        manager.notifyReset();
    }

    /**
     * Writes the sync file and returns its path, or "" when it could not be written. With
     * withOtherDevice, the other device's part received last is kept in it.
     */
    public String exportToFile(boolean withOtherDevice) {
        BookmarkStorage storage = new BookmarkStorage();
        File received = new File(DIR, RECEIVED_FILE);
        // Without withOtherDevice, or before any file was received, the storage starts empty and
        // only this device's part is filled.
        if (withOtherDevice && received.exists()) {
            storage.load(received.getPath());
        }
        BookmarkCollection own = padMode ? storage.getPadBookmarks() : storage.getPhoneBookmarks();
        // Cleared because the loaded copy still holds this device's tree as last received.
        own.clear();
        collect(manager.getRootFolderId(), own.getNodes());

        JSONArray ntp = new JSONArray();
        try {
            for (BookmarkStore.BookmarkItem item : BookmarkStore.getAllBookmarks(context)) {
                JSONObject object = new JSONObject();
                object.put("url", item.url);
                object.put("title", item.title);
                // A null thumb leaves no thumb key, which import reads back as null.
                object.put("thumb", item.thumb);
                ntp.put(object);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        // With withOtherDevice false, "" is saved in place of the other device's new-tab list.
        String otherNtp = withOtherDevice ? (padMode ? storage.getNtpForPhone() : storage.getNtpForPad()) : "";
        String path = new File(DIR, EXPORT_FILE).getPath();
        // save takes the pad list before the phone list, so the two arguments swap with padMode.
        boolean saved = padMode ? storage.save(path, ntp.toString(), otherNtp)
                : storage.save(path, otherNtp, ntp.toString());
        return saved ? path : "";
    }

    /**
     * The other device's bookmarks always go; this device's stay only with keepData.
     */
    public void onLogout(boolean keepData) {
        BookmarkObserver.getInstance(context, manager).setLoggedIn(false);
        removePadFolder();
        if (!keepData) {
            // Every remaining root child is removed, external ones included.
            for (BookmarkId id : manager.getChildIds(manager.getRootFolderId(), true, true)) {
                manager.removeRow(id);
            }
        }
        // With the received copy gone, a later export has no other-device part to hand back.
        new File(DIR, RECEIVED_FILE).delete();
        new File(DIR, EXPORT_FILE).delete();
        clearLocalChanges();
        // A reset is sent because removeRow tells no listener.
        reload();
    }

    private void setLocalChanges(boolean changed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(BookmarkObserver.PREF_LOCAL_CHANGES, changed).apply();
    }

    private void removePadFolder() {
        // Only root folders are checked, and isPadFolder with inside false picks the external one
        // among them.
        for (BookmarkId id : manager.getChildIds(manager.getRootFolderId(), true, false)) {
            if (manager.isPadFolder(id, false)) {
                manager.removeRow(id);
            }
        }
    }

    private List<BookmarkItem> ownChildren(BookmarkId parent) {
        List<BookmarkItem> items = manager.getChildItems(parent);
        // Walks backward so that each removal leaves the indexes still to be checked unchanged.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (manager.isExternalItem(items.get(i).getId())) {
                items.remove(i);
            }
        }
        return items;
    }

    private void collect(BookmarkId parent, List<BookmarkCollection.Node> into) {
        for (BookmarkItem item : ownChildren(parent)) {
            BookmarkCollection.Node node = new BookmarkCollection.Node();
            node.title = item.getTitle();
            node.folder = item.isFolder();
            if (node.folder) {
                collect(item.getId(), node.children);
            } else {
                node.url = item.getUrl();
            }
            into.add(node);
        }
    }

    private void merge(BookmarkId parent, List<BookmarkCollection.Node> nodes) {
        List<BookmarkItem> existing = ownChildren(parent);
        for (BookmarkCollection.Node node : nodes) {
            BookmarkId match = null;
            for (BookmarkItem item : existing) {
                // The kind must agree: folders match by title, bookmarks by URL. A folder titled
                // the same as a bookmark's URL never matches it.
                if (item.isFolder() == node.folder && (node.folder ? TextUtils.equals(item.getTitle(), node.title)
                        : TextUtils.equals(item.getUrl(), node.url))) {
                    match = item.getId();
                    break;
                }
            }
            // An unmatched node becomes a new local row under the same parent.
            if (match == null) {
                match = manager.insertRow(parent, node.title, node.url, node.folder, false);
            }
            // Recursion continues into the matched or new folder; a failed insert skips that
            // subtree.
            if (node.folder && match != null) {
                merge(match, node.children);
            }
        }
    }

    private void addExternal(BookmarkId parent, List<BookmarkCollection.Node> nodes) {
        for (BookmarkCollection.Node node : nodes) {
            // Every node, folder or bookmark, is inserted as external, so the whole copy is
            // read-only.
            BookmarkId id = manager.insertRow(parent, node.title, node.url, node.folder, true);
            if (node.folder && id != null) {
                addExternal(id, node.children);
            }
        }
    }
}
