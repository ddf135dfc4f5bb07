/*
 * Robolectric tests that drive the account screens end to end. Each test starts MainActivity
 * through AppRunner, opens UserCenterActivity from the tools menu's user header, and works it by
 * clicks, typed text and dialog buttons. The stub AccountService and BookmarkSyncService answer on
 * other threads, so every step that depends on them goes through waitFor, which keeps running the
 * main looper until a condition holds. Codes the service "sends" are read back with
 * AccountService.lastCode. Accounts made before start are stored with UserInfo.init, so the app
 * opens already signed in.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.melsavio.account.manager.AccountManager;
import com.melsavio.account.model.UserInfo;
import com.melsavio.browser_lite.bookmark.BookmarkItem;
import com.melsavio.browser_lite.bookmark.BookmarkManager;
import com.melsavio.browser_lite.bookmark.UserCenterActivity;
import com.melsavio.stubs.server.AccountService;
import com.melsavio.stubs.server.BookmarkSyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

/**
 * The account reached through the wrench menu's user header. Sign-in by a
 * registration code, the profile, binding, logout; bookmark sync by hand and on logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
    /**
     * Set by each test when it starts the app. It stays null if a test fails before that, which is
     * why tearDown checks it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    private static UserCenterActivity openUserCenter(MainActivity activity) {
        // The idle runs the work posted by the tools click before the user_name header is looked
        // up and clicked.
        activity.findViewById(R.id.tools).performClick();
        AppRunner.idle();
        activity.findViewById(R.id.user_name).performClick();
        return AppRunner.follow(UserCenterActivity.class);
    }

    /** Runs the main looper until the condition holds (the services answer on other threads). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 000 ms. Each round idles before checking, so results the services have
        // posted to the main looper are seen. A condition already true returns after one idle,
        // with no sleep.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            AppRunner.idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets the service threads move on between rounds.
            Thread.sleep(10);
        }
        // Thrown as an AssertionError, so a timeout fails the test instead of erroring it.
        throw new AssertionError("timed out");
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling right after the click lets its posted work finish before the next line asserts.
        AppRunner.idle();
    }

    /**
     * Sets the text without idling. The value is only read by the click that follows.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Confirms the "a code goes to ..." dialog, then types the code that was sent. */
    private static void confirmAndEnterCode(final String account) throws Exception {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both parts are needed: a dialog other than the confirm one, and a code recorded for this
        // account. The code dialog can appear before the code is stored.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm && AccountService.lastCode(account) != null);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The code dialog's custom view is the EditText itself, hence the direct cast.
        EditText code = (EditText) shadowOf(codeDialog).getView();
        code.setText(AccountService.lastCode(account));
        // Submits without waiting. Each caller then waits for the result it expects.
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void signInRenameBindAndLogOut() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        final MainActivity activity = controller.get();
        final UserCenterActivity center = openUserCenter(activity);

        // Nobody is signed in: register by phone with a code.
        type(center, R.id.register_phone_username, "ann");
        type(center, R.id.register_phone_num_edit, "5550100");
        click(center, R.id.register_phone_send_identify_code);
        confirmAndEnterCode("5550100");
        // The username text view exists only in the signed-in layout, so its appearing marks the
        // end of sign-in.
        waitFor(() -> center.findViewById(R.id.user_center_username_textview) != null);
        assertEquals("ann", text(center, R.id.user_center_username_textview));
        UserInfo user = AccountManager.getInstance().getUserInfo(activity);
        assertEquals("5550100", user.phone);
        // The main activity's menu header shows the same name, read from the shared account state.
        assertEquals("ann", text(activity, R.id.user_name));
        // the sync rows are part of the user centre
        assertTrue(text(center, R.id.account_last_sync_time).startsWith("Last sync"));

        // Rename.
        click(center, R.id.user_center_edit_username_layout);
        type(center, R.id.user_center_username_edittext, "anna");
        // The rename goes through the account service, so the test waits on the stored name before
        // checking the screen.
        click(center, R.id.user_center_edit_username_action);
        waitFor(() -> "anna".equals(AccountManager.getInstance().getUserInfo(activity).name));
        assertEquals("anna", text(center, R.id.user_center_username_textview));

        // A picked picture becomes the avatar on the account service.
        click(center, R.id.user_center_head_photo_img);
        Intent pick = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 200×200 PNG is encoded and registered under the picture URI, so the activity's
        // content-resolver read of the picked image gets real image bytes.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(center.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picker result as if the user had chosen that picture. The upload then runs
        // until avatarUrl is stored.
        shadowOf(center).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> AccountManager.getInstance().getUserInfo(activity).avatarUrl != null);

        // Bind an e-mail address with a code.
        click(center, R.id.user_center_bind_settings_btn);
        // taken off and put back, the bind screen shows its content once
        ViewGroup container = center.findViewById(R.id.container);
        ViewGroup bindScreen = (ViewGroup) container.getChildAt(0);
        container.removeView(bindScreen);
        container.addView(bindScreen);
        // After being removed and re-added, the bind screen must still have exactly one child, not
        // a second copy of its content.
        assertEquals(1, bindScreen.getChildCount());
        assertEquals("No e-mail bound", text(center, R.id.bind_fragment_email_title));
        click(center, R.id.bind_fragment_email_button);
        type(center, R.id.bind_detail_fragment_email_edit, "anna.j22@example.org");
        click(center, R.id.bind_detail_fragment_email_send_identify_code);
        confirmAndEnterCode("anna.j22@example.org");
        // The null check comes first because the summary view exists only once an address is
        // bound.
        waitFor(() -> center.findViewById(R.id.bind_fragment_email_summary) != null
                && "anna.j22@example.org".equals(text(center, R.id.bind_fragment_email_summary)));
        assertEquals("anna.j22@example.org", AccountManager.getInstance().getUserInfo(activity).email);

        // Back to the user centre, and log out.
        center.onBackPressed();
        // The idle lets the back navigation finish before the logout button is looked up.
        AppRunner.idle();
        click(center, R.id.user_center_logout_btn);
        Dialog logout = ShadowDialog.getLatestDialog();
        assertTrue(logout.isShowing());
        // One-element array so the lambda can set a flag. The listener is added before the logout
        // is confirmed, so the last round's callback cannot be missed.
        final boolean[] lastRound = new boolean[1];
        BrowserUiController.getInstance(activity).getBookmarkSyncManager().addListener((ok, code, error) -> lastRound[0] = true);
        logout.findViewById(R.id.btn_right).performClick();
        AppRunner.idle();
        // Finishing and clearing the account happen at once on confirm. Only the sync round is
        // still outstanding afterwards.
        assertTrue(center.isFinishing());
        assertNull(AccountManager.getInstance().getUserInfo(activity));
        // the last sync round of the account ends before the browser is closed
        waitFor(() -> lastRound[0]);
    }

    @Test
    public void aRegisteredAddressSignsInByARecoveryCode() throws Exception {
        // The account is created before the app starts, so the typed address is already registered
        // when the code is requested.
        AccountService.createAccount("carl");
        controller = AppRunner.start(AppRunner.launcherIntent());
        final UserCenterActivity center = openUserCenter(controller.get());

        click(center, R.id.register_email_tab);
        type(center, R.id.register_email_username, "carl2");
        type(center, R.id.register_email_edit, "carl@example.com");
        click(center, R.id.register_email_send_identify_code);
        final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // registered already: the user agrees to sign in to it
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // Accepting switches the form to signing in to the existing account.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.idle();
        assertEquals("carl@example.com", text(center, R.id.register_email_edit));
        // Signing in to an existing account needs no new name, so the username field is hidden.
        assertEquals(View.GONE, center.findViewById(R.id.register_email_username_layout).getVisibility());

        click(center, R.id.register_email_send_identify_code);
        confirmAndEnterCode("carl@example.com");
        waitFor(() -> center.findViewById(R.id.user_center_username_textview) != null);
        // The name shown is the existing account's, not the one typed into the form.
        assertEquals("carl", text(center, R.id.user_center_username_textview));
    }

    @Test
    public void aScreenLeftDuringSignInGetsNoSyncResult() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        UserCenterActivity center = openUserCenter(activity);
        type(center, R.id.register_phone_username, "fay");
        type(center, R.id.register_phone_num_edit, "5550101");
        click(center, R.id.register_phone_send_identify_code);
        confirmAndEnterCode("5550101");
        // The toast count is taken right after the code is submitted, so any toast from the
        // sign-in's sync result would raise it.
        int toasts = ShadowToast.shownToastCount();
        // Leaving the screen before the sync round ends is the case under test.
        center.finish();
        final boolean[] synced = new boolean[1];
        BrowserUiController.getInstance(activity).getBookmarkSyncManager().addListener((ok, code, error) -> synced[0] = true);
        waitFor(() -> synced[0]);
        // The sign-in itself still completes, and the unchanged count shows the finished screen
        // put up no sync toast.
        assertEquals("5550101", AccountManager.getInstance().getUserInfo(activity).phone);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void manualSyncUploadsImportsAndLogoutDropsTheBookmarks() throws Exception {
        // The token returned here keys both the signed-in state and the stored sync data.
        final String token = AccountService.createAccount("bob");
        UserInfo bob = new UserInfo();
        bob.accessToken = token;
        // Expires one hour ahead (3600 × 1000 ms), so the token counts as valid for the whole
        // test.
        bob.expiresAt = System.currentTimeMillis() + 3600 * 1000;
        bob.init(RuntimeEnvironment.getApplication());
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        final BookmarkManager bookmarks = BookmarkManager.getInstance(activity);
        bookmarks.addBookmark(bookmarks.getRootFolderId(), 0, "Local", "http://local.example/");
        final UserCenterActivity center = openUserCenter(activity);
        assertEquals("Last sync: Not synced yet", text(center, R.id.account_last_sync_time));

        // A manual sync uploads the local bookmark.
        click(center, R.id.account_manual_sync);
        // A visible sync button is taken as the end of the round.
        waitFor(() -> center.findViewById(R.id.account_manual_sync).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.account_manual_sync_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Last sync: Just now", text(center, R.id.account_last_sync_time));
        // Entry 1 of the stored pair holds the uploaded bookmark data, which now includes the
        // local URL.
        String[] stored = BookmarkSyncService.stored(token);
        assertTrue(stored[1].contains("local.example"));

        // Another device's newer version is imported into the bookmark list.
        BookmarkSyncService.put(token, stored[1].replace("local.example", "remote.example"));
        click(center, R.id.account_manual_sync);
        waitFor(() -> center.findViewById(R.id.account_manual_sync).getVisibility() == View.VISIBLE);
        assertTrue(urls(bookmarks).contains("http://remote.example/"));
        // Both URLs remain, so the import adds the remote bookmark without dropping the local one.
        assertTrue(urls(bookmarks).contains("http://local.example/"));

        // Logout without keeping the bookmarks drops them.
        click(center, R.id.user_center_logout_btn);
        // The keep-bookmarks box is left unchecked, so the logout clears the bookmarks.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        // The clearing runs off the main thread, so the test waits for the root folder to empty.
        waitFor(() -> bookmarks.getChildItems(bookmarks.getRootFolderId()).isEmpty());
        assertNull(AccountManager.getInstance().getAccount(activity));
    }

    @Test
    public void logoutCanKeepTheBookmarks() throws Exception {
        UserInfo dan = new UserInfo();
        dan.accessToken = AccountService.createAccount("dan");
        dan.expiresAt = System.currentTimeMillis() + 3600 * 1000;
        dan.init(RuntimeEnvironment.getApplication());
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        final BookmarkManager bookmarks = BookmarkManager.getInstance(activity);
        bookmarks.addBookmark(bookmarks.getRootFolderId(), 0, "Mine", "http://mine.example/");
        UserCenterActivity center = openUserCenter(activity);

        click(center, R.id.user_center_logout_btn);
        Dialog logout = ShadowDialog.getLatestDialog();
        ((CheckBox) logout.findViewById(R.id.logout_keep_bookmark)).performClick();
        // the logout's storage work ends by reloading the bookmark list
        final boolean[] reloaded = new boolean[1];
        // Registered before confirming, so the reset that ends the logout's storage work is not
        // missed.
        bookmarks.addListener(new BookmarkManager.BookmarkListener() {
            @Override
            public void onBookmarkChanged() {
            }

            @Override
            public void onBookmarkReset() {
                reloaded[0] = true;
            }
        });
        logout.findViewById(R.id.btn_right).performClick();
        waitFor(() -> reloaded[0]);
        assertNull(AccountManager.getInstance().getAccount(activity));
        assertTrue(urls(bookmarks).contains("http://mine.example/"));
    }

    /**
     * Joins the root folder's direct children's URLs with spaces for contains() checks. Bookmarks
     * inside subfolders are not included.
     */
    private static String urls(BookmarkManager bookmarks) {
        StringBuilder all = new StringBuilder();
        for (BookmarkItem item : bookmarks.getChildItems(bookmarks.getRootFolderId())) {
            all.append(item.getUrl()).append(' ');
        }
        return all.toString();
    }
}
