/*
 * Keeps the mark's place as a float number of slots. setCurrentPosition jumps to a tab,
 * setScrollOffset adds a drag's fraction, and animateToPosition glides there. onDraw turns the
 * place into pixels.
 */
package com.melsavio.browser_lite.tabgallery;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.melsavio.browser_lite.R;

/**
 * A strip with one mark per tab slot; the mark sits under the selected tab and follows a drag over
 * the gallery by fractions of a slot.
 */
public class TabPositionStripIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float slotWidth;
    /**
     * In slots, not pixels; it may be fractional during a drag or an animation.
     */
    private float position;

    public TabPositionStripIndicator(Context context) {
        this(context, null);
    }

    public TabPositionStripIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        slotWidth = getResources().getDimension(R.dimen.tab_position_indicator_slot_width);
        paint.setColor(getResources().getColor(R.color.tab_position_indicator));
    }

    public void setCurrentPosition(int position) {
        this.position = position;
        invalidate();
    }

    /**
     * slots is the drag distance in gallery slots, positive toward later tabs.
     */
    public void setScrollOffset(int position, float slots) {
        // Tab 2 with a drag of -0.5 slots gives 1.5, so the mark sits halfway between slots 1 and
        // 2.
        this.position = position + slots;
        invalidate();
    }

    public void animateToPosition(int position, boolean animate, long duration) {
        if (!animate) {
            setCurrentPosition(position);
            return;
        }
        // Starts from the current, possibly fractional, place, so the mark glides on from where a
        // drag left it.
        ValueAnimator animator = ValueAnimator.ofFloat(this.position, position);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                TabPositionStripIndicator.this.position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A place of 1.5 with 40 px slots puts the mark's left edge 60 px after the left padding.
        float left = getPaddingLeft() + position * slotWidth;
        canvas.drawRect(left, 0, left + slotWidth, getHeight(), paint);
    }
}
