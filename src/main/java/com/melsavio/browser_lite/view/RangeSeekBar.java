/*
 * A horizontal slider with one thumb and a text label above it. The constructor reads min and max
 * from XML attributes. A touch maps the finger's x position along the track to a value.
 * setValueInternal clamps that value, stores it and reports it to the listener, and onDraw places
 * the thumb from the stored value. The listener's min and max are always the same value, and
 * isLeft is always true.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.melsavio.browser_lite.R;

/**
 * A seek bar in single-value mode: one thumb picks a value between rsb_min and rsb_max (XML
 * attributes, 0 and 100 by default), with a description drawn above the thumb. The current range
 * is the value at both ends.
 */
public class RangeSeekBar extends View {

    /**
     * Callbacks come both from touches and from setValue; isFromUser tells them apart.
     */
    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser);

        void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

        void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
    }

    private final float min;
    private final float max;
    private float value;
    private String description;
    private OnRangeChangedListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Also the inset of the track from each side, so the thumb circle fits at both ends.
     */
    private final float thumbRadius;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar);
        min = a.getFloat(R.styleable.RangeSeekBar_rsb_min, 0);
        max = a.getFloat(R.styleable.RangeSeekBar_rsb_max, 100);
        a.recycle();
        // The value starts at min until setValue or a touch changes it.
        value = min;
        thumbRadius = getResources().getDimension(R.dimen.range_seek_bar_thumb_radius);
        trackPaint.setColor(getResources().getColor(R.color.range_seek_bar_track));
        trackPaint.setStrokeWidth(getResources().getDimension(R.dimen.range_seek_bar_track_height));
        progressPaint.setColor(getResources().getColor(R.color.range_seek_bar_progress));
        // The progress line uses the track's thickness, so it covers the track exactly.
        progressPaint.setStrokeWidth(trackPaint.getStrokeWidth());
        textPaint.setColor(getResources().getColor(R.color.range_seek_bar_text));
        textPaint.setTextSize(getResources().getDimension(R.dimen.range_seek_bar_text_size));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Values outside rsb_min..rsb_max are clamped.
     */
    public void setValue(float value) {
        // Also calls the listener, with isFromUser false. For example, with a range of 0 to 100,
        // setValue(150) stores and reports 100.
        setValueInternal(value, false);
    }

    public float[] getCurrentRange() {
        // Returns a new two-element array on each call, holding the single value twice.
        return new float[]{value, value};
    }

    public void setProgressDescription(String description) {
        this.description = description;
        invalidate();
    }

    private void setValueInternal(float newValue, boolean fromUser) {
        // The value is clamped before it is stored, so onDraw never places the thumb outside the
        // track.
        value = Math.max(min, Math.min(max, newValue));
        invalidate();
        if (listener != null) {
            // Called on every touch step of a drag, even when the value did not change.
            listener.onRangeChanged(this, value, value, fromUser);
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the thumb's diameter plus two text sizes of room for the description
        // above it, plus padding. The width takes what the parent offers.
        int height = (int) (thumbRadius * 2 + textPaint.getTextSize() * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track runs through the thumb's centre, one radius above the bottom padding.
        float cy = getHeight() - getPaddingBottom() - thumbRadius;
        float left = trackLeft();
        float right = trackRight();
        // A linear map from value to x. For example, with min 0, max 100 and a track from 20 to
        // 220, value 25 gives x = 70. When max is not above min, the thumb sits at the left end
        // and no division by zero occurs.
        float x = max > min ? left + (value - min) / (max - min) * (right - left) : left;
        canvas.drawLine(left, cy, right, cy, trackPaint);
        canvas.drawLine(left, cy, x, cy, progressPaint);
        canvas.drawCircle(x, cy, thumbRadius, progressPaint);
        if (description != null) {
            // The text baseline sits half a text size above the top of the thumb, centred on x by
            // the CENTER alignment.
            canvas.drawText(description, x, cy - thumbRadius - textPaint.getTextSize() / 2, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag as its own scroll.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this, true);
                }
                // A touch anywhere on the bar jumps the thumb there, not only a touch on the thumb
                // itself.
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The lift position is applied before the stop callback, so the listener sees the
                // final value first.
                moveTo(event.getX());
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this, true);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        float left = trackLeft();
        float right = trackRight();
        // Before layout, or when the padding leaves no room, the track has no width and the touch
        // is ignored.
        if (right <= left) {
            return;
        }
        // The fraction is clamped to the range 0 to 1, so a finger past either end gives min or
        // max. For example, x = 120 on a track from 20 to 220 gives 0.5.
        float fraction = Math.max(0, Math.min(1, (x - left) / (right - left)));
        setValueInternal(min + fraction * (max - min), true);
    }
}
