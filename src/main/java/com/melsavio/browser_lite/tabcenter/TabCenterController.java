/*
 * Opens and closes the tab center as an animated overlay. showTabCenter locks portrait and either
 * opens at once or, from landscape, waits for the layout listener to see the rotation and call it
 * again; animateOpen then adds a new TabCenterPanel, fades the other children and, when animating,
 * shrinks a snapshot mask before finishOpen hides them. selectTab runs the reverse, restoring the
 * children and growing the mask or anchor before closeTabCenter removes the panel and releases the
 * orientation lock. The opening and switching flags mark a transition in progress, and the
 * animator field lets a new transition end the running one.
 */
package com.melsavio.browser_lite.tabcenter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.tabgallery.TabContent;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.FastSearchDialog;
import com.melsavio.browser_lite.webview.TabController;

/**
 * This class controls the tab center overlay. It is open exactly while a view with id
 * ui_console_tab_center is attached to container, and that view's tag holds its TabCenterPanel.
 * Opening locks the screen to portrait, and closing releases the lock.
 */
public class TabCenterController {

    private static final String TAG = TabCenterController.class.getSimpleName();

    private Activity activity;
    private ViewGroup container;
    private View anchorView;
    /**
     * Image view that shows the current tab's snapshot during transitions; hideMask empties and
     * hides it at the end of each one.
     */
    private ImageView maskView = null;
    /**
     * Set when a tab center was requested in landscape; the layout listener clears it and retries
     * showTabCenter once the bounds change.
     */
    private boolean pendingRotation = false;
    /**
     * True from the start of an immediate open until finishOpen; a second showTabCenter meanwhile
     * is ignored.
     */
    private boolean opening = false;
    /**
     * True from selectTab until closeTabCenter, and reported by isBusy.
     */
    private boolean switching = false;
    /**
     * Passed to each new TabCenterPanel and tested in animateOpen; closeTabCenter resets it to -1,
     * so a value from setMode lasts only until the next close.
     */
    private int mode = -1;
    /**
     * The running open or close fade, or null; a new transition calls end() on it so its end
     * listener finishes the old transition first.
     */
    private ValueAnimator animator;


    public TabCenterController(Activity context, ViewGroup container,
                               View anchorView) {
        this.activity = context;
        this.container = container;
        this.anchorView = anchorView;

        // The mask is a child of container, which is why isHideableView excludes its id.
        maskView = container
                .findViewById(R.id.tab_center_animation_mask);

        container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only real bound changes count, such as after a rotation; relayouts with the same
                // bounds are ignored.
                if (left != oldLeft || right != oldRight || top != oldTop
                        || bottom != oldBottom) {

                    if (pendingRotation) {
                        // pendingRotation is cleared only inside the delayed run, so showTabCenter
                        // calls made during those 300 ms still return early; the retry then reads
                        // the orientation again.
                        TabCenterController.this.container.postDelayed(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        pendingRotation = false;
                                        showTabCenter();
                                    }

                                }, 300);

                    } else if (hasTabCenter()) {
                        // A size change while open asks the panel to hide and then tries to add a
                        // fresh one without animation; animateOpen returns early if the old panel
                        // view is still attached.
                        hideTabCenter(false);
                        animateOpen(false, null);
                    }
                }
            }
        });
    }

    public void setMode(int mode) {
        // Set before showTabCenter to change how the next panel opens; modes 1, 2 and 3 skip the
        // open animation.
        this.mode = mode;
    }

    public boolean isBusy() {
        // True during an open or close transition or while the panel's gallery reports busy.
        return opening || switching || isGalleryBusy();
    }

    public boolean isGalleryBusy() {
        if (hasTabCenter()) {
            View view = container.findViewById(R.id.ui_console_tab_center);
            if (view != null) {
                // The tag set in animateOpen holds the panel that owns this view.
                return ((TabCenterPanel) view.getTag()).isGalleryBusy();
            }
        }
        return false;
    }

    public boolean hasTabCenter() {
        return container.findViewById(R.id.ui_console_tab_center) != null;
    }

    public void showTabCenter() {
        BrowserUiController browserUiController = BrowserUiController.getInstance(activity);
        // The toolbar menu is hidden even when the checks below stop the open.
        browserUiController.hideToolBarMenu();

        // A deferred or running open is already under way, so a repeated request is ignored.
        if (pendingRotation || opening) {
            return;
        }

        if (hasTabCenter()) {
            return;
        }
        int originOrientation = activity.getResources().getConfiguration().orientation;
        // Portrait is requested before the old orientation is acted on; from landscape the open is
        // deferred to the layout listener instead of starting here.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (originOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            pendingRotation = true;
        } else {
            opening = true;
            TabController tab = TabManager.getInstance(activity)
                    .getCurrentTab();
            // The current tab's snapshot is taken before the panel is added, so the mask shows the
            // page as it was.
            Drawable snapshot = SnapshotCache.getInstance(activity)
                    .captureSnapshot(tab);
            animateOpen(true, snapshot);
        }

    }

    private void animateOpen(boolean animate, Drawable snapshot) {

        if (hasTabCenter()) {
            return;
        }

        // Ending a running transition runs its end listener, so its finishOpen or closeTabCenter
        // completes before the new panel is added.
        if (animator != null) {
            animator.end();
        }

        // Create the tab center and add it to the container view
        final TabCenterPanel panel = new TabCenterPanel(
                activity, mode, this);
        panel.setEnterAnimEnabled(true);
        final View panelView = panel.getView();
        // The tag and id let every other method find this panel through container.findViewById.
        panelView.setTag(panel);
        panelView.setId(R.id.ui_console_tab_center);
        // Height 0 with ALIGN_PARENT_TOP and ALIGN_BOTTOM of R.id.content makes the panel span
        // from the top of container to the bottom of the content view.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        lps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lps.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.content);
        // Index 0 places the panel first among container's children, so the others draw above it
        // until finishOpen hides them.
        container.addView(panelView, 0, lps);

        anchorView.setVisibility(View.INVISIBLE);

        // Modes 1, 2 and 3, and animate false, go straight to finishOpen.
        if (mode != 1 && mode != 3 && mode != 2 && animate) {

            final View maskView = showMask(snapshot);
            int width = anchorView.getMeasuredWidth();
            int height = anchorView.getMeasuredHeight();
            int toolbarHeight = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int titleTabHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_content_title_tab_height);
            // For example, with height 1800, toolbar 150, title tab 100 and 20 dp converting to 60
            // px, snapshotLength is (1800 - 150 - 100 - 60) / 2 = 745; if 31 dp converts to 93 px,
            // triYOffset is 745 + 100 + 60 + 93 = 998, the pivot's y for the scale below.
            int snapshotLength = (height - toolbarHeight - titleTabHeight - AppUtils.dpToPx(activity, 20)) / 2;
            int triYOffset = snapshotLength + titleTabHeight + AppUtils.dpToPx(activity, 20) + AppUtils.dpToPx(activity, 31f);
            int controllerHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_controller_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.tab_controller_margin_bottom) +
                    activity.getResources().getDimensionPixelSize(R.dimen.urlbar_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_title_height);

            int maskOffsetHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_bg_offset_bottom) - activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_bg_offset_top);

            int finalOffsetHeight = (maskOffsetHeight + controllerHeight) / 2;
            // Shrinks the mask from full size to 0.5444444 of it in both axes, about the point
            // (width / 2, triYOffset).
            ScaleAnimation mAnim = new ScaleAnimation(1, 0.5444444f, 1, 0.5444444f, width / 2, triYOffset);

            TranslateAnimation taAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -finalOffsetHeight);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(mAnim);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.setDuration(200);
            // Fill-after keeps the mask shrunk when the 200 ms run ends, until hideMask clears the
            // animation.
            animationSet.setFillAfter(true);
            maskView.startAnimation(animationSet);

            ValueAnimator va = ValueAnimator.ofFloat(0, 1);
            va.setInterpolator(new DecelerateInterpolator());
            va.setDuration(200);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Maps progress 0 to 1 onto alpha 1 to 0, fading the hideable children out
                    // while the mask shrinks.
                    float f = 1 - (Float) animation.getAnimatedValue();
                    setChildrenAlpha(f);
                }
            });
            va.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                    panel.setInOutAnim(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // finishOpen also runs when end() cuts the animation short, because end()
                    // calls this listener.
                    finishOpen(panel);
                    panel.setInOutAnim(false);
                    animator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            va.start();
            this.animator = va;
        } else {

            // Without animation the mask is cleared and the panel is finished at once.
            hideMask();
            finishOpen(panel);
        }
    }

    private void finishOpen(TabCenterPanel panel) {
        hideMask();
        // The mask is cleared, visible hideable children are set GONE and marked, and the panel
        // loads its tabs before opening is cleared.
        hideOtherChildren();
        setChildrenAlpha(0);
        panel.refreshTabs();
        opening = false;
        // Message 2 goes to the UI controller's handler once the tab center is fully open.
        BrowserUiController.getInstance(activity).getHandler().obtainMessage(2).sendToTarget();
    }

    /**
     * Only visible children that isHideableView accepts are touched, so the panel, mask, toolbar
     * and progress keep their alpha.
     */
    private void setChildrenAlpha(float alpha) {
        final ViewGroup container = this.container;
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (isHideableView(view) && view.getVisibility() == View.VISIBLE) {
                view.setAlpha(alpha);
            }
        }
    }

    private void hideOtherChildren() {
        final ViewGroup container = this.container;
        int childCount = container.getChildCount();
        // One shared marker object per call; restoreChildren only checks that the tag is non-null.
        Object obj = new Object();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (isHideableView(view) && view.getVisibility() == View.VISIBLE) {
                // The marker records that this code hid the view, so restoreChildren re-shows it
                // but leaves views hidden elsewhere alone.
                view.setTag(R.integer.tab_center_hide_ui_component, obj);
                view.setVisibility(View.GONE);
            }
        }
    }

    private void restoreChildren() {
        final ViewGroup container = this.container;
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = container.getChildAt(i);
            if (isHideableView(view)
                    && (view.getVisibility() == View.INVISIBLE || view
                    .getVisibility() == View.GONE)) {
                // Clearing the marker before showing means a second restore call leaves the view
                // as it is.
                if (view
                        .getTag(R.integer.tab_center_hide_ui_component) != null) {
                    view.setTag(R.integer.tab_center_hide_ui_component,
                            null);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    private View showMask(Drawable snapshot) {
        final ImageView maskView = this.maskView;
        maskView.setVisibility(View.VISIBLE);
        // The view is prepared for the snapshot before the drawable is set, and both happen before
        // it is returned for animation.
        TabContent.prepareSnapshotView(maskView, snapshot);
        maskView.setImageDrawable(snapshot);
        return maskView;
    }

    private void hideMask() {
        final ImageView maskView = this.maskView;
        // clearAnimation drops the fill-after transform left by the open animation, so the next
        // showMask starts at full size.
        maskView.clearAnimation();
        maskView.setImageDrawable(null);
        maskView.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns whether a tab center was attached. The closing itself is done by its panel.
     */
    public boolean hideTabCenter(boolean animate) {
        View view = container.findViewById(R.id.ui_console_tab_center);
        if (view != null) {
            TabCenterPanel panel = (TabCenterPanel) view.getTag();
            panel.hideTabs(animate);
            return true;
        } else {
            return false;
        }
    }

    public void selectTab(final Drawable snapshot, final int index, final boolean animate, boolean scroll) {
        // Stays true until closeTabCenter runs, which with scroll set is after the 200 ms fade.
        switching = true;
        // The tab is selected first, so it is already the manager's current tab while the close
        // animation runs.
        TabManager.getInstance(activity).selectTabAt(index);

        if (animator != null) {
            animator.end();
        }

        // Hidden children are made visible again before the fade in; with scroll false,
        // closeTabCenter sets their alpha back to 1.
        restoreChildren();

        if (scroll) {

            // While FastSearchDialog.pendingWindowMove is set, the anchor view itself is animated
            // instead of the snapshot mask.
            final View animateView = FastSearchDialog.pendingWindowMove ? anchorView
                    : showMask(snapshot);

            int width = anchorView.getMeasuredWidth();
            int height = anchorView.getMeasuredHeight();
            int controllerHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_controller_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.tab_controller_margin_bottom) +
                    activity.getResources().getDimensionPixelSize(R.dimen.urlbar_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_title_height);
            int maskOffsetHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_bg_offset_bottom) - activity.getResources().getDimensionPixelSize(R.dimen.tab_content_snapshot_bg_offset_top);
            int finalOffsetHeight = (maskOffsetHeight + controllerHeight) / 2;

            int toolbarHeight = activity.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            int titleTabHeight = activity.getResources().getDimensionPixelSize(R.dimen.tab_content_title_tab_height);
            int snapshotLength = (height - toolbarHeight - titleTabHeight- AppUtils.dpToPx(activity,20)) / 2;
            int triYOffset = snapshotLength + titleTabHeight + AppUtils.dpToPx(activity,20) + AppUtils.dpToPx(activity,31f);


            // Grows back to full size about the same pivot as animateOpen; with animate false x
            // starts at 0.5444444 and y at 0.5844444, and with animate true they start at 0 and
            // 0.04.
            ScaleAnimation mAnim = new ScaleAnimation(animate ? 0 : 0.5444444f, 1, (animate ? 0 : 0.5444444f) + 0.04f, 1, width / 2, triYOffset);
            TranslateAnimation taAnim = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -finalOffsetHeight, Animation.ABSOLUTE, 0);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(mAnim);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.setDuration(200);
            animateView.startAnimation(animationSet);

            ValueAnimator va = ValueAnimator.ofFloat(0,
                    1);
            va.setInterpolator(new DecelerateInterpolator());
            va.setDuration(200);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Fades hideable children from alpha 0 up to 1.
                    float f = (Float) animation.getAnimatedValue();
                    setChildrenAlpha(f);
                }
            });
            va.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // closeTabCenter also runs when end() cuts the close short.
                    closeTabCenter(index);
                    animator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            va.start();
            this.animator = va;
        } else {

            hideMask();
            closeTabCenter(index);
        }
    }

    /**
     * This order matters: the anchor is shown and the mask and alpha are reset before the tab
     * center view is removed. Drag-out state is reset while its panel is still reachable.
     */
    private void closeTabCenter(int index) {
        anchorView.setVisibility(View.VISIBLE);
        hideMask();
        setChildrenAlpha(1);
        View view = container.findViewById(R.id.ui_console_tab_center);
        TabCenterPanel panel = view != null ? (TabCenterPanel) view.getTag() : null;
        if (panel != null) {
            panel.resetDragOut();
        }
        if (view != null) {
            container.removeView(view);
        }

        // The portrait lock set in showTabCenter is released 10 ms later on the container's queue,
        // after the panel is removed.
        container.postDelayed(new Runnable() {

            @Override
            public void run() {
                activity
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

            }

        }, 10);

        switching = false;
        String currentUrl = BrowserConsole.getInstance(activity).getCurrentTabUrl();
        // The tab center is reported active unless the current tab shows about:blank.
        BrowserUiController.getInstance(activity).setTabCenterActive(!TextUtils.equals(currentUrl, "about:blank"));
        mode = -1;
    }

    private boolean isHideableView(View object) {
        int key = object.getId();
        // Views with these ids keep their visibility and alpha through open and close; all other
        // children of container are faded and hidden.
        return (key != R.id.tab_center_animation_mask
                && key != R.id.ui_console_tab_center
                && key != R.id.tool_bar && key != R.id.toolbar_home
                && key != R.id.progress && key != R.id.tab_center_layout);
    }

    public boolean handleHorizontalDrag(boolean toRight, int offX) {

        if (hasTabCenter()) {
            View view = container.findViewById(R.id.ui_console_tab_center);
            if (view != null) {
                // Returns false when no tab center is open; otherwise the panel decides whether it
                // used the drag.
                return ((TabCenterPanel) view.getTag()).switchTabWithAnim(
                        toRight, offX);
            }
        }
        return false;
    }

    public boolean handleTouchEvent(MotionEvent event) {
        if (hasTabCenter()) {
            View view = container.findViewById(R.id.ui_console_tab_center);
            if (view != null) {
                return ((TabCenterPanel) view.getTag())
                        .dispatchTouch(event);
            }
        }
        return false;
    }

    /**
     * Back while the tab center is open is always consumed and passed to the panel's newTab.
     */
    public boolean handleBackPressed() {
        View view = container.findViewById(R.id.ui_console_tab_center);
        if (view != null) {
            TabCenterPanel panel = (TabCenterPanel) view.getTag();
            panel.newTab();
            return true;
        }
        return false;
    }

    public void refresh() {
        View view = container.findViewById(R.id.ui_console_tab_center);
        if (view != null) {
            TabCenterPanel panel = (TabCenterPanel) view.getTag();
            // Does nothing when the tab center is closed.
            panel.refreshAdapter();
        }
    }
}
