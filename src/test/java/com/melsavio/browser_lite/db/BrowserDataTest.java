/*
 * Exercises the browser content provider through ContentResolver and BrowserDataAccess. History is
 * written either raw or with recordVisit and read back through the HistoryGroup URI, which mixes
 * day head rows with visits unless is_head=0 asks for visits only. The tests check day grouping,
 * same-day visit counting, title keeping, trimming of old rows, the LIMIT in a sort order, favicon
 * update in place, and that bookmark tree edits through BookmarkManager show in loadEntries.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.melsavio.browser_lite.bookmark.BookmarkId;
import com.melsavio.browser_lite.bookmark.BookmarkItem;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.model.HistoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider as the app's data classes use it: history, the bookmark tree, icons.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserDataTest {
    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
    }

    /**
     * With heads true the plain group URI returns head rows and visits together; adding is_head=0
     * returns visits only. Each row becomes a HistoryItem and the cursor is closed before
     * returning.
     */
    private List<HistoryItem> historyGroup(boolean heads) {
        List<HistoryItem> items = new ArrayList<>();
        Cursor c = cr.query(heads ? BrowserContract.HistoryGroup.contentUri
                : BrowserContract.HistoryGroup.contentUri.buildUpon().appendQueryParameter("is_head", "0").build(),
                null, null, null, null);
        while (c.moveToNext()) {
            items.add(HistoryItem.fromCursorWithThumb(c));
        }
        c.close();
        return items;
    }

    @Test
    public void visitIsRecordedAndListedUnderItsDay() {
        ContentValues old = new ContentValues();
        old.put("url", "http://old.example.com/");
        old.put("title", "Old");
        // Created just after the start of two days ago, so this row falls into an older day group
        // than today's visits.
        old.put("created", BrowserDataAccess.twoDaysAgoStart + 1000);
        cr.insert(BrowserContract.History.contentUri, old);

        BrowserDataAccess.recordVisit(cr, null, "http://news.example.com/", "News", false);
        // The same URL twice on the same day, to check that it is counted on one row.
        BrowserDataAccess.recordVisit(cr, null, "http://news.example.com/", "News", false);

        List<HistoryItem> rows = historyGroup(true);
        // Four rows, newest day first: the Today head, the News visit, the older day's head and
        // the Old visit.
        assertEquals(4, rows.size());
        assertEquals(1, rows.get(0).getIsHead());
        assertEquals("Today", rows.get(0).getTitle());
        assertEquals("http://news.example.com/", rows.get(1).getUrl());
        assertEquals("News", rows.get(1).getTitle());
        assertEquals(1, rows.get(2).getIsHead());
        assertEquals("http://old.example.com/", rows.get(3).getUrl());

        // the second visit the same day counts on the same row
        Cursor c = cr.query(BrowserContract.History.contentUri, BrowserContract.History.projection,
                "url=?", new String[]{"http://news.example.com/"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getCount());
        // A single row for the URL, with column 5 of the History projection at 2 after the two
        // visits.
        assertEquals(2, c.getInt(5));
        c.close();

        // the search filter sees visits only
        Cursor found = cr.query(BrowserContract.HistoryGroup.contentUri.buildUpon()
                .appendQueryParameter("is_head", "0").build(), null, "url LIKE '%news%' OR title LIKE '%news%'", null, null);
        assertEquals(1, found.getCount());
        found.close();

        // Deleting by record id leaves Old as the only visit.
        assertTrue(BrowserDataAccess.deleteVisit(context, rows.get(1).getRecordId()));
        assertEquals(1, historyGroup(false).size());
    }

    @Test
    public void titleIsNotLostAndUrlTitleIsReplaced() {
        BrowserDataAccess.recordVisit(cr, null, "http://a.example.com/", "Real title", false);
        // A later empty title does not replace "Real title", and a title equal to the URL is
        // replaced by a real title from a later visit; each URL keeps a single row.
        BrowserDataAccess.recordVisit(cr, null, "http://a.example.com/", "", false);
        BrowserDataAccess.recordVisit(cr, null, "http://b.example.com/", "http://b.example.com/", false);
        BrowserDataAccess.recordVisit(cr, null, "http://b.example.com/", "B page", false);

        List<HistoryItem> rows = historyGroup(false);
        assertEquals(2, rows.size());
        for (HistoryItem row : rows) {
            assertEquals(row.getUrl().startsWith("http://a.") ? "Real title" : "B page", row.getTitle());
        }
    }

    @Test
    public void oldVisitsAreTrimmedAndLimitIsHonoured() {
        long start = BrowserDataAccess.twoDaysAgoStart;
        // 250 rows with created times start to start+249, all two days ago.
        for (int i = 0; i < 250; i++) {
            ContentValues cv = new ContentValues();
            cv.put("url", "http://site" + i + ".example.com/");
            cv.put("title", "Site " + i);
            cv.put("created", start + i);
            cr.insert(BrowserContract.History.contentUri, cv);
        }
        // Recording a visit trims the table: of 251 rows, 246 remain, and the oldest left is
        // start+5, so rows start+0 to start+4 were removed.
        BrowserDataAccess.recordVisit(cr, null, "http://new.example.com/", "New", false);

        Cursor c = cr.query(BrowserContract.History.contentUri, BrowserDataAccess.idCreatedProjection,
                null, null, "created");
        assertEquals(246, c.getCount());
        c.moveToFirst();
        assertEquals(start + 5, c.getLong(1));
        c.close();

        Cursor top = cr.query(BrowserContract.History.contentUri, new String[]{"_id", "title", "url"},
                null, null, "visit DESC, created DESC LIMIT 5");
        assertEquals(5, top.getCount());
        top.moveToFirst();
        assertEquals("http://new.example.com/", top.getString(2));
        top.close();
    }

    @Test
    public void staleIconIsUpdatedNotDuplicated() {
        String key = "http://icon.example.com/";
        ContentValues cv = new ContentValues();
        cv.put("url_key", key);
        cv.put("fav_icon", new byte[]{1});
        // The stored date is 31 days old.
        cv.put("image_date", System.currentTimeMillis() - 31L * 86400000L);
        cr.insert(BrowserContract.Images.contentUri, cv);

        // After two saves there is still one row and its blob is 2. So the stale row was updated
        // in place, and the second save, made while the row was fresh, left the bytes alone.
        assertEquals(1, BrowserDataAccess.saveFavIcon(context, new byte[]{2}, key));
        assertEquals(3, BrowserDataAccess.saveFavIcon(context, new byte[]{3}, key));

        Cursor c = cr.query(BrowserContract.Images.contentUri, new String[]{"fav_icon"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(2, c.getBlob(0)[0]);
        c.close();
    }

    @Test
    public void bookmarkIsAddedMovedAndDeletedInTheTree() {
        BookmarkManager manager = BookmarkManager.getInstance(context);
        BookmarkId root = manager.getRootFolderId();
        BookmarkItem folder = manager.createFolder(root, 0, "Work");
        BookmarkItem bookmark = manager.addBookmark(root, 1, "Mail", "http://mail.example.com/");

        // With the flags (true, true) both the folder and the bookmark are counted, with (false,
        // true) only one; loadEntries reports one entry.
        assertEquals(2, manager.getChildIds(root, true, true).size());
        assertEquals(1, manager.getChildIds(root, false, true).size());
        assertEquals(1, BrowserDataAccess.loadEntries(context).size());

        // The bookmark goes to index 0 inside Work, and its parent id follows the move.
        manager.moveItem(bookmark.getId(), folder.getId(), 0);
        assertEquals(1, manager.getChildIds(root, true, true).size());
        List<BookmarkItem> inFolder = manager.getChildItems(folder.getId());
        assertEquals(1, inFolder.size());
        assertEquals("http://mail.example.com/", inFolder.get(0).getUrl());
        assertEquals(folder.getId(), manager.getBookmarkItem(bookmark.getId()).getParentId());

        // Deleting the folder also removes the bookmark inside it and its entry, while the root
        // itself remains.
        manager.deleteItem(folder.getId());
        assertTrue(manager.getChildIds(root, true, true).isEmpty());
        assertNull(manager.getBookmarkItem(bookmark.getId()));
        assertTrue(BrowserDataAccess.loadEntries(context).isEmpty());
        assertFalse(manager.getBookmarkItem(root) == null);
    }
}
