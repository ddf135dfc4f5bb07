/*
 * Shows TabContent children in a horizontal gallery and turns touch into tab selection, vertical
 * swipe-to-dismiss and tab animations, on top of PremiumGallery's snapping fling. Each gesture
 * resets state at ACTION_DOWN; onScroll then sums the drag in dragTracker and either hands a
 * vertical drag to TabSwipeController or lets Gallery scroll. ACTION_UP, onFling or an item click
 * then settles on a tab and moves the indicator. closeTab, showAddedTab and
 * setEnterAnimationEnabled only record a request, which the next onLayout plays. The flags
 * animating, closingAll and inOutAnimating, plus the swipe controller's own animation, lock touch
 * and dismissal while set, and two self-reposting runnables replay queued touch and
 * horizontal-move events until logSwitchAndClose removes them.
 */
package com.melsavio.browser_lite.tabgallery;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.model.ToggleState;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.tabcenter.TabCenterListener;
import com.melsavio.browser_lite.tabcenter.TabGallery;
import com.melsavio.browser_lite.view.ball.BallGuideManager;

import java.util.ArrayList;
import java.util.List;

public class MelsaVioGallery extends PremiumGallery implements TabGallery, TabContent.TabContentListener {

    /**
     * Set at each ACTION_DOWN and cleared by the first onScroll of the gesture, so the
     * vertical-drag check in onScroll runs at most once per touch.
     */
    private boolean touchStarted = false;
    /**
     * Set by onFling; together with itemClicked it makes ACTION_UP skip computeSnapPosition,
     * because a fling or a click has already chosen where the gallery goes.
     */
    private boolean flung = false;
    // 点击选择tab项标识
    private boolean itemClicked = false;

    /**
     * Captured at ACTION_DOWN and true when the gesture began while the scroller was still moving.
     * It keeps that gesture from starting a vertical drag or a dismiss, and ACTION_UP clears it.
     */
    private boolean scrollerWasRunning = false;

    /**
     * Both are set in initGallery from screen density. minDragDistance is the drag length that
     * steps one tab on release, and flingThreshold is the horizontal speed a fling must exceed to
     * scroll freely.
     */
    private int minDragDistance;
    private int flingThreshold;

    /**
     * Sums onScroll's distanceX from ACTION_DOWN on and is reset at each ACTION_DOWN.
     */
    private DragTracker dragTracker = new DragTracker();
    private TabSwipeController gestureHelper;

    private TabChangeListener tabChangeListener;
    private TabSelectedListener tabSelectedListener;
    private boolean dragMode;

    private boolean closingAll = false;
    private boolean animating = false;

    /**
     * Requests recorded by closeTab, showAddedTab and setEnterAnimationEnabled and played by the
     * next onLayout; -1 means no request.
     */
    private int pendingLayoutPosition = -1;
    private int pendingAddedPosition = -1;
    private boolean enterAnimationPending = false;

    private TabPositionStripIndicator indicator;
    /**
     * Selected position at ACTION_DOWN; computeSnapPosition only steps while the selection still
     * equals it.
     */
    private int downPosition = -1;
    
    /**
     * Tap point from onSingleTapUp, reset to (-1, -1) at each ACTION_DOWN. The item click listener
     * hit-tests the snapshot only when both coordinates are non-negative.
     */
    private Point touchPoint = new Point();
    
    /**
     * FIFO queues filled by addHoriMoveEvent and addTouchEvent and drained one entry per tick by
     * HoriMoveRunner and TouchReplayRunner.
     */
    private List<ToggleState> horiMoveEvents = new ArrayList<ToggleState>();
    private TouchReplayRunner touchReplayRunner;
    private HoriMoveRunner horiMoveRunner = null; 
    private List<MotionEvent> pendingTouchEvents = new ArrayList<MotionEvent>();
    private boolean touchReplaying;
    private boolean horiMoving;
    /**
     * Selection captured by startHoriMoveDispatch; scrollByTabs and logSwitchAndClose compare the
     * current selection against it.
     */
    private int lastSelectedPosition;
    
    private boolean inOutAnimating;
    
    public MelsaVioGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initGallery(context);
    }

    public MelsaVioGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGallery(context);
    }

    public MelsaVioGallery(Context context) {
        super(context);
        initGallery(context);
    }

    public void setIndicator(TabPositionStripIndicator indicator) {
        this.indicator = indicator;
    }

    public void setTabChangeHandler(TabChangeListener handler) {
        this.tabChangeListener = handler;
    }

    public void setTabSelectedHandler(TabSelectedListener handler) {
        this.tabSelectedListener = handler;
    }

    public boolean isDragMode() {
        return dragMode;
    }

    public void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
    }

    @Override
    public void closeTab(int presentPosition) {
        pendingLayoutPosition = presentPosition;
    }

    @Override
    public void showAddedTab(int presentPosition) {
        pendingAddedPosition = presentPosition;
    }

    @Override
    public void setEnterAnimationEnabled(boolean enabled) {
        this.enterAnimationPending = enabled;
    }

    @Override
    public TabCenterListener getTabAdapter() {
        return (TabCenterListener) getAdapter();
    }

    @Override
    public boolean isClosingAll() {
        // Reports closingAll, which closeAllTabs sets.
        return closingAll;
    }

    /**
     * Stops the scroller, then asks Gallery's scrollToChild to scroll toward the selected child.
     * Returns the time left on that scroll, or 0 when none was started; e.g. duration 300 with 50
     * passed gives 250.
     */
    @Override
    public long getAnimationDuration() {
        SnapScroller scroller = getScroller();
        scroller.forceFinished(true);

        scrollToChild(getSelectedItemPosition() - getFirstVisiblePosition());

        return scroller.isFinished() ? 0 : scroller.getDuration() - scroller.timePassed();
    }

    @Override
    public int getTabSelectedItemPosition() {
        return getSelectedItemPosition();
    }

    @Override
    public View getTabSelectedView() {
        return getSelectedView();
    }

    void dispatchTabDismissed(int i) {
        // In close-all the edge child is child 0 when exactly two children are laid out, and the
        // last child otherwise. tabChangeListener must be set here because this branch does not
        // check it for null.
        if (closingAll) {
            boolean edgeReached;
            int count = getChildCount();
            if (count == 2) {
                edgeReached = (i == 0);
            } else {
                edgeReached = (i == count - 1);
            }

            if (edgeReached) {
                tabChangeListener.onEdgeReached();
            }
        } else if (tabChangeListener != null) {
            // i is a child index, and adding the first visible position turns it into an adapter
            // position; e.g. first visible 3 and child 1 give tab 4.
            tabChangeListener.onTabDismissed(getFirstVisiblePosition() + i);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super lays out the children first, so the animations below start from the new child
        // positions.
        super.onLayout(changed, l, t, r, b);

        // Only one pending request runs per layout pass, in this order; the others stay recorded
        // until a later layout.
        if (enterAnimationPending) {
            animateNeighbors(true);
            enterAnimationPending = false;
        } else if (pendingLayoutPosition >= 0) {
            slideTabsAside(pendingLayoutPosition);
            pendingLayoutPosition = -1;
        } else if (pendingAddedPosition >= 0) {
            playEnterAnimation(pendingAddedPosition);
            pendingAddedPosition = -1;
        }
    }

    /**
     * Run from onLayout after closeTab. The children on one side of the removed tab start one slot
     * (child width plus spacing) away and slide back to 0, so they appear to move into the gap. It
     * returns early with no children or when position lies left of the first visible one. E.g.
     * with first visible 5 and position 7, children 0 and 1 start at -(width+spacing) and slide
     * right.
     */
    public void slideTabsAside(final int position) {
        int count = getChildCount();
        int firstVisiblePosition = getFirstVisiblePosition();
        if (count <= 0 || position < firstVisiblePosition) {
            return;
        }

        int childWidth = getChildAt(0).getWidth();
        int leftPosition;
        TranslateAnimation animation;
        // Here the position equals the first visible one, so nothing sits to its left, and every
        // child slides in from the right instead.
        if (position - firstVisiblePosition - 1 < 0) {
            animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, childWidth + getSpacing(), TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f);
            leftPosition = count - 1;
        } else {
            animation = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, -(childWidth + getSpacing()), TranslateAnimation.ABSOLUTE, 0f,
                    TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f);
            leftPosition = position - firstVisiblePosition - 1;
        }
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                // In drag mode, sends message 1 to BrowserUiController's handler once the slide
                // ends; onTouchEvent sends the same message on ACTION_UP.
                if(isDragMode()){
					BrowserUiController.getInstance((Activity)getContext()).getHandler().obtainMessage(1).sendToTarget();
				}
            }
        });

        for (int i = 0; i <= leftPosition; i++) {
            getChildAt(i).startAnimation(animation);
        }
    }

    /**
     * Counts the tab and, after 700 ms, shows the ball guide; both happen even when the early
     * return below is taken. Then children 0 through the child at position slide one slot left,
     * and setFillAfter keeps them at that offset. When the slide ends,
     * tabChangeListener.onTabAnimationEnd receives the position.
     */
    @Override
    public void scrollToTab(final int position) {
        BallGuideManager.incrementTabCount(getContext());
        postDelayed(new Runnable() {
            @Override
            public void run() {
                BallGuideManager.getInstance().attach((Activity) getContext()).showIfNeeded();
            }
        }, 700);
        int count = getChildCount();
        int selectedChild = position - getFirstVisiblePosition();
        // selectedChild is not bounded by count here; getChildAt returns null past the last child,
        // and the loop's null check skips those indexes.
        if (count <= 0 || selectedChild < 0) {
            return;
        }

        int childWidth = getChildAt(0).getWidth();
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, -(childWidth + getSpacing()),
                TranslateAnimation.ABSOLUTE, 0f, TranslateAnimation.ABSOLUTE, 0f);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (tabChangeListener != null) {
                    tabChangeListener.onTabAnimationEnd(position);
                }
            }
        });

        for (int i = 0; i <= selectedChild; i++) {
            View view = getChildAt(i);
            if (view != null) {
                view.startAnimation(animation);
            }
        }
    }

    /**
     * Run from onLayout after showAddedTab. The child at the added position grows from zero size
     * around its centre while fading in over 300 ms. Positions outside the visible children are
     * ignored.
     */
    private void playEnterAnimation(final int position) {
        int count = getChildCount();
        int selectedChild = position - getFirstVisiblePosition();
        if (count <= 0 || selectedChild < 0 || selectedChild >= count) {
            return;
        }

        ScaleAnimation scale = new ScaleAnimation(
                0f, 1f,
                0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
        // true makes the set's interpolator and duration apply to both the scale and the alpha.
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(scale);
        animation.addAnimation(alpha);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(300);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }
        });
        getChildAt(selectedChild).startAnimation(animation);
    }

    @Override
    public boolean closeAllTabs() {
        // Returns false and does nothing when children exist and interaction is locked. Otherwise
        // it marks closing all, which locks all further touch, and dismisses the visible children.
        int count = getChildCount();
        if (count > 0 && isInteractionLocked()) {
            return false;
        }

        closingAll = true;
        int delay = 0;

        // Dismiss order is the single child alone; otherwise child 1, then 0, then 2 if present,
        // each 150 ms after the previous. E.g. three children go at 0, 150 and 300 ms. At most
        // three children are dismissed here.
        final ArrayList<TabContent> contents = new ArrayList<TabContent>();
        if (count == 1) {
            contents.add((TabContent) getChildAt(0));
        } else {
            contents.add((TabContent) getChildAt(1));
            contents.add((TabContent) getChildAt(0));
            if (count > 2) {
                contents.add((TabContent) getChildAt(2));
            }
        }

        for (final TabContent content : contents) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    gestureHelper.dismissView(content);
                }
            }, delay);
            delay += 150;
        }

        return true;
    }

    @Override
    public void refresh() {
        // comingIn false, so the selected child's neighbours slide off screen.
        animateNeighbors(false);
    }

    /**
     * With comingIn true, the selected child's neighbours come in from off screen; with false, they
     * leave. The left neighbour's off-screen offset is -getRight(), which puts its right edge at x
     * = 0. The right neighbour's is getWidth() - getLeft(), which puts its left edge at the
     * gallery's right edge.
     */
    private void animateNeighbors(final boolean comingIn) {
        // Child index of the selection; a left neighbour exists only when selected > 0, and a
        // right one only when selected < count - 1.
        int selected = getSelectedItemPosition() - getFirstVisiblePosition();
        int count = getChildCount();

        ObjectAnimator leftAnim = null;
        if (selected > 0) {
            View left = getChildAt(selected - 1);
            if (left != null) {
                leftAnim = ObjectAnimator.ofFloat(left, "translationX",
                        comingIn ? -left.getRight() : 0,
                        comingIn ? 0 : -left.getRight());
            }
        }

        ObjectAnimator rightAnim = null;
        if (selected < count - 1) {
            View right = getChildAt(selected + 1);
            if (right != null) {
                rightAnim = ObjectAnimator.ofFloat(right, "translationX",
                        comingIn ? getWidth() - right.getLeft() : 0,
                        comingIn ? 0 : getWidth() - right.getLeft());
            }
        }

        // With a single child neither animator exists and nothing runs.
        if (leftAnim != null || rightAnim != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.setDuration(300);
            if (leftAnim != null && rightAnim != null) {
                animatorSet.playTogether(leftAnim, rightAnim);
            } else {
                animatorSet.play(leftAnim != null ? leftAnim : rightAnim);
            }
            animatorSet.start();
        }
    }

    /**
     * Derives pixel thresholds from density; e.g. density 3 gives flingThreshold 3000 and
     * minDragDistance 180. It also creates the swipe controller that every touch path below
     * consults, and installs the item click listener.
     */
    private void initGallery(Context context) {
        setStaticTransformationsEnabled(false);

        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;

        flingThreshold = (int) (1000 * density);
        minDragDistance = (int) (60 * density);

        gestureHelper = new TabSwipeController(context, this);

        setChildrenDrawingOrderEnabled(true);
        // Gallery's own settle duration, set to the same 300 ms as the custom animations.
        setAnimationDuration(300);

        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only taps recorded by onSingleTapUp are hit-tested. The tap's x is taken
                // relative to the item's left edge and its y relative to the snapshot layout's
                // top, then checked against the snapshot view's hit rect. A tap outside it hides
                // the console and selects nothing.
                int pointX = touchPoint.x;
                int pointY = touchPoint.y;
                if(pointX >= 0 && pointY >= 0){
                    TabContent item = (TabContent)view;
                    View snapView = item.getSnapshotLayout();
                    int dx = pointX - item.getLeft();
                    int dy = pointY - snapView.getTop();
                    ImageView snapshotView = item.getSnapshotView();
                    Rect displayRect = new Rect();
                    snapshotView.getHitRect(displayRect);
                    if(!displayRect.contains(dx,dy)){
                        BrowserUiController.getInstance((Activity) getContext()).hideConsole();
                        return;
                    }
                }
                // Marks the gesture as a click, so ACTION_UP leaves the indicator alone.
                itemClicked = true;
                if (indicator != null) {
                    indicator.animateToPosition(position, true, 300L);
                }
                // If the gallery is still scrolling to the tapped item, selection is reported when
                // that scroll ends. E.g. duration 300 with 120 passed posts tabSelectRunnable 180
                // ms later, and the next ACTION_DOWN cancels it.
                SnapScroller scroller = getScroller();
                if (scroller.isFinished()) {
                    if (tabSelectedListener != null) {
                        tabSelectedListener.onTabSelected();
                    }
                } else {
                    long delay = scroller.getDuration() - scroller.timePassed();
                    postDelayed(tabSelectRunnable, delay);
                }
            }
        });
    }

    /**
     * While interaction is locked, every event returns false, which drops the whole gesture.
     * ACTION_DOWN resets the per-gesture state. Events then go to the swipe controller while it
     * drags, or otherwise to Gallery's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isInteractionLocked()) {
            return false;
        }

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A touch that arrives before the previous click's delayed selection fires cancels
            // that selection.
            removeCallbacks(tabSelectRunnable);

            downPosition = getSelectedItemPosition();
            touchStarted = true;
            flung = false;
            itemClicked = false;
            touchPoint.x = touchPoint.y = -1;

            SnapScroller scroller = getScroller();
            scrollerWasRunning = scroller != null && !scroller.isFinished();

            dragTracker.reset();
        }

        boolean handled;
        if (gestureHelper.isDragging()) {
            gestureHelper.onTouch(this, event);
            handled = true;
        } else {
            handled = super.onTouchEvent(event);
            // 只响应松手的动作
            if (action == MotionEvent.ACTION_UP) {
                // On a plain drag release, computeSnapPosition may step one tab and the indicator
                // follows.
                if (!(flung || itemClicked)) {
                    int selectedIndex = computeSnapPosition();
                    if (indicator != null) {
                        indicator.setCurrentPosition(selectedIndex);
                    }
                }
                scrollerWasRunning = false;
                if(isDragMode()){
					BrowserUiController.getInstance((Activity)getContext()).getHandler().obtainMessage(1).sendToTarget();
				}
            }
        }

        return handled;
    }

    /**
     * tabChangeListener has no null check here, so it must be set before drags report offsets.
     */
    public void notifyDragOffset(float slideOffset) {
        tabChangeListener.onDragOffset(slideOffset);
    }

    /**
     * A fling no faster than flingThreshold, or one that dragTracker says to snap, is handled like
     * a drag release, and super never starts a fling. A faster fling runs Gallery's own fling,
     * whose SnapScroller picks the landing position that the indicator animates to.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int selectedIndex;
        flung = true;

        if (Math.abs(velocityX) <= flingThreshold || dragTracker.shouldSnap()) {
            selectedIndex = computeSnapPosition();
            if (indicator != null) {
                indicator.setCurrentPosition(selectedIndex);
            }
            return true;
        } else {
            boolean result = super.onFling(e1, e2, velocityX, velocityY);
            if (indicator != null) {
                selectedIndex = getScroller().getSnapPosition();
                indicator.animateToPosition(selectedIndex, true, 300L);
            }

            return result;
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Gallery coordinates of the tap, which the item click listener reads later.
        touchPoint.x = (int)e.getX();
        touchPoint.y = (int)e.getY();
        View v = getSelectedView();
        Rect displayRect = new Rect();
        v.getHitRect(displayRect);
        if(!displayRect.contains(touchPoint.x, touchPoint.y)){
			BrowserUiController.getInstance((Activity)getContext()).hideConsole();
		}
        return super.onSingleTapUp(e);
    }

    /**
     * Steps at most one tab, and only when the accumulated drag reaches minDragDistance while the
     * selection is still downPosition. Positive distance goes to the next tab and negative to the
     * previous, because Gallery's onScroll reports last minus current x; both ends are clamped.
     * E.g. minDragDistance 180, total 200 and downPosition 3 of 10 scroll to 4 and return 4.
     * Otherwise the current selection is returned.
     */
    private int computeSnapPosition() {
        int distance = (int) dragTracker.getTotalDistance();
        int selectedIndex = getSelectedItemPosition();
        if (Math.abs(distance) >= minDragDistance && downPosition == getSelectedItemPosition()) {
            if (distance < 0 && downPosition > 0) {
                selectedIndex = downPosition - 1;
                scrollToChild(selectedIndex - getFirstVisiblePosition());
            } else if (distance > 0 && downPosition < getCount() - 1) {
                selectedIndex = downPosition + 1;
                scrollToChild(selectedIndex - getFirstVisiblePosition());
            }
        }
        return selectedIndex;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        dragTracker.addDistance(distanceX);
        if (touchStarted) {
            touchStarted = false;

            // Only on the gesture's first scroll, with the scroller idle and the motion more
            // vertical than horizontal, may the swipe controller take over. Gallery then gets an
            // ACTION_CANCEL, so it abandons its own scroll.
            if (!scrollerWasRunning && Math.abs(distanceX) < Math.abs(distanceY)
                    && gestureHelper.tryStartDrag(e1, e2)) {
                MotionEvent cancelEvent = MotionEvent.obtain(e2);
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }
        }

        boolean handled;
        if (gestureHelper.isDragging()) {
            handled = true;
        } else {
            // 处理滑动切换tab动画
            if (indicator != null) {
                // Offset in slots; e.g. 540 px dragged in a 1000 px gallery with 80 spacing gives
                // 0.5.
                indicator.setScrollOffset(getSelectedItemPosition(),
                        dragTracker.getTotalDistance() / (getWidth() + getSpacing()));
            }
            handled = super.onScroll(e1, e2, distanceX, distanceY);
        }

        return handled;
    }

    @Override
    public void requestDismiss(TabContent content) {
        // Ignored while locked or when the gesture started on a moving scroller; otherwise the
        // swipe controller dismisses the view.
        if (isInteractionLocked() || scrollerWasRunning) {
            return;
        }

        gestureHelper.dismissView(content);
    }

    @Override
    public void setInOutAnimFlag(boolean inOutAnimating) {
        this.inOutAnimating = inOutAnimating;
    }

    @Override
    public void setTabSelection(int position) {
        this.setSelection(position);
    }

    private boolean isInteractionLocked() {
        // Any running slide, close-all, dismiss animation or in/out animation blocks touch and
        // dismiss requests.
        return animating || closingAll || gestureHelper.isAnimating() || inOutAnimating;
    }
    
    /**
     * Captures the selection, then runs the runner once on the calling thread. After that it
     * reposts itself every 1 ms until logSwitchAndClose removes it.
     */
    public void startHoriMoveDispatch(){
    	lastSelectedPosition = getSelectedItemPosition();
	    horiMoveRunner = new HoriMoveRunner();
		horiMoveRunner.run();
    }
    
    public void startTouchReplay(){
        touchReplayRunner = new TouchReplayRunner();
        touchReplayRunner.run();
    }
    
    
    /**
     * Starts both runners; events may be queued before or after this, since the runners keep
     * polling an empty queue.
     */
    public void startReplay(){
    	startHoriMoveDispatch();
    	startTouchReplay();
    }
    
    /**
     * Logs the switch and stops both runners, then calls the onTabSwitchDone hook, which does
     * nothing here.
     */
    public void finishTabSwitch(){
		logSwitchAndClose();
		onTabSwitchDone();
    	}
    
    /**
     * In drag mode, a move to a lower position logs key_ball_right_successful, a move to a higher
     * one logs key_ball_left_successful, and no change logs nothing. Outside drag mode,
     * key_switch_tab is always logged. Then both runners are removed and the overlay is turned
     * off.
     */
    public void logSwitchAndClose(){
		int currentPosition =getSelectedItemPosition();
		if (isDragMode()) {
		    if(lastSelectedPosition > currentPosition){
		        StatsHelper.logEventWithValues("key_ball_right_successful", "last:"+lastSelectedPosition,"now:"+currentPosition);
		    }else if(lastSelectedPosition < currentPosition ){
		        StatsHelper.logEventWithValues("key_ball_left_successful", "last:"+lastSelectedPosition,"now:"+currentPosition);
		    }
		}else{
		    StatsHelper.logEventWithValues( "key_switch_tab", "last:"+lastSelectedPosition,"now:"+currentPosition);		
		}
		if(horiMoveRunner != null ){
		    removeCallbacks(horiMoveRunner);
		}
		if(touchReplayRunner != null ){
		    removeCallbacks(touchReplayRunner);
		}
		BrowserUiController.getInstance((Activity) getContext()).setOverlayActive(false);
		}

	public void onTabSwitchDone(){
		
	}
    
    /**
     * Sets horiMoving at once, so isHoriMoving is true before HoriMoveRunner takes the entry.
     */
    public boolean addHoriMoveEvent(int offX,boolean toRight){
        if(horiMoveEvents != null ){
            horiMoveEvents.add(new ToggleState(toRight, offX));
            horiMoving = true;
            Log.d("MelsaVioGallery", "addHoriMoveEvent-->offX: "+offX+" toRight: "+toRight);
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * Stores the event object itself for later replay through onTouchEvent.
     */
    public boolean addTouchEvent(MotionEvent ev){
        if(pendingTouchEvents != null ){
            pendingTouchEvents.add(ev);
            return true;
        }else{
            return false;
        }
    }
    
    public boolean isHoriMoving(){
        return horiMoving;
    }
    
    public boolean isTouchReplaying(){
        return touchReplaying;
    }
    
    /**
     * Moves the gallery by offX pixels through Gallery's trackMotionScroll, positive for right and
     * negative for left. When moving right with the selection exactly one below
     * lastSelectedPosition, the move is 1 px; when moving left with it exactly one above, the move
     * is -1 px. E.g. lastSelectedPosition 5, current 4, toRight and offX 40 give 1, while current
     * 3 gives 40.
     */
    public void scrollByTabs(boolean toRight,int offX){
		int currentPosition =getSelectedItemPosition();
		int animLenth = toRight? offX: -1* offX;
		if(toRight){
		    if(lastSelectedPosition > currentPosition ){
		        if(lastSelectedPosition == (currentPosition+1)){
		            animLenth = 1;
		        }else{
		            animLenth = toRight? offX: -1* offX;
		        }
		    }
		}else{
		    if(lastSelectedPosition < currentPosition ){
		        if(lastSelectedPosition == (currentPosition - 1)){
		            animLenth = -1;
		        }else{
		            animLenth = toRight? offX: -1* offX;
		        }
		    }
		}
		trackMotionScroll(animLenth);
}
    
    /**
     * Replays one queued event per tick, oldest first, through this gallery's onTouchEvent.
     * touchReplaying is true while events remain and becomes false once a tick finds the queue
     * empty.
     */
    class TouchReplayRunner implements Runnable{
        @Override
        public void run() {
            if(pendingTouchEvents.size() > 0){
                touchReplaying = true;
                MotionEvent event = pendingTouchEvents.remove(0);
                MelsaVioGallery.this.onTouchEvent(event);
            }else{
                touchReplaying = false;
            }
            // Reposts even when the queue is empty, so it keeps polling until logSwitchAndClose
            // removes it.
            MelsaVioGallery.this.postDelayed(this, 1);
        }
    }
      
	/**
	 * Uses the same polling scheme for horizontal moves. Each tick takes the oldest entry, reads
	 * the offset from getCount and the direction from isEnabled, and passes them to scrollByTabs.
	 */
	class HoriMoveRunner implements Runnable{
        @Override
        public void run() {
            if(horiMoveEvents.size() > 0){
                horiMoving = true;
                ToggleState state = horiMoveEvents.remove(0);
                int offX = state.getCount();
                boolean toRight = state.isEnabled();
			    scrollByTabs(toRight,offX);
            }else{
                horiMoving = false;
            }
            MelsaVioGallery.this.postDelayed(this, 1);
        }
    }

    /**
     * Posted by the item click listener when selection must wait for a running scroll; it is
     * removed at each ACTION_DOWN.
     */
    private Runnable tabSelectRunnable = new Runnable() {
        @Override
        public void run() {
            if (tabSelectedListener != null) {
                tabSelectedListener.onTabSelected();
            }
        }
    };

    /**
     * Receives dismissals as adapter positions, the close-all edge, drag offsets from
     * notifyDragOffset, and the end of scrollToTab's slide.
     */
    public interface TabChangeListener {
        public void onDragOffset(float slideOffset);

        public void onEdgeReached();

        public void onTabDismissed(int tabIndex);

        public void onTabAnimationEnd(int selectedIndex);
    }

    /**
     * Called once the scroll started by an item click has settled.
     */
    public interface TabSelectedListener {
        void onTabSelected();
    }
}
