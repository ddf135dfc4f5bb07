/*
 * Keeps one framing square in framingRect and draws around it. setupViewFinder recomputes the
 * square whenever the view gets a new size or the scanner starts the camera. onDraw then paints
 * four mask strips around the square and its border on top.
 */
package com.melsavio.browser_lite.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Dims the preview outside a centred square and draws the square's border, so the user knows where to hold the
 * code.
 */
public class ViewFinderView extends View implements ScannerView {
    /**
     * Until setupViewFinder runs, every edge is 0. onDraw then masks the whole view through the
     * bottom strip alone.
     */
    private final Rect framingRect = new Rect();
    private final Paint maskPaint = new Paint();
    private final Paint borderPaint = new Paint();

    public ViewFinderView(Context context) {
        super(context);
        maskPaint.setColor(0x60000000);
        borderPaint.setColor(Color.GREEN);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 4 density-independent pixels, e.g. 12 px on a display with density 3.
        borderPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setupViewFinder() {
        // The square takes 5/8 of the shorter side and sits in the middle.
        int side = Math.min(getWidth(), getHeight()) * 5 / 8;
        // Example: a 1080x1920 view gives side 675, left 202 (405/2 in integer division) and top
        // 622.
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        framingRect.set(left, top, left + side, top + side);
        // Asks for onDraw to run again with the new square.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The square follows every new size, such as after layout or rotation, without the camera
        // restarting.
        setupViewFinder();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The strips are full width above the square, beside it between its top and bottom, and
        // full width below it. They cover everything but the square and never overlap.
        canvas.drawRect(0, 0, width, framingRect.top, maskPaint);
        canvas.drawRect(0, framingRect.top, framingRect.left, framingRect.bottom, maskPaint);
        canvas.drawRect(framingRect.right, framingRect.top, width, framingRect.bottom, maskPaint);
        canvas.drawRect(0, framingRect.bottom, width, height, maskPaint);
        canvas.drawRect(framingRect, borderPaint);
    }
}
