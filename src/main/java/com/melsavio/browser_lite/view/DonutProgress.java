/*
 * A custom view that draws a progress ring. setProgress clamps and stores a value from 0 to 100
 * and invalidates the view, and onDraw redraws two arcs from it. The stroke width and colours come
 * from app resources in the constructor.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melsavio.browser_lite.R;

/**
 * A ring whose finished part, drawn clockwise from the top, shows a progress of 0 to 100.
 */
public class DonutProgress extends View {
    private static final int MAX = 100;

    /**
     * Both paints share one stroke width, which onDraw also uses to inset the ring.
     */
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = getResources().getDimension(R.dimen.donut_progress_stroke_width);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(stroke);
        finishedPaint.setColor(getResources().getColor(R.color.donut_progress_finished));
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(stroke);
        unfinishedPaint.setColor(getResources().getColor(R.color.donut_progress_unfinished));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by half the stroke width, so the thick line is not clipped at the
        // view's edges.
        float half = finishedPaint.getStrokeWidth() / 2;
        ring.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        // For example, progress 25 sweeps 90 degrees. The finished arc runs from -90, the top, to
        // 0, three o'clock, and the unfinished arc covers the remaining 270 degrees.
        float sweep = progress * 360f / MAX;
        // The unfinished part starts where the finished part ends, so the two arcs never overlap.
        // At 100 its sweep is 0.
        canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(ring, -90, sweep, false, finishedPaint);
    }
}
