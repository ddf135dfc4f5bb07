/*
 * Works on the local side of sync through LocalBookmarkStore and the shared BookmarkManager. The
 * first test shows that edits are marked as local changes only after prepareSync, and that the
 * observer's listener is woken once. The second exports a tree plus a new-tab entry, adds a pad
 * part and saves the result as a received file, then logs out and imports the file twice. It
 * checks that the tree, the pad folder and the entry each come back once, and that a new export
 * keeps the pad nodes in the pad part.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;

import com.melsavio.browser_lite.db.bookmark.BookmarkStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The local side of bookmark sync: change marks, the sync file written and read back, logout.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncStoreTest {
    private Context context;
    private BookmarkManager manager;
    private LocalBookmarkStore store;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        manager = BookmarkManager.getInstance(context);
        store = new LocalBookmarkStore(context, manager, false);
    }

    @Test
    public void editsMarkChangesOnlyWhileLoggedIn() {
        BookmarkObserver observer = BookmarkObserver.getInstance(context, manager);
        // A one-slot array, so the anonymous listener can count its wake-ups.
        final int[] woken = {0};
        observer.addListener(new BookmarkObserver.ChangeListener() {
            @Override
            public void onChanged() {
                woken[0]++;
            }
        });
        manager.addBookmark(manager.getRootFolderId(), 0, "A", "http://a.example.com/");
        // Before prepareSync, adding a bookmark leaves no change mark.
        assertFalse(store.hasLocalChanges());

        store.prepareSync();
        assertTrue(store.hasLocalChanges());
        // Cleared so that the next true comes from the folder creation alone.
        store.clearLocalChanges();
        manager.createFolder(manager.getRootFolderId(), 1, "F");
        assertTrue(store.hasLocalChanges());
        // The listener was already registered when the bookmark was added, yet it counted only one
        // wake-up, so it ran for the folder created after prepareSync.
        assertEquals(1, woken[0]);
    }

    @Test
    public void syncFileCarriesTreeAndOtherDeviceBack() throws Exception {
        BookmarkId root = manager.getRootFolderId();
        BookmarkItem folder = manager.createFolder(root, 0, "Work");
        manager.addBookmark(folder.getId(), 0, "Mail", "http://mail.example.com/");
        BookmarkStore.BookmarkItem site = new BookmarkStore.BookmarkItem();
        site.url = "http://dial.example.com/";
        site.title = "Dial";
        // The entry is written to BookmarkStore, not to the tree; exportToFile(true) carries it in
        // the new-tab list.
        BookmarkStore.insertBookmark(context, site);
        String exported = store.exportToFile(true);

        // the server's copy also holds the tablet's tree
        BookmarkStorage storage = new BookmarkStorage();
        storage.load(exported);
        storage.getPadBookmarks().parse("[{\"title\":\"Tab\",\"url\":\"http://tab.example.com/\"}]");
        File received = new File(LocalBookmarkStore.DIR, "bookmarks_download_3");
        // The phone new-tab list from the export is saved back into the file, so importing it
        // restores the Dial entry.
        assertTrue(storage.save(received.getPath(), "", storage.getNtpForPhone()));

        // Logging out and deleting the entry leave the root empty, so everything checked next
        // comes from the file.
        store.onLogout(false);
        BookmarkStore.deleteBookmark(context, site);
        assertTrue(manager.getChildIds(root, true, true).isEmpty());

        store.importFromFile(received.getPath());
        // Importing the same file twice still yields two top items, so a repeat import adds no
        // copies.
        store.importFromFile(received.getPath());
        List<BookmarkItem> top = manager.getChildItems(root);
        assertEquals(2, top.size());
        BookmarkItem work = top.get(0);
        assertEquals("Work", work.getTitle());
        assertEquals("http://mail.example.com/", manager.getChildItems(work.getId()).get(0).getUrl());
        BookmarkId pad = top.get(1).getId();
        assertTrue(manager.isPadFolder(pad, false));
        // The pad folder's only child is marked as an external item.
        assertTrue(manager.isExternalItem(manager.getChildIds(pad, true, true).get(0)));
        assertTrue(BookmarkStore.hasBookmark(context, site));

        // an upload keeps the tablet's part but not as this device's bookmarks
        BookmarkStorage upload = new BookmarkStorage();
        // On re-export the phone part holds one node (Work), the tab URL stays in the pad part,
        // and the Dial entry is last in the new-tab JSON.
        upload.load(store.exportToFile(true));
        assertEquals(1, upload.getPhoneBookmarks().getNodes().size());
        assertEquals("http://tab.example.com/", upload.getPadBookmarks().getNodes().get(0).url);
        JSONArray ntp = new JSONArray(upload.getNtpForPhone());
        assertEquals("http://dial.example.com/", ((JSONObject) ntp.get(ntp.length() - 1)).getString("url"));
    }
}
