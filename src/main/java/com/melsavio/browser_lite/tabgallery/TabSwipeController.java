/*
 * Lets the user drag the gallery's selected tab upward to close it, fading the tab as it rises and
 * then snapping it back, animating it out or closing it at once. tryStartDrag starts a drag only
 * when the first touch lands on the selected child, and later move, up and cancel events arrive
 * through onTouch. endDrag picks the outcome from how far the tab travelled, and animateDismiss
 * plays the 300 ms fade and slide. Both outcome paths end in onDragFinished, which resets
 * touchedIndex, dragging and animating and hands touch interception back to the parent.
 */
package com.melsavio.browser_lite.tabgallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.stats.StatsHelper;

public class TabSwipeController {

    private final MelsaVioGallery gallery;
    /**
     * Index of the dragged view among the gallery's current children, not an adapter position, and
     * -1 when no drag is running.
     */
    private int touchedIndex = -1;
    private boolean dragging = false;
    /**
     * Set when a dismiss or snap-back animation starts and cleared in onDragFinished, and while it
     * is set onTouch ignores every event.
     */
    private boolean animating = false;
    /**
     * Y of the down event, used as the zero point for every later delta, so an upward drag gives a
     * negative delta.
     */
    private float startY;

    public TabSwipeController(Context context, MelsaVioGallery gallery) {
        this.gallery = gallery;
    }

    /**
     * A drag may start only on the selected tab: its adapter position minus the first visible
     * position gives its child index (selected 5 with first visible 3 gives child 2). It must
     * match the child under the down event. On success, current is applied at once so the tab
     * catches up with the finger.
     */
    public boolean tryStartDrag(MotionEvent down, MotionEvent current) {
        final float y = down.getY();
        touchedIndex = findChildIndex(down);
        boolean canDrag = (touchedIndex == gallery.getSelectedItemPosition() - gallery.getFirstVisiblePosition());
        if (canDrag) {
            dragging = true;
            startY = y;
            // Stops the parent from stealing the remaining move events while the tab follows the
            // finger.
            gallery.getParent().requestDisallowInterceptTouchEvent(true);
            updateDrag(current);
        }
        return canDrag;
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Returns whether a drag was in progress when the event arrived. While an animation runs,
     * events are dropped and false is returned.
     */
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        if (animating) {
            return false;
        }
        // Read before the switch so the up event that ends a drag still reports as consumed, even
        // though endDrag may clear dragging.
        result = dragging;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // endDrag checks dragging itself, so an up or cancel with no drag running changes
                // nothing.
                endDrag(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    updateDrag(event);
                }
                break;
        }
        return result;
    }

    /**
     * Returns the first child whose hit rectangle holds the event point, in the gallery's own
     * coordinates, or -1 when the point is on no child.
     */
    private int findChildIndex(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int touchedIndex = -1;
        int childCount = gallery.getChildCount();
        Rect frame = new Rect();
        for (int i = 0; i < childCount; i++) {
            View child = gallery.getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(x, y)) {
                touchedIndex = i;
                break;
            }
        }
        return touchedIndex;
    }

    private void updateDrag(MotionEvent event) {
        final int y = (int) event.getY();
        if (dragging) {
            final float deltaY = y - startY;
            // Only upward travel changes the tab; dragging below the start point leaves its last
            // alpha and offset as they were.
            if (deltaY < 0) {
                TabContent selectedChild = (TabContent) gallery.getChildAt(touchedIndex);
                if (selectedChild != null) {
                    View content = selectedChild.getSnapshotView();
                    if (content != null) {

                        // Opacity falls linearly with travel over one snapshot height: with a
                        // height of 400, a delta of -100 gives 0.75, and -500 gives -0.25, which
                        // is clamped to 0. The translation itself is not clamped and keeps
                        // following the finger.
                        float fracSelected = 1.0f + deltaY / (float) content.getHeight();

                        if (fracSelected < 0) {
                            fracSelected = 0;
                        }

                        selectedChild.setAlpha(fracSelected);
                        selectedChild.setTranslationY(y - startY);
                        gallery.notifyDragOffset(fracSelected);
                    }
                }
            }
        }
    }

    /**
     * Called on up or cancel to settle a drag. It also releases the shared overlay whenever the
     * dragged child is still present.
     */
    public void endDrag(MotionEvent event) {
        if (dragging) {
            final TabContent selectedChild = (TabContent) gallery.getChildAt(touchedIndex);
            if (selectedChild != null) {
                selectedChild.clearAnimation();
                boolean closing = false;
                float translation = selectedChild.getTranslationY();
                // Zero translation means the tab never moved up, so the drag ends at once as not
                // dismissed.
                if (translation == 0.0f) {
                    onDragFinished(false, touchedIndex);
                } else {
                    int tabIndex = gallery.getSelectedItemPosition();
                    int threshold = selectedChild.getSnapshotView().getHeight();
                    // threshold / 3 is integer division. With a snapshot height of 400 it is 133:
                    // 100 px of travel snaps back to full opacity, 200 px animates to -400 and
                    // closes the tab, and 450 px closes it at once with no animation.
                    if (-translation < threshold / 3) {
                        animateDismiss(selectedChild, 1.0f, 0.0f, false, touchedIndex);
                    } else if (-translation < threshold) {
                        closing = true;
                        animateDismiss(selectedChild, 0.0f, -threshold, true, touchedIndex);
                    } else {
                        closing = true;
                        onDragFinished(true, touchedIndex);
                    }

                    // The stats event records whether the tab closed and its adapter position,
                    // read before any removal. It is only sent in drag mode.
                    if (gallery.isDragMode()) {
                        StatsHelper.logEventWithValues("key_ball_up_close_tab", "close:" + closing, "tab:" + tabIndex);
                    }
                }
                BrowserUiController.getInstance((Activity) gallery.getContext()).setOverlayActive(false);
            }
        }
    }

    /**
     * Slides any view up by its own height while fading it, then reports its child index, taken
     * before the animation starts, as dismissed.
     */
    public void dismissView(View view) {
        if (view != null) {
            view.clearAnimation();
            animateDismiss(view, 0.0f, -view.getHeight(), true, gallery.indexOfChild(view));
        }
    }

    /**
     * Runs at the end of every drag outcome. A dismissal goes to the gallery. A non-dismissal in
     * drag mode sends message 1 to the UI controller's handler.
     */
    private void onDragFinished(boolean dismissed, int index) {
        if (dismissed) {
            gallery.dispatchTabDismissed(index);
        } else if (gallery.isDragMode()) {
            BrowserUiController.getInstance((Activity) gallery.getContext()).getHandler().obtainMessage(1).sendToTarget();
        }
        animating = false;
        touchedIndex = -1;
        dragging = false;
        gallery.getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Animates alpha and translationY together from the view's current values to the targets, with
     * deceleration over 300 ms. When the animation ends it calls onDragFinished with the captured
     * dismiss flag and index.
     */
    private void animateDismiss(final View view, float alpha, float translationY, final boolean dismiss, final int index) {
        ObjectAnimator alphaAim = ObjectAnimator.ofFloat(view, "alpha", new float[]{view.getAlpha(), alpha});
        ObjectAnimator transAim = ObjectAnimator.ofFloat(view, "translationY", new float[]{view.getTranslationY(), translationY});

        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(300);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onDragFinished(dismiss, index);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        set.playTogether(alphaAim, transAim);
        set.start();
    }
}
