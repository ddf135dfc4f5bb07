/*
 * Robolectric fakes the Android storage here, so the Downloads directory, the external storage
 * state and the StatFs block counts are all set up inside the tests. Each rule is then called
 * directly as a static method of DownloadController or DownloadAdapter, with no download running.
 */
package com.melsavio.browser_lite.download;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.adapter.DownloadAdapter;
import com.melsavio.browser_lite.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/** The rules a download rests on: its file name, the name of a copy beside an existing file, its state text. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Test
    public void fileNameComesFromContentDispositionOrUrl() {
        // The RFC 5987 filename* form names a charset and carries percent-encoded bytes, which
        // must decode as UTF-8 into the expected name, space included.
        assertEquals("报告 1.pdf", DownloadController.resolveFileName("http://h.example/get?id=1", "application/pdf",
                "attachment; filename*=utf-8''%E6%8A%A5%E5%91%8A%201.pdf"));
        assertEquals("report.pdf", DownloadController.resolveFileName("http://h.example/get?id=1", "application/pdf",
                "attachment; filename=\"report.pdf\""));
        // A quoted MIME encoded-word must give the same name as the plain quoted filename above.
        assertEquals("report.pdf", DownloadController.resolveFileName("http://h.example/get?id=1", "application/pdf",
                "attachment; filename=\"=?UTF8?B?cmVwb3J0LnBkZg==\""));
        // With no header and no MIME type, the name comes from the last URL path segment,
        // percent-decoded, so %20 becomes a space.
        assertEquals("a b.zip", DownloadController.resolveFileName("http://h.example/files/a%20b.zip", null, null));
    }

    @Test
    public void anExistingFileGetsANumberedCopy() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        assertEquals("a.txt", DownloadController.getDownloadFile("a.txt", true).getName());
        new File(dir, "a.txt").createNewFile();
        // Passing false keeps the requested name even though a.txt now exists; only true looks for
        // a free numbered name.
        assertEquals("a.txt", DownloadController.getDownloadFile("a.txt", false).getName());
        assertEquals("a-1.txt", DownloadController.getDownloadFile("a.txt", true).getName());
        new File(dir, "a-1.txt").createNewFile();
        assertEquals("a-2.txt", DownloadController.getDownloadFile("a.txt", true).getName());
        new File(dir, "README").createNewFile();
        // Only the last path segment is kept, so ../README resolves inside the Downloads
        // directory, and a name with no extension gets its number at the end.
        assertEquals("README-1", DownloadController.getDownloadFile("../README", true).getName());
    }

    @Test
    public void stateTextFollowsTheDownloadManagerStatus() {
        Context context = RuntimeEnvironment.getApplication();
        // the device: external storage with 1000 free blocks
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The arguments are total, free and available blocks, so the shadowed storage reports 1000
        // free blocks for the low-storage check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000, 1000, 1000);
        DownloadInfo info = new DownloadInfo();
        info.setTotalSize(2048);
        info.setDownloadSize(1024);
        // States 2, 4, 16 and 8 are DownloadManager's running, paused, failed and successful
        // values.
        info.setDownloadState(2);
        assertEquals(context.getString(R.string.download_state_inprogress), DownloadAdapter.getStatusText(context, info));
        info.setDownloadState(4);
        assertEquals(context.getString(R.string.download_state_paused), DownloadAdapter.getStatusText(context, info));
        info.setDownloadState(16);
        assertEquals(context.getString(R.string.download_state_interrupt), DownloadAdapter.getStatusText(context, info));
        // A failed download whose total size cannot fit in the free space reads as low storage
        // instead of interrupted, though the state is still 16.
        info.setTotalSize(Long.MAX_VALUE);
        assertEquals(context.getString(R.string.download_state_err_low_storage), DownloadAdapter.getStatusText(context, info));
        info.setDownloadState(8);
        assertEquals(context.getString(R.string.download_state_complete), DownloadAdapter.getStatusText(context, info));
    }
}
