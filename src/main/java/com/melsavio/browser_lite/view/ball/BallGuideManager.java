/*
 * Decides whether to show a one-time guide panel and runs it: a single shared instance is bound to
 * an activity by attach, which must come before any other instance call. showIfNeeded checks
 * stored preferences (more than one tab created, no drag recorded, guide not yet completed), locks
 * portrait and slides the panel in. The dismiss button stays disabled during a three-second
 * countdown, and only its end stores that the guide was shown. onConfigurationChanged hides the
 * panel on landscape and tries again on portrait, so the activity has to forward its configuration
 * changes here.
 */
package com.melsavio.browser_lite.view.ball;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;

public class BallGuideManager {

    private Activity activity;
    private Context context;
    private View guideContainer;
    private boolean guideShowing;
    private Handler handler;
    private int countdown;

    /**
     * Created on the first getInstance call and kept for the process, so it holds whichever
     * activity was attached last.
     */
    private static BallGuideManager instance;

    public static BallGuideManager getInstance() {
        if (instance == null) {
            instance = new BallGuideManager();
        }
        return instance;
    }

    /**
     * Portrait is requested before the check, but the new orientation may not be applied yet; if
     * the configuration still reads landscape nothing is shown here, and the later portrait change
     * reaching onConfigurationChanged calls this again.
     */
    public void showIfNeeded() {
        if (shouldShow()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(!landscape){
                showGuide();
            }
        }
    }


    /**
     * 初始化
     *
     * @param activity
     */
    public BallGuideManager attach(Activity activity) {
        // Until this runs context is null, so shouldShow returns false and showIfNeeded never
        // touches the null activity.
        context = activity.getApplicationContext();
        this.activity = activity;
        // The container must exist in the activity's current layout, otherwise the listener call
        // below throws.
        guideContainer = activity.findViewById(R.id.ball_guide_container);
        guideContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

            }
        });
        // Bound to the looper of the calling thread, so attach must run on a thread with a looper,
        // normally the UI thread.
        handler = new Handler();
        return this;
    }

    private void showGuide() {
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The dim background is cleared while the panel slides in and restored only once
                // the slide ends.
                guideContainer.setBackground(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Fades the background from about 20% to about 30% opaque black (alpha 0x33 = 51
                // and 0x4D = 77 out of 255).
                ObjectAnimator objectAnimator = ObjectAnimator.ofObject(guideContainer, "backgroundColor", new ArgbEvaluator(), 0x33000000, 0x4D000000);
                objectAnimator.setDuration(20);
                objectAnimator.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        guideContainer.startAnimation(anim);
        guideContainer.setVisibility(View.VISIBLE);
        final Button gotItBtn = guideContainer.findViewById(R.id.got_it);
        gotItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        guideShowing = true;
        // The first run happens at once and shows "(3)", then "(2)" after 1 s and "(1)" after 2 s;
        // at 3 s countdown is 0 and the button is enabled.
        countdown = 3;
        // Count down once per second before the button can be pressed
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gotItBtn != null) {
                    if (countdown == 0) {
                        gotItBtn.setBackgroundResource(R.drawable.ballguide_got_it_enable);
                        gotItBtn.setTextColor(context.getResources().getColor(R.color.white));
                        gotItBtn.setText(context.getResources().getString(R.string.got_it));
                        gotItBtn.setEnabled(true);
                        // Stored only when the countdown completes, so a guide dismissed earlier
                        // by rotating to landscape stays eligible to show again.
                        PrefsUtil.putBoolean(context,"had_show",true);
                        handler.removeCallbacks(this);
                    } else {
                        gotItBtn.setBackgroundResource(R.drawable.ballguide_got_it);
                        gotItBtn.setTextColor(context.getResources().getColor(R.color.tab_container_line_color));
                        // Post-decrement: the text shows the current number and the next run sees
                        // one less.
                        gotItBtn.setText(context.getResources().getString(R.string.got_it) + "(" + countdown-- + ")");
                        gotItBtn.setEnabled(false);
                        handler.postDelayed(this, 1000);

                    }
                }
            }
        });
    }

    public boolean isShowing() {
        return guideShowing;
    }

    private void dismiss() {
        if (guideContainer != null && guideContainer.getVisibility() == View.VISIBLE) {
            guideContainer.setVisibility(View.GONE);
        }
        guideShowing = false;
        // The countdown stops with the guide, so a guide shown again counts down anew.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Every condition is read from preferences on each call, so the result changes as soon as tabs
     * are created or a drag is recorded.
     */
    public boolean shouldShow() {
        return context != null && hasMultipleTabs() && !hasDragged(context) && !hadShown();
    }


    public boolean hadShown() {
        return PrefsUtil.getBooleanOrDefault(context, "had_show", false);
    }


    public boolean hasMultipleTabs() {
        return PrefsUtil.getIntOrDefault(context, "created_tab_mum", 0) > 1;
    }

    public static void incrementTabCount(Context context) {
        // Read-modify-write on the stored count; two calls are needed before hasMultipleTabs
        // returns true.
        int count = PrefsUtil.getIntOrDefault(context, "created_tab_mum", 0) + 1;
        PrefsUtil.putInt(context, "created_tab_mum", count);
    }

    public static boolean hasDragged(Context context) {
        return PrefsUtil.getBooleanOrDefault(context, "had_drag", false);
    }

    public void onConfigurationChanged(Configuration config) {
        // Dismissing also stops the countdown, and portrait is requested again so the user returns
        // to the orientation the guide needs.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && isShowing()) {
            dismiss();
            if(activity != null){
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT && !isShowing()) {
            showIfNeeded();
        }
    }
}
