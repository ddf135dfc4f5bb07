/*
 * Tab list built on RecyclerView that fills the TabGallery contract, with most contract methods
 * left as no-ops or fixed returns. scrollToTab updates the ball-guide count and shows the guide
 * after a delay. closeAllTabs fades and slides every visible child to the right, one after
 * another. Each finished slide passes through onDragFinished to onTabRemoved. While closingAll is
 * set, that method only signals the edge on the exit index; otherwise it forwards the removal to
 * the change handler.
 */
package com.melsavio.browser_lite.tablist;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.melsavio.browser_lite.tabcenter.TabCenterListener;
import com.melsavio.browser_lite.tabcenter.TabGallery;
import com.melsavio.browser_lite.tabgallery.MelsaVioGallery;
import com.melsavio.browser_lite.view.ball.BallGuideManager;

import java.util.ArrayList;

public class TabRecycleView extends RecyclerView implements TabGallery{
    private boolean closingAll; // 关闭所有标签
    private boolean swipeAnimating; // 正在执行swipe动画
    private MelsaVioGallery.TabChangeListener tabChangeHandler;
    /**
     * Only changed through setCurrentTabIndex and reported back by getTabSelectedItemPosition;
     * scrolling does not update it.
     */
    private int currentTabIndex;
    public TabRecycleView(Context context) {
        super(context);
    }

    public TabRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TabRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTabChangeHandler(MelsaVioGallery.TabChangeListener handler) {
        tabChangeHandler = handler;
    }

    @Override
    public void refresh() {

    }

    @Override
    public View getTabSelectedView() {
        return null;
    }

    @Override
    public void setTabSelection(int index) {

    }

    @Override
    public void scrollToTab(final int index) {
        // The tab count is raised at once, and the guide is checked 700 ms later from the main
        // thread.
        BallGuideManager.incrementTabCount(getContext());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BallGuideManager.getInstance().attach((Activity) getContext()).showIfNeeded();
            }
        }, 700);

        if (tabChangeHandler != null) {
            tabChangeHandler.onTabAnimationEnd(index);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are dropped while RecyclerView's item animations are running.
        if(isAnimating()){
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void showAddedTab(int index) {

    }

    @Override
    public long getAnimationDuration() {
        return 0;
    }

    @Override
    public void setInOutAnimFlag(boolean enter) {

    }

    @Override
    public void setEnterAnimationEnabled(boolean enable) {

    }

    @Override
    public boolean isClosingAll() {
        return false;
    }

    public void setCurrentTabIndex(int index) {
        currentTabIndex = index;
    }

    @Override
    public TabCenterListener getTabAdapter() {
        return (TabCenterListener) getAdapter();
    }

    @Override
    public int getTabSelectedItemPosition() {
        return currentTabIndex;
    }

    @Override
    public void closeTab(int position) {

    }

    /**
     * Runs only when there are no children or no item animation is in progress; otherwise it
     * returns false and starts nothing. The children are copied first, so each delayed task
     * dismisses a fixed view. With 3 children the dismissals start at 0, 150 and 300 ms. With no
     * children it only sets closingAll and returns true.
     */
    @Override
    public boolean closeAllTabs() {
        boolean result = false;
        int count = getChildCount();
        if (count <= 0 || !isAnimating()) {
            closingAll = true;
            int delay = 0;
            final ArrayList<View> children = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                children.add(getChildAt(i));
            }
            for (final View view : children) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissView(view);
                    }
                }, delay);
                delay += 150;
            }
            result = true;
        }
        return result;
    }

    /**
     * When a view animation on the list itself ends, the handler is told the edge was reached.
     */
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        tabChangeHandler.onEdgeReached();
    }

    /**
     * Fades the view and moves it right by its own width, reporting the child index read before
     * the animation starts.
     */
    public void dismissView(View view) {
        if (view != null) {
            view.clearAnimation();
            animateDismiss(view, 0.0f, view.getWidth(), true, indexOfChild(view));
        }
    }

    /**
     * Plays alpha and translationX together over 300 ms with deceleration. swipeAnimating is set
     * when the animation starts and cleared by onDragFinished when it ends.
     */
    public void animateDismiss(final View view, float alpha, float translationX, final boolean dismiss, final int index) {
        ObjectAnimator alphaAim = ObjectAnimator.ofFloat(view, "alpha", new float[]{view.getAlpha(), alpha});
        ObjectAnimator transAim = ObjectAnimator.ofFloat(view, "translationX", new float[]{view.getTranslationX(), translationX});
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new DecelerateInterpolator());
        set.setDuration(300);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                swipeAnimating = true;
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

    /**
     * Reports a removal only when the animation was a dismissal, and always hands touch
     * interception back to the parent.
     */
    private void onDragFinished(boolean removed, int index) {
        if (removed) {
            onTabRemoved(index);
        }
        swipeAnimating = false;
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * 切换到其他标签或者退出标签中心
     */
    void onTabRemoved(int index) {
        if (closingAll) {
            boolean exit = false;
            int count = getChildCount();
            // With two children the exit fires on index 0; with any other count it fires on the
            // last index. For example, 3 children exit on index 2.
            if (count == 2) {
                exit = index == 0;
            } else {
                // The pre-decrement turns the child count into the last child's index before the
                // comparison.
                exit = index == --count;
            }

            if (exit) {
                tabChangeHandler.onEdgeReached();
            }
            // The last child's dismissal ends the close-all, so later single removals are reported.
            if (index == getChildCount() - 1) {
                closingAll = false;
            }
        } else {
            if (tabChangeHandler != null) {
                tabChangeHandler.onTabDismissed(index);
            }
        }
    }
}
