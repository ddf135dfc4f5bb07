/*
 * Url bar progress strip driven by values from 0 to 1000. The view slides right as progress rises,
 * translated by -width + value/1000 * width; with width 800, a value of 250 gives -600. A value of
 * zero or less hides it at once. A value of 1000 or more fades it out while sliding it fully in,
 * if a bar was showing. The animator listener hides the view and resets progress to -1 when the
 * fade ends or is cancelled, so a following positive value is not skipped as a repeat.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.R;

/**
 * 地址栏进度条
 */
public class UrlProgressView extends LinearLayout {
    private long progress = -1;
    private AnimatorSet progressAnimator = null;

    public UrlProgressView(Context context) {
        this(context, null);
    }

    public UrlProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.urlbar_progress, this);
    }

    public void setProgress(int value) {
        if (progress == value) {
            return;
        }

        if (value <= 0) {
            if (getVisibility() != GONE) {
                setVisibility(GONE);
            }

            progress = value;

            return;
        }

        if (value >= 1000f) {
            // A positive stored value means a bar is on screen to fade from; otherwise the view is
            // hidden directly.
            if (progress > 0) {
                animateHide();
            } else {
                if (getVisibility() != GONE) {
                    setVisibility(GONE);
                }
            }

            // This is stored after animateHide, which reads the previous value as its starting
            // position.
            progress = value;

            return;
        }

        // A new load cancels a hide still fading out; its cancel resets progress, so this runs
        // first.
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }

        progress = value;

        // Before layout the width is 0, which makes the translation 0 as well.
        int width = getWidth();

        float x = -width + (value / 1000f) * width;

        if (getVisibility() != VISIBLE) {
            setVisibility(View.VISIBLE);
        }

        if (getAlpha() != 1) {
            setAlpha(1);
        }

        setTranslationX(x);
    }

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            setVisibility(VISIBLE);
            setAlpha(1);
            setPivotX(0);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(GONE);
            progress = -1;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setVisibility(GONE);
            progress = -1;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private void animateHide() {
        // A fade that is already running is left alone. The alpha and slide animators play
        // together, and only the slide carries the listener and the 300 ms duration.
        if (progressAnimator == null || !progressAnimator.isRunning()) {
            int width = getWidth();
            float x = -width + (progress / 1000f) * width;

            progressAnimator = new AnimatorSet();

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f);
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(this, View.TRANSLATION_X, x, 0f);
            translationAnimator.addListener(animatorListener);
            translationAnimator.setDuration(300);

            progressAnimator.playTogether(alphaAnimator, translationAnimator);

            progressAnimator.start();
        }
    }
}
