/*
 * Drives the QR scan flow under Robolectric. The test opens the scanner from the app menu and
 * grants the camera when asked. It then reads the scanner view's Camera by reflection and feeds
 * its preview callback synthetic NV21 frames built with ZXing. After each frame it idles the main
 * looper, so the decode result reaches the activity before the assertions check whether the
 * scanner finished and what the current tab's WebView last loaded. The controller is kept in a
 * field so tearDown can stop the app even when an assertion fails midway.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.melsavio.browser_lite.barcodescanner.ZXingScannerView;
import com.melsavio.browser_lite.search.SearchEngineManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The wrench menu's scan tile asks for the camera, then the scanner reads a QR code from the camera (Robolectric's
 * camera, handed a frame that holds the code): a URL opens in the current tab, words are searched with the default
 * engine, a frame without a code or a code without text keeps the scanner open.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {
    /**
     * Set by each test before anything can fail, so tearDown always has the app to stop and the
     * next test starts fresh.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    /** A preview frame (NV21) of the camera's preview size, with the code in its middle when text is given. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame has to match the preview size the shadow camera reports, or the decoder would
        // read rows at the wrong width.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane; a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is the neutral chroma value; the luma bytes are overwritten below, so only the
        // chroma half keeps it and the picture carries no colour.
        Arrays.fill(frame, (byte) 128);
        // null gives a blank white frame with no code; an empty string asks for a code holding no
        // text, which QRCodeWriter will not encode, so emptyCode builds it.
        BitMatrix code = text == null ? null : text.isEmpty() ? emptyCode()
                : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // Centres the 240-pixel code: with a 640x480 preview, left is 200 and top is 120.
        int left = (size.width - 240) / 2;
        int top = (size.height - 240) / 2;
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is written: dark modules become 0, and everything else,
                // quiet zone included, becomes 255 and reads white.
                boolean dark = code != null && x >= left && y >= top && x < left + 240 && y < top + 240
                        && code.get(x - left, y - top);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }

    /** A QR code that holds no text (the writer refuses to make one), 240 pixels wide with its quiet zone. */
    private static BitMatrix emptyCode() throws Exception {
        // The low-level Encoder returns the bare module grid, with no quiet zone and no scaling.
        ByteMatrix modules = Encoder.encode("", ErrorCorrectionLevel.L).getMatrix();
        // Reserves four quiet-zone modules on each side: a 21-module code gives 240 / 29 = 8
        // pixels per module.
        int scale = 240 / (modules.getWidth() + 8);
        // Centres the scaled grid: 21 * 8 = 168 pixels, so the offset is (240 - 168) / 2 = 36.
        int offset = (240 - modules.getWidth() * scale) / 2;
        BitMatrix code = new BitMatrix(240, 240);
        for (int y = 0; y < modules.getHeight(); y++) {
            for (int x = 0; x < modules.getWidth(); x++) {
                // A ByteMatrix cell holds 1 for a dark module; each becomes a scale-by-scale block
                // of set bits.
                if (modules.get(x, y) == 1) {
                    code.setRegion(offset + x * scale, offset + y * scale, scale, scale);
                }
            }
        }
        return code;
    }

    /**
     * Taps the scan tile, then goes through the permission prompt to the ScannerActivity it
     * starts.
     */
    private ScannerActivity openScanner(MainActivity activity) throws Exception {
        AppRunner.tapMenuTile(activity, "appmenu_scan");
        return follow(activity);
    }

    private ScannerActivity follow(MainActivity activity) {
        // The request is used only while the camera is still denied; on the second scan in a test,
        // the grant is already in place and this branch is skipped.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
            // the user allows the camera
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            // Hands the system's answer back to the activity so it goes on to start the scanner,
            // as a real grant would.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        return AppRunner.follow(ScannerActivity.class);
    }

    private static Camera cameraOf(ScannerActivity scanner) throws Exception {
        // The scanner view is reached by position: the content frame's first child is a
        // FrameLayout whose first child is the ZXingScannerView, so a layout change here breaks
        // the casts.
        FrameLayout content = scanner.findViewById(android.R.id.content);
        ZXingScannerView view = (ZXingScannerView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        // The camera is a private field; reading it lets the test drive the shadow camera's
        // preview callback directly.
        Field field = ZXingScannerView.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(view);
    }

    @Test
    public void aScannedUrlOpensAndScannedWordsAreSearched() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();

        ScannerActivity scanner = openScanner(activity);
        Camera camera = cameraOf(scanner);
        // A frame without a code must leave the scanner open and waiting for more frames.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        AppRunner.idle();
        assertFalse(scanner.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.org/scanned"));
        AppRunner.idle();
        assertTrue(scanner.isFinishing());
        // A decoded URL is loaded unchanged in the current tab.
        assertEquals("https://example.org/scanned", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());

        scanner = openScanner(activity);
        camera = cameraOf(scanner);
        shadowOf(camera).invokePreviewCallback(frame(camera, "blue whale"));
        AppRunner.idle();
        assertTrue(scanner.isFinishing());
        // Builds the expected search from the default engine's template, with the space in the
        // words encoded as a plus.
        String search = SearchEngineManager.getInstance().getDefaultEngine().getSearchUrlTemplate().replace("{searchTerms}", "blue+whale");
        assertEquals(search, shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aCodeWithoutTextKeepsScanning() throws Exception {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        ScannerActivity scanner = openScanner(activity);
        Camera camera = cameraOf(scanner);
        // A code that decodes but carries no text must not end the scan; the next frame is still
        // read.
        shadowOf(camera).invokePreviewCallback(frame(camera, ""));
        AppRunner.idle();
        assertFalse(scanner.isFinishing());
        // the scanner takes the next code once it has been given the activity again
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.org/next"));
        AppRunner.idle();
        assertTrue(scanner.isFinishing());
        assertEquals("https://example.org/next", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }
}
