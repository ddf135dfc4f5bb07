/*
 * Drives page downloads and the downloads screen through MainActivity under Robolectric, and
 * checks what reaches the shadowed DownloadManager. Each test starts the activity through
 * AppRunner into the shared controller field. It then fires WebView download events or
 * DownloadController calls and polls with waitForRequests, because requests arrive after the
 * triggering call returns. The request helper reads back each enqueued request's description, MIME
 * type and destination. The second test writes status and sizes onto those same requests so the
 * downloads screen sees one running and one finished entry. tearDown stops whatever activity a
 * test started.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.adapter.DownloadAdapter;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/**
 * Downloads from a page and from the long-press menu reach the system DownloadManager (Robolectric's, which
 * plays the device) with their name and type, and the downloads screen lists them, pauses, deletes and opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    /**
     * Set by each test when it starts the activity; stays null if a test fails before that, which
     * tearDown checks.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    /**
     * The inner shadowOf gives the DownloadManager's shadow, whose getRequest returns the Request
     * enqueued under this id. The outer shadowOf exposes that Request's description, MIME type and
     * destination, and its settable status and size fields.
     */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    /**
     * Polls up to 100 times, sleeping 20 ms and calling AppRunner.idle each time, so a slow
     * enqueue gets roughly two seconds. The loop stops as soon as the count is reached or passed,
     * so the final assertEquals fails both when requests are missing and when more were made than
     * expected.
     */
    private void waitForRequests(int count) throws InterruptedException {
        DownloadManager dm = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        for (int i = 0; i < 100 && shadowOf(dm).getRequestCount() < count; i++) {
            Thread.sleep(20);
            AppRunner.idle();
        }
        assertEquals(count, shadowOf(dm).getRequestCount());
    }

    @Test
    public void pageDownloadsReachTheDownloadManagerWithNameAndType() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        DownloadController downloads = DownloadController.getInstance();

        shadowOf(AppRunner.currentWebView(activity)).getDownloadListener().onDownloadStart(
                "http://files.example.org/get?id=7", "UA", "attachment; filename=\"report.pdf\"", "application/pdf", 2048);
        waitForRequests(1);
        // With a single request so far, the lone id is the one just made.
        long first = downloads.getDownloadIds()[0];
        // The name comes from the Content-Disposition filename, not from the URL's path or query,
        // and is stored as the request's description.
        assertEquals("report.pdf", request(first).getDescription().toString());
        assertEquals("application/pdf", request(first).getMimeType().toString());
        assertTrue(request(first).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        // The snackbar text is the start string, one space, then the file name.
        assertEquals(activity.getString(R.string.download_snackbar_start) + " report.pdf",
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // the long-press menu's "download image": the type comes from the name
        downloads.downloadWithProbe("http://img.example.org/pics/cat.png");
        // A count of 2 only confirms the image request was enqueued; its name and type are checked
        // in the loop further down.
        waitForRequests(2);

        // a file of that name is already there: the prompt makes a numbered copy
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs first so createNewFile can succeed even where the public downloads directory does
        // not exist yet.
        dir.mkdirs();
        new File(dir, "report.pdf").createNewFile();
        shadowOf(AppRunner.currentWebView(activity)).getDownloadListener().onDownloadStart(
                "http://mirror.example.org/report.pdf", "UA", null, "application/pdf", 2048);
        // Idle before the click so the prompt's infobar is in the window; its secondary button is
        // the choice this test takes.
        AppRunner.idle();
        activity.findViewById(R.id.infobar_button_secondary).performClick();
        waitForRequests(3);
        // Three ids mean the name clash led to a new download, rather than replacing or dropping
        // one.
        assertEquals(3, downloads.getDownloadIds().length);
        // The flags are OR-ed over every id, so the checks hold whatever order getDownloadIds
        // returns the ids in.
        boolean copy = false;
        boolean image = false;
        for (long id : downloads.getDownloadIds()) {
            copy |= "report-1.pdf".equals(request(id).getDescription().toString());
            image |= "cat.png".equals(request(id).getDescription().toString())
                    && "image/png".equals(request(id).getMimeType().toString());
        }
        assertTrue(copy);
        assertTrue(image);
    }

    @Test
    public void theDownloadsScreenListsPausesDeletesAndOpens() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        DownloadController downloads = DownloadController.getInstance();
        // No Content-Disposition is given here, so the names a.zip and b.txt, matched below, are
        // taken from the URLs.
        shadowOf(AppRunner.currentWebView(activity)).getDownloadListener().onDownloadStart(
                "http://files.example.org/a.zip", "UA", null, "application/zip", 4096);
        shadowOf(AppRunner.currentWebView(activity)).getDownloadListener().onDownloadStart(
                "http://files.example.org/b.txt", "UA", null, "text/plain", 10);
        waitForRequests(2);
        // the device: the first runs, the second has finished; each row's title is its file name
        long running = -1;
        long done = -1;
        for (long id : downloads.getDownloadIds()) {
            ShadowDownloadManager.ShadowRequest r = request(id);
            // The title is set on the Request itself, while status and sizes go on its shadow;
            // rows show the title, which is why it is copied from the description.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequest(id)
                    .setTitle(r.getDescription());
            // a.zip becomes running at 1024 of 4096 bytes and b.txt finished at 10 of 10; their
            // ids are kept for the later pause, open and delete checks.
            if ("a.zip".equals(r.getDescription().toString())) {
                running = id;
                r.setStatus(DownloadManager.STATUS_RUNNING);
                r.setTotalSize(4096);
                r.setBytesSoFar(1024);
            } else {
                done = id;
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                r.setTotalSize(10);
                r.setBytesSoFar(10);
            }
        }

        // the finished one is announced with an "open" action
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
        // The completion broadcast carries only the finished id; idle lets its snackbar show
        // before the text is read.
        AppRunner.idle();
        assertEquals(activity.getString(R.string.download_snackbar_success),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());

        // the wrench menu's downloads item
        downloads.openDownloadManager();
        // Picks up the DownloadActivity that openDownloadManager started.
        DownloadActivity screen = AppRunner.follow(DownloadActivity.class);
        ListView list = screen.findViewById(android.R.id.list);
        DownloadAdapter adapter = (DownloadAdapter) list.getAdapter();
        // Rows appear only after the list is filled, so this polls up to 100 × 20 ms until both
        // children exist.
        for (int i = 0; i < 100 && list.getChildCount() < 2; i++) {
            Thread.sleep(20);
            AppRunner.idle();
        }
        assertEquals(2, list.getChildCount());
        CommonListRow1 runningRow = null;
        CommonListRow1 doneRow = null;
        // Rows are matched by title rather than by position, because the list's order is not
        // asserted.
        for (int i = 0; i < list.getChildCount(); i++) {
            CommonListRow1 row = (CommonListRow1) list.getChildAt(i);
            if ("a.zip".equals(row.getTitleView().getText().toString())) {
                runningRow = row;
            } else {
                doneRow = row;
            }
        }
        assertNotNull(runningRow);
        // A running entry's summary ends with " - " followed by the in-progress string.
        assertTrue(runningRow.getSummaryView().getText().toString()
                .endsWith(" - " + screen.getString(R.string.download_state_inprogress)));

        // pause through the row's menu
        runningRow.getImageRight().performClick();
        // The row's right image opens a popup, and the pause item is looked up in the latest
        // popup's content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.contextmenu_download_pause_task).performClick();
        // The pause is checked through the ContentResolver's recorded updates: one must target
        // DOWNLOADS_URI plus "/" plus the running id, and carry a control value of 1.
        boolean paused = false;
        for (org.robolectric.shadows.ShadowContentResolver.UpdateStatement u
                : shadowOf(screen.getContentResolver()).getUpdateStatements()) {
            paused |= u.getUri().toString().equals(DownloadController.DOWNLOADS_URI + "/" + running)
                    && Integer.valueOf(1).equals(u.getContentValues().getAsInteger("control"));
        }
        assertTrue(paused);

        // a finished row opens its file
        doneRow.performClick();
        // Clicking a finished row starts an ACTION_VIEW whose data URI has the file scheme.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file", open.getData().getScheme());

        // select the running one and delete it: the list leaves selection mode
        screen.findViewById(R.id.btn_edit).performClick();
        // After btn_edit, a row click selects the row instead of opening it.
        runningRow.performClick();
        screen.findViewById(R.id.btn_del).performClick();
        AppRunner.idle();
        // After the delete, the adapter has left selection mode and holds one row, and the
        // controller keeps only the finished download's id.
        assertFalse(adapter.isSelectionMode());
        assertEquals(1, adapter.getCount());
        assertEquals(1, downloads.getDownloadIds().length);
        assertEquals(done, downloads.getDownloadIds()[0]);
    }
}
