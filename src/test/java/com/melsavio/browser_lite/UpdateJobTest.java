/*
 * Checks both outcomes of the update check against the update stub. With nothing published, the
 * manual check in settings shows an up-to-date toast. After a release is published, the delayed
 * check at start shows the update dialog with its version and notes. Replies come from another
 * thread, so both checks wait through waitFor, which sleeps and runs the main looper until its
 * condition holds.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.melsavio.stubs.server.UpdateService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The update check asks the update service for the latest release: none published is reported as up to date
 * (the check in settings), a newer one is offered in the update dialog (the silent check at start).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {
    /**
     * The package name under which the release is published to the update service.
     */
    private static final String PACKAGE = "com.melsavio.browser_lite";
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the main looper each round so a reply handed back to the main thread is shown.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void aNewerReleaseIsOfferedAndNoReleaseIsUpToDate() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        // nothing published yet: the check in settings says the app is up to date
        BrowserUiController.getInstance(controller.get()).openSettings();
        SettingsActivity settings = AppRunner.follow(SettingsActivity.class);
        // Cleared so a toast shown earlier cannot end the wait.
        ShadowToast.reset();
        settings.findViewById(R.id.preferences_settings_check_for_update).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("You have the latest version", ShadowToast.getTextOfLatestToast());

        // Published only after the manual check, so that check saw no release.
        UpdateService.publish(PACKAGE, "1.0.10", "<p>Faster pages</p>", "package bytes");
        // the silent check runs five seconds after the start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Waits for a dialog that has the version field, so any other dialog does not end the
        // wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.latest_version) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.latest_version, "1.0.10"),
                ((TextView) dialog.findViewById(R.id.latest_version)).getText().toString());
        // The notes are HTML; the dialog shows them as plain text, so the tags are gone, and trim
        // drops surrounding whitespace.
        assertEquals("Faster pages", ((TextView) dialog.findViewById(R.id.update_content)).getText().toString().trim());
        dialog.findViewById(R.id.dialog_update_found_cancel).performClick();
    }
}
