/*
 * One shared builder that shows a two-button info bar at the bottom of the browser's infobar
 * container. Callers set the message, buttons and cancelability, then call show, which returns the
 * bar's id. dismiss clears every setting and forgets the container, so the next bar starts from
 * defaults. Touches on the container dismiss it when cancelable, while touches on the bar itself
 * are consumed.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.view.infobar.InfoBar;
import com.melsavio.browser_lite.view.infobar.InfoBarLayout;
import com.melsavio.browser_lite.view.infobar.TwoButtonInfoBar;

public class InfoBarBuilder {
    private boolean shown;
    private boolean dismissOnTouch = true;
    private FrameLayout container;

    private String message;
    private Bitmap icon;
    private String positiveText;
    private View.OnClickListener positiveListener;
    private String negativeText;
    private View.OnClickListener negativeListener;
    private int infoBarId;

    /**
     * Created on the first getInstance call and then shared, so all callers share one set of
     * settings.
     */
    private static InfoBarBuilder instance;

    private InfoBarBuilder() {
    }

    public static InfoBarBuilder getInstance() {
        if (instance == null) {
            instance = new InfoBarBuilder();
        }
        return instance;
    }

    public boolean isShowing() {
        return shown;
    }

    public InfoBarBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public InfoBarBuilder setPositiveButton(String str, View.OnClickListener listener) {
        positiveText = str;
        positiveListener = listener;
        return this;
    }

    public InfoBarBuilder setNegativeButton(String str, View.OnClickListener listener) {
        negativeText = str;
        negativeListener = listener;
        return this;
    }

    /**
     * When true, the default that dismiss restores, any touch reaching the container closes the
     * bar.
     */
    public InfoBarBuilder setCancelable(boolean onTouch) {
        dismissOnTouch = onTouch;
        return this;
    }

    /**
     * context must be an Activity. Settings are read when the bar is built, so set them before
     * calling. Button listeners receive null as the view. The returned id is what dismiss(int)
     * compares against.
     */
    public int show(Context context) {
        // The container is looked up again when the activity it was found in has been replaced.
        if (container == null || container.getRootView() != ((Activity) context).getWindow().getDecorView()) {
            container = BrowserUiController.getInstance((Activity) context).getContentRoot().findViewById(R.id.infobar_layout);
            // Returning false lets the touch keep going after the dismiss.
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (dismissOnTouch) {
                        dismiss();
                    }
                    return false;
                }
            });
        }
        TwoButtonInfoBar infoBar = new TwoButtonInfoBar(context, new InfoBarLayout.InfoBarListener() {
            @Override
            public void onInfoBarClosed(InfoBar infoBar) {
                dismiss(infoBar.getId());
            }

            @Override
            public void onButtonClicked(TwoButtonInfoBar infoBar, boolean isPrimary) {
                if (isPrimary) {
                    if (positiveListener != null) {
                        positiveListener.onClick(null);
                    }
                } else {
                    if (negativeListener != null) {
                        negativeListener.onClick(null);
                    }
                }

            }
        }, 0, this.icon, message, null, positiveText, negativeText);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        // Consuming touches on the bar keeps them from reaching the container's listener, so
        // tapping the bar does not dismiss it.
        infoBar.getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        container.setVisibility(View.VISIBLE);
        // A second show before dismiss adds another bar to the container, and infoBarId then holds
        // only the newest one.
        container.addView(infoBar.getView(), lp);
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.bottom_in);
        container.startAnimation(animation);
        infoBarId = infoBar.getId();
        shown = true;
        return infoBarId;
    }

    /**
     * An id other than the latest shown one is ignored.
     */
    public void dismiss(int id) {
        if (id == infoBarId) {
            dismiss();
        }
    }

    /**
     * Does nothing when no container is held, as before the first show or after a dismiss;
     * dropping the container makes the next show look it up again.
     */
    public void dismiss() {
        if (container != null) {
            message = null;
            icon = null;
            positiveText = null;
            positiveListener = null;
            negativeText = null;
            negativeListener = null;
            infoBarId = 0;
            dismissOnTouch = true;
            container.removeAllViews();
            container.setVisibility(View.GONE);
            shown = false;
            container = null;
        }
    }
}
