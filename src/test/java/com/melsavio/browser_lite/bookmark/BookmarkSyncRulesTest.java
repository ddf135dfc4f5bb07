/*
 * Runs bookmark sync against a local StubServer. Each test creates a new account on it, signs that
 * account in through UserInfo.init and uses a fresh BookmarkSyncManager. syncRound starts one
 * round and pumps the main looper until a listener reports the result. Each check reads the
 * service side through BookmarkSyncService.stored, which holds {version, content}, and the local
 * side through the version preference and the root's bookmarks. The cases are: an upload to an
 * empty account, the delayed upload after an edit, importing a newer service version, and a
 * refused token.
 */
package com.melsavio.browser_lite.bookmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melsavio.account.model.UserInfo;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.stubs.ServerSetting;
import com.melsavio.stubs.server.AccountService;
import com.melsavio.stubs.server.BookmarkSyncService;
import com.melsavio.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Bookmark sync against the stand-in sync service: which side wins by version, uploads, refusals. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkSyncRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StubServer stub;
    private BookmarkManager manager;
    private BookmarkSyncManager sync;
    private String token;
    private String server;

    @Before
    public void setUp() throws Exception {
        // The setting from before the stub starts is kept, so tearDown can restore it once the
        // stub is stopped.
        server = ServerSetting.get();
        stub = StubServer.start();
        // The service keeps its bookmark data per token, so each test starts with an empty
        // account.
        token = AccountService.createAccount("ann");
        signIn(token);
        manager = BookmarkManager.getInstance(context);
        sync = new BookmarkSyncManager(context, manager, false);
    }

    @After
    public void tearDown() {
        stub.stop();
        ServerSetting.set(server);
    }

    private void signIn(String accessToken) {
        UserInfo user = new UserInfo();
        user.accessToken = accessToken;
        // The token expires an hour from now, so it is still valid while the rounds run.
        user.expiresAt = System.currentTimeMillis() + 3600 * 1000;
        user.init(context);
    }

    /** Runs one round as the manual sync does; returns {ok, errorCode, error}. */
    private Object[] syncRound() throws InterruptedException {
        // The one-slot array lets the anonymous listener hand its result out; null means no result
        // has arrived yet.
        final Object[][] result = new Object[1][];
        BookmarkSyncManager.SyncListener listener = new BookmarkSyncManager.SyncListener() {
            @Override
            public void onSyncResult(Boolean ok, int errorCode, String error) {
                result[0] = new Object[]{ok, errorCode, error};
            }
        };
        sync.addListener(listener);
        // A round only starts when refreshAccount returns true; its outcome comes later through
        // the listener.
        assertTrue(sync.refreshAccount());
        // Waits up to 15 s of real time. Each pass advances the main looper 100 ms and sleeps 5 ms
        // so the network thread can run. The listener is removed before the null check, so a later
        // round cannot write into this array.
        for (long end = System.currentTimeMillis() + 15000; result[0] == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        sync.removeListener(listener);
        assertNotNull("no sync result", result[0]);
        return result[0];
    }

    private int localVersion() {
        // -1 means no version has been recorded yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("current_bookmarks_version_key", -1);
    }

    /**
     * Looks only at the root's direct children.
     */
    private boolean hasUrl(String url) {
        for (BookmarkItem item : manager.getChildItems(manager.getRootFolderId())) {
            if (url.equals(item.getUrl())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void localChangesAreUploadedToAnEmptyAccount() throws Exception {
        manager.addBookmark(manager.getRootFolderId(), 0, "Example", "http://example.com/");
        // The bookmark was added first; prepareSync then marks local changes, so the first round
        // has something to upload.
        new LocalBookmarkStore(context, manager, false).prepareSync();

        assertEquals(Boolean.TRUE, syncRound()[0]);

        // The first upload to an empty account becomes version 1, the local version follows it,
        // and the change mark is cleared.
        String[] stored = BookmarkSyncService.stored(token);
        assertEquals("1", stored[0]);
        assertTrue(stored[1].contains("example.com"));
        assertEquals(1, localVersion());
        assertFalse(new LocalBookmarkStore(context, manager, false).hasLocalChanges());

        // nothing changed since: the same version stays on the service
        assertEquals(Boolean.TRUE, syncRound()[0]);
        // A round with no local change uploads nothing, so the service stays at version 1.
        assertEquals("1", BookmarkSyncService.stored(token)[0]);
    }

    @Test
    public void anEditAfterSignInIsUploadedTenSecondsLater() throws Exception {
        // prepareSync runs before the edit so the edit is tracked as a change.
        new LocalBookmarkStore(context, manager, false).prepareSync();
        manager.addBookmark(manager.getRootFolderId(), 0, "Later", "http://later.example/");

        // After 9 s of looper time nothing has been uploaded; the extra second reaches the 10 s
        // delay, and the loop then waits in real time for the upload.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(null, BookmarkSyncService.stored(token));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (long end = System.currentTimeMillis() + 15000; BookmarkSyncService.stored(token) == null
                && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(BookmarkSyncService.stored(token)[1].contains("later.example"));
    }

    @Test
    public void aNewerVersionOnTheServiceIsImportedThenUploaded() throws Exception {
        // another device's upload: a file with one bookmark
        BookmarkItem other = manager.addBookmark(manager.getRootFolderId(), 0, "Other", "http://other.example/");
        // The exported file holds Other. Other is then deleted locally, so it can only come back
        // from the service.
        String content = FileUtils.readFile(new LocalBookmarkStore(context, manager, false).exportToFile(false));
        manager.deleteItem(other.getId());
        assertFalse(hasUrl("http://other.example/"));
        BookmarkSyncService.put(token, content);
        // Two puts leave the service at version 2, ahead of the local -1, so the round imports
        // that content. It then uploads the merged tree as version 3, and the local version
        // follows.
        BookmarkSyncService.put(token, content);

        assertEquals(Boolean.TRUE, syncRound()[0]);

        assertTrue(hasUrl("http://other.example/"));
        assertEquals("3", BookmarkSyncService.stored(token)[0]);
        assertEquals(3, localVersion());
    }

    @Test
    public void anUnknownAccountIsReportedAsAccessDenied() throws Exception {
        // Signs in again with a token the service never issued. The round then reports failure
        // with error code 1 and the service's message.
        signIn("not-a-token");

        Object[] result = syncRound();

        assertEquals(Boolean.FALSE, result[0]);
        assertEquals(1, result[1]);
        assertEquals("unknown access token", result[2]);
    }
}
