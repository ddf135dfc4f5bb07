/*
 * Opens the bookmark list through the UI controller before each test and drives its dialogs with
 * BookmarkJobTest's helpers. A refusal is detected when the dialog is still showing after OK and
 * the latest toast holds the matching message. The first test covers empty and duplicate names for
 * new folders, renamed folders and edited or added bookmarks. The second imports a received file
 * with a pad part, then shows that delete-all keeps the pad folder only while an account is signed
 * in.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Dialog;
import android.widget.ListView;

import com.melsavio.account.data.AccountStore;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.melsavio.browser_lite.bookmark.BookmarkJobTest.confirm;
import static com.melsavio.browser_lite.bookmark.BookmarkJobTest.row;
import static com.melsavio.browser_lite.bookmark.BookmarkJobTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the bookmark screens: names that are refused, delete-all and the pad folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {
    /**
     * Filled in setUp for every test; root is the id all counts are taken under.
     */
    private BookmarksActivity activity;
    private BookmarkManager manager;
    private BookmarkId root;

    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        main = AppRunner.start(AppRunner.launcherIntent());
        // openBookmarks only sends an intent, and startNext builds the BookmarksActivity from it.
        BrowserUiController.getInstance(main.get()).openBookmarks();
        activity = BookmarkJobTest.startNext(BookmarksActivity.class);
        manager = BookmarkManager.getInstance(activity);
        root = manager.getRootFolderId();
    }

    @After
    public void tearDown() {
        AppRunner.stop(main);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyAndDuplicateNamesAreRefused() {
        activity.findViewById(R.id.btn_edit).performClick();
        activity.findViewById(R.id.btn_new_folder).performClick();
        // An empty title is refused: confirm hands back the same dialog, which is still showing,
        // and the empty-input toast was shown.
        Dialog dialog = confirm("", null);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.tip_empty_input), toast());
        // The still-open dialog is the latest one, so it receives "Work" and this time creates the
        // folder.
        confirm("Work", null);
        activity.findViewById(R.id.btn_new_folder).performClick();
        // A second folder named Work is refused as a duplicate; its dialog stays open and is then
        // reused to create Home.
        assertTrue(confirm("Work", null).isShowing());
        assertEquals(activity.getString(R.string.bookmark_folder_duplicate), toast());
        confirm("Home", null);
        // Two folders, Work then Home, and no others.
        assertEquals(2, manager.getChildIds(root, true, false).size());

        // renaming a folder to a sibling's name
        tap(row(activity, 1));
        assertTrue(confirm("Work", null).isShowing());
        assertEquals("Home", manager.getChildItems(root).get(1).getTitle());

        // editing a bookmark into a copy of another one in the folder
        manager.addBookmark(root, 2, "Mail", "http://mail.example.com/");
        BookmarkItem news = manager.addBookmark(root, 3, "News", "http://news.example.com/");
        new BookmarkDialogs().showEditDialog(activity, news, manager);
        // Giving News both the title and the URL of Mail is refused with the duplicate-item toast,
        // and the stored item is unchanged.
        assertTrue(confirm("Mail", "http://mail.example.com/").isShowing());
        assertEquals(activity.getString(R.string.bookmark_item_duplicate), toast());
        assertEquals("News", manager.getBookmarkItem(news.getId()).getTitle());

        // adding a URL the folder already has adds nothing
        new BookmarkDialogs().showAddDialog(activity, "http://mail.example.com/", "Mail again", null);
        confirm(null, null);
        // Still four children (Work, Home, Mail and News), so the second add with Mail's URL
        // created no row even though its title differs.
        assertEquals(4, manager.getChildIds(root, true, true).size());
    }

    @Test
    public void deleteAllKeepsTheTabletFolderOnlyWhileLoggedIn() {
        manager.addBookmark(root, 0, "Mail", "http://mail.example.com/");
        // A pad list parsed from JSON is saved as a received file in LocalBookmarkStore.DIR, with
        // empty strings for the other two arguments, and then imported into the tree beside Mail.
        LocalBookmarkStore store = new LocalBookmarkStore(activity, manager, false);
        BookmarkStorage storage = new BookmarkStorage();
        storage.getPadBookmarks().parse("[{\"title\":\"Tab\",\"url\":\"http://tab.example.com/\"}]");
        String path = new File(LocalBookmarkStore.DIR, "received").getPath();
        storage.save(path, "", "");
        store.importFromFile(path);
        UserInfo user = new UserInfo();
        user.accessToken = "token";
        user.expiresAt = System.currentTimeMillis() + 3600000L;
        // An account whose token expires an hour from now counts as signed in. Reload refreshes
        // the tree, and after idling the list shows two rows: Mail and the pad folder.
        AccountStore.save(activity, user);
        store.reload();
        BookmarkJobTest.idle();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        activity.findViewById(R.id.btn_edit).performClick();
        activity.findViewById(R.id.btn_del_all).performClick();
        confirm(null, null);
        // Delete-all while signed in removes Mail but leaves the pad folder as the only child.
        assertEquals(1, manager.getChildIds(root, true, true).size());
        assertTrue(manager.isPadFolder(manager.getChildIds(root, true, true).get(0), false));

        // After sign-out the same delete-all also removes the pad folder, so both the tree and the
        // list end up empty.
        AccountStore.clear(activity);
        activity.findViewById(R.id.btn_edit).performClick();
        activity.findViewById(R.id.btn_del_all).performClick();
        confirm(null, null);
        assertTrue(manager.getChildIds(root, true, true).isEmpty());
        assertTrue(list.getAdapter().isEmpty());
    }
}
