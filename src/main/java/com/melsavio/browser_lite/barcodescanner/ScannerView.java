package com.melsavio.browser_lite.barcodescanner;

/**
 * The view finder that ZXingScannerView lays over the camera preview: the frame the user aims a code into.
 */
public interface ScannerView {
    /**
     * Called when the camera starts, so the view finder can lay out its frame for the current size.
     */
    void setupViewFinder();
}
