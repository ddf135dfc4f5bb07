/*
 * Stacks a SurfaceView preview and a view finder in one FrameLayout and scans camera frames one at
 * a time. startCamera opens the camera and asks for a single frame; onPreviewFrame decodes it and
 * then either asks for the next frame or posts the result to the main thread. resultHandler
 * doubles as the scan switch: it is cleared when a code is found and set again by
 * resumeCameraPreview, which also requests the next frame. The preview starts only once both the
 * camera is open and the surface exists, whichever comes second.
 */
package com.melsavio.browser_lite.barcodescanner;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The camera preview with a view finder over it. Each preview frame is decoded with ZXing; the first code found is
 * handed to the result handler, after which frames are ignored until resumeCameraPreview resumes the scan.
 */
public class ZXingScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /** Receives a decoded code. */
    public interface ResultHandler {
        void handleResult(Result result);
    }

    /**
     * Results are always delivered on the main looper, whatever thread the frame callback ran on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final SurfaceView preview;
    private final ScannerView viewFinder;
    private Camera camera;
    /**
     * Set and cleared by the surface callbacks, so that startPreview can be reached from
     * startCamera or surfaceCreated, whichever happens last.
     */
    private boolean surfaceReady;
    private ResultHandler resultHandler;

    public ZXingScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview);
        viewFinder = createViewFinderView(context);
        // The cast requires that createViewFinderView returns a View as well as a ScannerView; an
        // override must keep that.
        addView((View) viewFinder);
    }

    /** Makes the view finder laid over the preview. */
    protected ScannerView createViewFinderView(Context context) {
        return new ViewFinderView(context);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    /** Starts the camera and the scan. Without a camera (none, or not allowed) nothing is scanned. */
    public void startCamera() {
        // A second call while the camera is open does nothing, so frames are not requested twice.
        if (camera != null) {
            return;
        }
        try {
            // Camera.open throws when the camera is busy or not permitted, and returns null when
            // there is no back camera. Both cases leave camera null.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            return;
        }
        // The view finder is laid out before the preview starts, so the frame matches the current
        // size.
        viewFinder.setupViewFinder();
        startPreview();
        // One-shot: exactly one frame reaches onPreviewFrame, which requests the next one itself.
        camera.setOneShotPreviewCallback(this);
    }

    /** Stops the scan and releases the camera. */
    public void stopCamera() {
        if (camera != null) {
            // The frame request is cleared before stopping and releasing. camera is then set to
            // null so that startCamera can open it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Resumes the scan after a result, handing the next code to the given handler. */
    public void resumeCameraPreview(ResultHandler handler) {
        resultHandler = handler;
        if (camera != null) {
            // Without an open camera only the handler is stored; the next startCamera requests
            // frames.
            camera.setOneShotPreviewCallback(this);
        }
    }

    private void startPreview() {
        if (camera != null && surfaceReady) {
            try {
                camera.setPreviewDisplay(preview.getHolder());
                camera.startPreview();
            } catch (Exception e) {
                // the frames still come through the preview callback
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // A null handler means a code was already found. Returning without requesting another
        // frame keeps the scan paused until resumeCameraPreview.
        if (resultHandler == null || data == null) {
            return;
        }
        // The whole frame, not just the view finder's square, goes to ZXing, sized from the
        // camera's preview size.
        Camera.Size size = cam.getParameters().getPreviewSize();
        Result result = null;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // reset runs on every path, so nothing from this frame's decode carries into the next.
            reader.reset();
        }
        if (result == null) {
            // No code in this frame: ask for the next frame and keep scanning.
            cam.setOneShotPreviewCallback(this);
            return;
        }
        // The handler and result are captured before resultHandler is cleared, so the posted task
        // still has both.
        final ResultHandler handler = resultHandler;
        final Result found = result;
        // Frames are ignored until the scan is resumed.
        resultHandler = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.handleResult(found);
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
