/*
 * A static helper that lays an image over an activity's content and removes it after a delay. show
 * adds a SplashView on top of everything in android.R.id.content. A runnable posted on that view
 * later removes it and calls the listener.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A full-window picture laid over the activity's content for a few seconds at start.
 */
public class SplashView extends ImageView {

    public interface OnSplashListener {
        void onSplashFinished();
    }

    public SplashView(Context context) {
        super(context);
    }

    /**
     * Shows drawableRes over the content of activity for the given seconds, then removes it and
     * tells listener (which may be null).
     */
    public static void show(Activity activity, int seconds, int drawableRes, final OnSplashListener listener) {
        // android.R.id.content is the FrameLayout holding the activity's layout, so a child added
        // last is drawn on top.
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final SplashView splash = new SplashView(activity);
        splash.setImageResource(drawableRes);
        splash.setScaleType(ScaleType.CENTER_CROP);
        // Swallows the touches meant for the page below while it is shown.
        splash.setClickable(true);
        content.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Runs on the main thread after seconds times 1000 ms, computed as a long; for example, 3
        // gives 3000 ms.
        splash.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(splash);
                if (listener != null) {
                    listener.onSplashFinished();
                }
            }
        }, seconds * 1000L);
    }
}
