/*
 * Opens the toolbar's wrench menu on a loaded page and taps each tile by its title key through
 * AppRunner.tapMenuTile, checking the screen, dialog, bar or setting each one produces. Started
 * activities are read from the activity's shadow queue. assertStarted requires exactly one new
 * intent per tap, so the queue is drained at the start and every tap's intent is consumed in
 * order. Some steps seed state first: a preference value, a granted camera permission, and a fake
 * app registered for plain-text sends.
 */
package com.melsavio.browser_lite.view.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.WindowManager;

import com.melsavio.browser_lite.AboutActivity;
import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.CustomActivity;
import com.melsavio.browser_lite.DownloadActivity;
import com.melsavio.browser_lite.FeedbackActivity;
import com.melsavio.browser_lite.HistoryActivity;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.ScannerActivity;
import com.melsavio.browser_lite.SettingsActivity;
import com.melsavio.browser_lite.bookmark.BookmarksActivity;
import com.melsavio.browser_lite.bookmark.UserCenterActivity;
import com.melsavio.browser_lite.prefs.PrefsUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wrench menu, opened from the toolbar on a loaded page; each tile, the settings and quit
 * buttons and the user header do their job.
 */
@RunWith(RobolectricTestRunner.class)
public class WrenchMenuJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    @Test
    public void everyTileOfTheMenuDoesItsJob() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        BrowserConsole console = BrowserConsole.getInstance(activity);
        console.loadUrlInCurrentTab("http://example.org/a");
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page A");
        // Drains the intent queued at launch so assertStarted sees only intents from the tiles.
        shadowOf(activity).getNextStartedActivity();

        // the tiles that open a screen
        Object[][] screens = {{"appmenu_bookmark_list", BookmarksActivity.class}, {"appmenu_history", HistoryActivity.class},
                {"appmenu_download", DownloadActivity.class}, {"appmenu_help_and_feedback", FeedbackActivity.class},
                {"appmenu_about", AboutActivity.class}, {"appmenu_custom", CustomActivity.class}};
        for (Object[] screen : screens) {
            AppRunner.tapMenuTile(activity, (String) screen[0]);
            assertStarted(activity, (Class<?>) screen[1]);
        }
        // The camera permission is granted first; with it, the scan tile starts ScannerActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRunner.tapMenuTile(activity, "appmenu_scan");
        assertStarted(activity, ScannerActivity.class);

        AppRunner.tapMenuTile(activity, "appmenu_bookmark");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Dismissed so the next getLatestDialog call returns the clear-history dialog and not this
        // one.
        ShadowDialog.getLatestDialog().dismiss();
        AppRunner.tapMenuTile(activity, "appmenu_clear_history");
        Dialog clear = ShadowDialog.getLatestDialog();
        assertTrue(clear.isShowing());
        assertNotNull(clear.findViewById(R.id.clear_history_dialog_checkbox));
        clear.dismiss();

        AppRunner.tapMenuTile(activity, "appmenu_lookup");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.find_bar).getVisibility());

        // toggles: desktop site, full screen, no images
        AppRunner.tapMenuTile(activity, "appmenu_switch_ua");
        assertTrue(AppRunner.currentTab(activity).getDesktopMode());
        // Full screen is checked both in the stored preference and in the window's flags.
        AppRunner.tapMenuTile(activity, "appmenu_full_screen");
        // A default of false means a true result can only come from the stored value.
        assertTrue(PrefsUtil.getBooleanOrDefault(activity, "full_screen_mode", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Starting from 3, one tap on the no-images tile moves image_state to 1.
        PrefsUtil.putInt(activity, "image_state", 3);
        AppRunner.tapMenuTile(activity, "appmenu_not_picture");
        assertEquals(1, PrefsUtil.getInt(activity, "image_state"));

        // share lists the apps that take text and hands the page to the one picked
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.notes";
        target.activityInfo.name = "org.example.notes.ShareActivity";
        target.nonLocalizedLabel = "Notes";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        AppRunner.tapMenuTile(activity, "appmenu_share");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        // Picking row 0 sends an intent to that app's activity with the page's URL in EXTRA_TEXT.
        chooser.getListView().performItemClick(null, 0, 0);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.notes.ShareActivity", shared.getComponent().getClassName());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("http://example.org/a"));

        // the buttons under the grid and the user header
        AppRunner.openMenu(activity);
        activity.findViewById(R.id.user_name).performClick();
        assertStarted(activity, UserCenterActivity.class);
        AppRunner.openMenu(activity);
        activity.findViewById(R.id.appmenu_settings).performClick();
        assertStarted(activity, SettingsActivity.class);
        AppRunner.openMenu(activity);
        activity.findViewById(R.id.appmenu_quit).performClick();
        // Quit finishes the main activity instead of starting another screen.
        assertTrue(activity.isFinishing());
    }

    private static void assertStarted(Activity activity, Class<?> screen) {
        // Consumes the next queued intent; the message names the screen when none was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(screen.getSimpleName(), started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // A second queued intent fails here, so a tile that starts two screens is caught.
        assertFalse(screen.getSimpleName(), shadowOf(activity).getNextStartedActivity() != null);
    }
}
