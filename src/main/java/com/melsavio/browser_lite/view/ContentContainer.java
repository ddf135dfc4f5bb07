/*
 * Frame that watches every touch passing through it for horizontal swipes that begin at a screen
 * edge. It drives a circle and arrow indicator on that side and navigates back or forward when the
 * swipe is released at full length. Touches are never consumed: handleTouchSwipe's result is
 * ignored and normal dispatch always continues. setRootView must supply the four indicator views
 * before the first move event reaches handleTouchSwipe. swipeProgress is shared between the move
 * handling, the release check and the 200 ms animation that pulls the indicator back.
 */
package com.melsavio.browser_lite.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;

public class ContentContainer extends FrameLayout {
    private final int screenWidth;
    /**
     * Drag length that counts as a full swipe: a third of the screen width, 360 px on a 1080 px
     * screen.
     */
    int triggerDistance;
    /**
     * Width of the edge zone where a swipe must start, refreshed from preferences on every touch
     * event.
     */
    int edgeThreshold;
    private final float density;
    float downX;
    float downY;
    private float circleDisMax;
    private float circleDisMin;
    private float circleSizeMax;
    private float circleSizeMin;
    private float arrowDisMax;
    private float arrowDisMin;
    private float arrowSize;
    private ImageView leftCircleView;
    private ImageView rightCircleView;
    private ImageView leftArrowView;
    private ImageView rightArrowView;
    /**
     * 0 means no edge swipe, 1 a swipe from the left edge toward back, and 2 a swipe from the
     * right edge toward forward.
     */
    int swipeDirection;
    /**
     * Last progress drawn, from 0 to 1. Only a value of exactly 1.0 on release triggers
     * navigation.
     */
    private float swipeProgress;

    public ContentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        triggerDistance = screenWidth / 3;
        density = metrics.density;
        circleDisMax = context.getResources().getDimension(R.dimen.circle_dis_max);
        circleDisMin = context.getResources().getDimension(R.dimen.circle_dis_min);
        circleSizeMax = context.getResources().getDimension(R.dimen.circle_size_max);
        circleSizeMin = context.getResources().getDimension(R.dimen.circle_size_min);
        arrowDisMax = context.getResources().getDimension(R.dimen.arrow_dis_max);
        arrowDisMin = context.getResources().getDimension(R.dimen.arrow_dis_min);
        arrowSize = context.getResources().getDimension(R.dimen.arrow_size);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The preference is read on every event, with 1 as the default. On a 1080 px screen, 0
        // gives a 540 px zone, 1 gives 108 px, and -1 gives 0, which no on-screen touch can start
        // inside. Any other value keeps the previous width.
        int flip =  PrefsUtil.getIntOrDefault(getContext(), "gesture_flip", 1);
        if (flip == -1) {
            edgeThreshold = 0;
        }
        if (flip == 0) {
            edgeThreshold = screenWidth / 2;
        } else if (flip == 1) {
            edgeThreshold = screenWidth / 10;
        }
        handleTouchSwipe(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setRootView(ViewGroup root) {
        leftCircleView = root.findViewById(R.id.img_circle_left);
        leftArrowView = root.findViewById(R.id.img_arrow_left);
        rightCircleView = root.findViewById(R.id.img_circle_Right);
        rightArrowView = root.findViewById(R.id.img_arrow_Right);
    }

    public boolean handleTouchSwipe(MotionEvent event) {
        // Raw screen coordinates are used, so the edge tests compare against the full screen
        // width, whatever this view's position.
        final float rawx = event.getRawX();
        final float rawy = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = rawx;
                downY = rawy;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float deltaX = rawx - downX;
                float deltaY = rawy - downY;
                // A move that is more vertical than horizontal returns false without touching
                // swipeDirection or the indicators.
                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                    // On a 1080 px screen, a down at x=50 lies within 108 px of the left edge. A
                    // move to 290 gives a progress of 240/360 ≈ 0.67, and a move to 500 is clamped
                    // to 360, giving exactly 1.0.
                    if (deltaX > 0 && downX < edgeThreshold) {
                        swipeDirection = 1;
                        if (deltaX > triggerDistance) {
                            deltaX = triggerDistance;
                        }
                        // Hover images show that a full swipe will navigate; the normal images
                        // show there is no history in that direction.
                        if (BrowserConsole.getInstance(getContext()).canGoBack()) {
                            leftCircleView.setImageResource(R.drawable.circle_hover);
                            leftArrowView.setImageResource(R.drawable.arrow_hover);

                        } else {
                            leftCircleView.setImageResource(R.drawable.circle_normal);
                            leftArrowView.setImageResource(R.drawable.arrow_normal);
                        }
                        applySwipeProgress(deltaX / triggerDistance, true);
                    } else if (deltaX < 0 && (screenWidth - downX) < edgeThreshold) {
                        swipeDirection = 2;
                        if (deltaX < -triggerDistance) {
                            deltaX = -triggerDistance;
                        }

                        if (BrowserConsole.getInstance(getContext()).canGoForward()) {
                            rightCircleView.setImageResource(R.drawable.circle_hover);
                            rightArrowView.setImageResource(R.drawable.arrow_hover);
                        } else {
                            rightCircleView.setImageResource(R.drawable.circle_normal);
                            rightArrowView.setImageResource(R.drawable.arrow_normal);
                        }

                        applySwipeProgress(Math.abs(deltaX) / triggerDistance, false);
                    }
                } else {
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // The exact 1.0f comparison holds because clamping sets deltaX to triggerDistance,
                // which then divides to exactly 1.0. A cancelled gesture navigates nowhere.
                if (event.getAction() == MotionEvent.ACTION_UP && swipeDirection == 1 && swipeProgress == 1.0f && BrowserConsole.getInstance(getContext()).canGoBack()) {
                    StatsHelper.logEvent("key_gesture_back");
                    BrowserConsole.getInstance(getContext()).executeCommand(65798145, new Object[0]);
                } else if (event.getAction() == MotionEvent.ACTION_UP && swipeDirection == 2 && swipeProgress == 1.0f && BrowserConsole.getInstance(getContext()).canGoForward()) {
                    StatsHelper.logEvent("key_gesture_forward");
                    BrowserConsole.getInstance(getContext()).executeCommand(65798146, new Object[0]);
                }

                // The indicator on the side that was swiped animates from its current progress
                // back to 0 over 200 ms, even after a navigation.
                if (swipeDirection != 0) {
                    boolean fromLeft = swipeDirection == 1 ? true : swipeDirection == 2 ? false : false;
                    final ValueAnimator progressAnimate = ValueAnimator.ofFloat(swipeProgress, 0.0f);
                    progressAnimate.setDuration(200).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float value = (float) animation.getAnimatedValue();
                            applySwipeProgress(value, fromLeft);
                        }
                    });
                    progressAnimate.start();
                }
                // Cleared before the animation runs. The animation still writes swipeProgress, but
                // only this reset decides whether the next gesture counts as a swipe.
                swipeDirection = 0;
                break;
        }
        return false;
    }

    /**
     * Progress 0 hides the indicator and 1 shows it fully. On the left, the circle moves from
     * -circleDisMax to -circleDisMin and the arrow from -arrowDisMax to +arrowDisMin while turning
     * from -90° to 0°. The right side mirrors this, with the arrow turning to -180°.
     */
    public void applySwipeProgress(float progress, boolean fromLeft) {
        swipeProgress = progress;
        if (fromLeft) {
            leftCircleView.setAlpha(progress);
            float circleDis = -circleDisMax + (circleDisMax - circleDisMin) * progress;
            leftCircleView.setTranslationX(circleDis);
            ViewGroup.LayoutParams layoutParams = leftCircleView.getLayoutParams();
            // Expands to circleSizeMin + (circleSizeMax - circleSizeMin) × progress, so the circle
            // grows linearly from the minimum size at 0 to the maximum at 1.
            layoutParams.width = (int) (((circleSizeMax - circleSizeMin) / circleSizeMin * progress + 1.0f) * circleSizeMin);
            layoutParams.height = (int) (((circleSizeMax - circleSizeMin) / circleSizeMin * progress + 1.0f) * circleSizeMin);
            leftCircleView.setLayoutParams(layoutParams);

            float arrowDis = -arrowDisMax + (arrowDisMax + arrowDisMin) * progress;
            leftArrowView.setTranslationX(arrowDis);
            leftArrowView.setAlpha(progress);
            if (progress >= 0) {
                leftArrowView.setRotation(-90.0f + progress * 90.0f);
            }
        } else {
            rightCircleView.setAlpha(progress);
            float circleDis = circleDisMax - (circleDisMax - circleDisMin) * progress;
            rightCircleView.setTranslationX(circleDis);
            ViewGroup.LayoutParams layoutParams = rightCircleView.getLayoutParams();
            layoutParams.width = (int) (((circleSizeMax - circleSizeMin) / circleSizeMin * progress + 1.0f) * circleSizeMin);
            layoutParams.height = (int) (((circleSizeMax - circleSizeMin) / circleSizeMin * progress + 1.0f) * circleSizeMin);
            rightCircleView.setLayoutParams(layoutParams);

            float arrowDis = arrowDisMax - (arrowDisMax + arrowDisMin) * progress;
            rightArrowView.setTranslationX(arrowDis);
            if (progress >= 0) {
                rightArrowView.setRotation(-90.0f - 90.0f * progress);
                rightArrowView.setAlpha(progress);
            }
        }
    }
}
