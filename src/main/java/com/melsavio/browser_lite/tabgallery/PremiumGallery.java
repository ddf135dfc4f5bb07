/*
 * Extends Gallery so that flings land centred on one item: setup replaces the scroller inside
 * Gallery's private fling runnable with a SnapScroller. The other helpers reach the private
 * Gallery members mSpacing, scrollToChild and trackMotionScroll by reflection, and each logs and
 * falls back to 0 or no action on failure. If setup fails, getScroller returns null. snapPosition
 * is shared with SnapScroller: fling sets the target, and startScroll resets it to -1.
 */
package com.melsavio.browser_lite.tabgallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Gallery;
import android.widget.Scroller;

import com.melsavio.browser_lite.util.AppUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class PremiumGallery extends Gallery {

    private SnapScroller snapScroller = null;

    private int snapPosition = 0;

    public PremiumGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    public PremiumGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    /**
     * Delegates to the two-argument constructor, so setup runs once per instance.
     */
    public PremiumGallery(Context context) {
        this(context, null);
    }

    public SnapScroller getScroller() {
        return snapScroller;
    }

    /**
     * Runs in the constructor after super, once Gallery has created mFlingRunnable; swapping its
     * mScroller makes that runnable drive its scrolls with SnapScroller.
     */
    private void setup() {
        try {
            Field runnableField;
            Class galleryClass = Class.forName("android.widget.Gallery");
            runnableField = galleryClass.getDeclaredField("mFlingRunnable");
            runnableField.setAccessible(true);

            Object runnable = runnableField.get(this);
            Field scrollerField = runnable.getClass().getDeclaredField("mScroller");
            scrollerField.setAccessible(true);

            snapScroller = new SnapScroller(getContext(), new DecelerateInterpolator());
            scrollerField.set(runnable, snapScroller);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Reads mSpacing on every call, returning 0 if reflection fails.
     */
    int getSpacing() {
        int spacing = 0;
        try {
            Class galleryClass = Class.forName("android.widget.Gallery");
            Field spacingField = galleryClass.getDeclaredField("mSpacing");
            spacingField.setAccessible(true);
            spacing = spacingField.getInt(this);
        } catch (Exception e) {
            AppUtils.logError(e);
            spacing = 0;
        }
        return spacing;
    }

    /**
     * Invokes Gallery's private scrollToChild with a child index, not an adapter position.
     */
    void scrollToChild(int i) {
        try {
            Method scrollMethod;
            Class galleryClass = Class.forName("android.widget.Gallery");
            scrollMethod = galleryClass.getDeclaredMethod("scrollToChild", int.class);
            scrollMethod.setAccessible(true);
            scrollMethod.invoke(this, i);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Invokes Gallery's private trackMotionScroll with a pixel offset.
     */
    public void trackMotionScroll(int deltaX) {
        try {
            Method trackMethod;
            Class galleryClass = Class.forName("android.widget.Gallery");
            trackMethod = galleryClass.getDeclaredMethod("trackMotionScroll", int.class);
            trackMethod.setAccessible(true);
            trackMethod.invoke(this, deltaX);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

    /**
     * Scroller that shifts a fling's end so it stops centred on one item, recording that item in
     * snapPosition.
     */
    class SnapScroller extends Scroller {

        public SnapScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX,
                int minY, int maxY) {
            // super computes the unadjusted end. Below, position i's predicted centre after the
            // fling is the selected view's centre minus scrollDistance plus (i - selected) slots,
            // using the selected view's width plus spacing as the slot for every item.
            super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);

            int finalX = getFinalX();
            int scrollDistance = finalX - startX;

            View nearestChild = getSelectedView();
            if (nearestChild == null) {
                return;
            }

            int nearestChildWidth = nearestChild.getWidth();
            int nearestChildPosition = getSelectedItemPosition();

            int nearestChildCenterX = nearestChild.getLeft() + nearestChildWidth / 2;

            int galleryCenterX = getPaddingLeft()
                    + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;

            int positionDiff = Integer.MAX_VALUE;

            int spacing = getSpacing();

            int firstPosition = nearestChildPosition;
            int lastPosition = nearestChildPosition;
            // If even the last item's centre ends at or left of the gallery centre, the fling
            // snaps to the last position and finalX stays unchanged. The negative branch does the
            // same for position 0.
            if (scrollDistance > 0) {
                int c = getCount();
                if (nearestChildCenterX - scrollDistance + (nearestChildWidth + spacing)
                        * (c - 1 - nearestChildPosition) <= galleryCenterX) {
                    snapPosition = c - 1;
                    return;
                }

                firstPosition = nearestChildPosition;
                lastPosition = c - 1;
            } else if (scrollDistance < 0) {
                if (nearestChildCenterX - scrollDistance + (nearestChildWidth + spacing)
                        * (0 - nearestChildPosition) >= galleryCenterX) {
                    snapPosition = 0;
                    return;
                }

                firstPosition = 0;
                lastPosition = nearestChildPosition;
            }

            // Scans upward and stops at the first centre at or right of the gallery centre. With
            // zero distance both bounds stay at the nearest position. E.g. slot 320, nearest 2
            // centred at 540, distance 700: position 4 lands at 480 (dx -60) and 5 at 800.
            // Position 4 wins, and final X moves back 60, so the fling covers exactly 640.
            for (int i = firstPosition; i <= lastPosition; i++) {
                int dx = nearestChildCenterX - scrollDistance
                        + (nearestChildWidth + spacing) * (i - nearestChildPosition) - galleryCenterX;

                if (Math.abs(dx) < Math.abs(positionDiff)) {
                    positionDiff = dx;
                    snapPosition = i;
                }

                if (dx >= 0) {
                    break;
                }

            }

            if (positionDiff < Integer.MAX_VALUE) {
                setFinalX(finalX + positionDiff);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Marks a non-fling scroll with -1, so getSnapPosition reports -1 until the next
            // fling.
            snapPosition = -1;
            super.startScroll(startX, startY, dx, dy, duration);
        }

        public int getSnapPosition() {
            return snapPosition;
        }
    }

}
