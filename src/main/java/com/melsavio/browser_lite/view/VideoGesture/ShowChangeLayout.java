/*
 * Shows a transient overlay made of a centre image and a progress bar that hides itself. It is
 * inflated hidden, callers set the image and progress, and show() makes it visible and schedules a
 * HideRunnable after duration milliseconds. Each show() cancels the pending hide, so repeated
 * calls keep the overlay up until duration passes with no new call.
 */
package com.melsavio.browser_lite.view.VideoGesture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.R;

public class ShowChangeLayout extends RelativeLayout {

    private ProgressBar pd;
    private ImageView iv;
    private HideRunnable hideTask;
    private int duration = 1000;

    public ShowChangeLayout(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.show_change_layout, this);
        iv = findViewById(R.id.iv_center);
        pd = findViewById(R.id.pb);
        hideTask = new HideRunnable();
        this.setVisibility(View.GONE);
    }


    public void show() {
        this.setVisibility(View.VISIBLE);
        // Cancelling first stops an earlier timer from hiding the overlay before this call's full
        // duration has passed.
        removeCallbacks(hideTask);
        postDelayed(hideTask, duration);
    }


    public void setProgress(int progress) {
        pd.setProgress(progress);
    }

    /**
     * Affects only hides scheduled by later show() calls, not one already posted.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setImageResource(int resId) {
        iv.setImageResource(resId);
    }

    private class HideRunnable implements Runnable {
        @Override
        public void run() {
            ShowChangeLayout.this.setVisibility(View.GONE);
        }
    }
}
