/*
 * Routes every touch on the ball image first through a GestureDetector and then, if that does not
 * consume it, through a drag state machine held in dragMode. ACTION_DOWN records the view's
 * bounds, position and translation. ACTION_MOVE fixes a horizontal or upward mode once the paging
 * touch slop is passed. ACTION_UP or ACTION_CANCEL animates the ball back and ends the drag. Tap
 * gestures end in dispatchAction, which reads the action stored in TapActionStore and drives
 * BrowserUiController, BrowserConsole or the listener. While a return animation runs, the
 * animating flag makes onTouch swallow every event.
 */
package com.melsavio.browser_lite.view.ball;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.FindBar;

/**
 * Turns touches on the floating ball into drags and taps. A horizontal drag slides the ball and
 * reports a scaled offset, an upward drag lifts it, and both spring back on release. A confirmed
 * single tap runs the action stored for WORLD_SINGLE_TAP, a double tap the one for
 * WORLD_DOUBLE_TAP, and a long press opens the WorldSelectorPopup.
 */
public class BallController {
    /**
     * The three upward-drag callbacks all receive events built from raw screen coordinates with
     * topOffset subtracted from Y, so the host sees one coordinate space from start to end.
     */
    public interface BallActionListener {
        void onPageDown();
        void onHorizontalDrag(boolean isRight, int offset);
        void onDragUpStart(MotionEvent event);
        void onDragUpMove(MotionEvent event);
        void onScrollTop();
        void onDragUpEnd(MotionEvent event);
        void onHorizontalDragStart();
        void onHorizontalDragEnd();
    }
    /**
     * Values of dragMode: a touch stays in NONE until it passes the touch slop, then keeps one
     * mode until release resets it.
     */
    private static final int DRAG_MODE_NONE = 0;
    private static final int DRAG_MODE_HORIZONTAL = 1;
    private static final int DRAG_MODE_VERTICAL = 2;

    private final Context context;
    private final ImageView ballView;
    private final GestureDetector gestureDetector;
    /**
     * 50 dp in pixels; vertical travel beyond it cancels a confirmed single tap and marks the
     * touch as a drag in stats.
     */
    private final int threshold;
    /**
     * Shifted copy of the down event, handed to onDragUpStart only when an upward drag begins
     * later in the same touch.
     */
    private MotionEvent downEvent;

    private BallActionListener actionListener;
    private WorldSelectorPopup worldSelector;

    /**
     * 触摸的时候的状态
     */
    private int dragMode = DRAG_MODE_NONE;
    /**
     * Layout bounds at down, used to lay the ball out again when a touch ends without any drag.
     */
    private int downLeft = 0;
    private int downTop = 0;
    private int downWidth = 0;
    private int downHeight = 0;

    /**
     * Raw Y stored at down and again at release; onSingleTapConfirmed compares it with startRawY.
     */
    private int lastRawY = 0;
    private float downViewY = 0;
    private float downViewX = 0;
    private int downRawX ;
    private int downRawY ;
    private int startRawY =0;
    /**
     * Pixels subtracted from raw Y in every event given to the listener, computed once in the
     * constructor.
     */
    private int topOffset;
    private float downTranslationY = 0f;
    private float downTranslationX = 0f;
    /**
     * Set by a long press so the remaining moves of that touch are ignored; cleared at down and at
     * release.
     */
    private boolean moveSuppressed = false;

    /**
     * Last horizontal direction logged, 1 or -1. It starts at 0, so the first horizontal move
     * logs, and it is not reset per touch, so afterwards only reversals log.
     */
    private int lastDirection;
    /**
     * Multiplier from the per-move pixel change to the offset reported to onHorizontalDrag, which
     * is then capped at maxOffset.
     */
    private int speedFactor = 10;
    private int maxOffset;


    /**
     * 长按/短按的监听
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Example: with threshold 150 px, down at Y 900 and release at Y 700 give 200, so the
            // tap is rejected and no action runs.
            if (Math.abs(lastRawY - startRawY)> threshold) {
                return false;
            }
            StatsHelper.logEvent("key_toolbar_home");
            // dispatchAction also reports the gesture to stats before running it.
            dispatchAction(TapActionStore.WORLD_SINGLE_TAP);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            dispatchAction(TapActionStore.WORLD_DOUBLE_TAP);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press opens the style and action picker; the rest of this touch is no drag.
            moveSuppressed = true;
            // Created on the first long press and reused afterwards.
            if (worldSelector == null) {
                worldSelector = new WorldSelectorPopup(context, ballView);
            }
            // This must run before showSelector: the popup's orientation starts at 0, so this
            // first call builds the content view that showSelector measures.
            worldSelector.updateOrientation(context.getResources().getConfiguration().orientation);
            worldSelector.showSelector(true);
        }
    };

    /**
     * 触摸监听
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        // The detector sees each event first so taps and long presses are recognised. If it
        // consumes an event, or a return animation is running, the drag logic is skipped.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //优先处理长按和短按的事件
            if(gestureDetector.onTouchEvent(event)|| animating) {
                return true;
            }
            final int rawX = (int)event.getRawX();
            final int rawY = (int)event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // This copy lives in screen coordinates lowered by topOffset, matching the
                    // move and end events sent later.
                    downEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY() - topOffset, event.getMetaState());
                    dragMode = DRAG_MODE_NONE;
                    moveSuppressed = false;
                    downLeft = v.getLeft();
                    downTop = v.getTop();
                    downWidth = v.getWidth();
                    downHeight = v.getHeight();
                    lastRawY = (int)event.getRawY();
                    downViewY = v.getY();
                    downViewX = v.getX();
                    downRawX = rawX;
                    downRawY = rawY;

                    startRawY = (int)event.getRawY();
                    downTranslationY = v.getTranslationY();
                    downTranslationX = v.getTranslationX();

                    if(actionListener !=null) {
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    moveSuppressed = false;

                    // Release Y is kept for onSingleTapConfirmed, which runs after this up event.
                    lastRawY = (int)event.getRawY();

                    // A drag is logged when the ball ends up more than threshold above or below
                    // its position at down. It moves by translation, so its Y is compared.
                    int movedY = (int) (v.getY() - downViewY);
                    if (movedY > threshold) {
                        StatsHelper.logEvent("key_ball_drag");
                    } else if (movedY < -threshold) {
                        StatsHelper.logEvent("key_ball_drag");
                    }
                    // 开启动画
                    if(dragMode == DRAG_MODE_VERTICAL) {
                        // Bounces the ball from its current Y back to its Y at down. The animation
                        // listener then clears translation and the animating flag.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.Y, v.getY(), downViewY );
                        animator.setInterpolator(new BounceInterpolator());
                        animator.setDuration(300);
                        animator.addListener(animationListener);
                        animator.start();
                    }else if(dragMode == DRAG_MODE_HORIZONTAL) {

                        // A horizontal drag slides back to its X at down and decelerates as it
                        // arrives.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(v, View.X, v.getX(), downViewX);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(300);
                        animator.addListener(animationListener);
                        animator.start();

                    } else {
                        // With no drag, the ball is simply laid out again at the bounds captured
                        // at down.
                        v.layout(downLeft, downTop, downLeft + downWidth, downTop + downHeight);
                    }
                    if(actionListener != null) {
                        if (dragMode == DRAG_MODE_HORIZONTAL) {
                            actionListener.onHorizontalDragEnd();
                        }else if(dragMode == DRAG_MODE_VERTICAL) {
                            // The end event uses the same shifted coordinates as the start and
                            // move events.
                            MotionEvent endEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY() - topOffset, event.getMetaState());
                            actionListener.onDragUpEnd(endEvent);
                        }

                    }
                    // Resetting here leaves the next down to start from NONE, even after a cancel.
                    dragMode = DRAG_MODE_NONE;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(moveSuppressed) {
                        break;
                    }
                    int distanceX = rawX - downRawX;
                    int distanceY = rawY - downRawY;
                    if(dragMode == DRAG_MODE_NONE) {
                        // The system paging slop; travel must exceed it on either axis before any
                        // drag mode is chosen.
                        int touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
                        if (Math.abs(distanceX) > touchSlop || Math.abs(distanceY) > touchSlop) {
                            // Records that the ball has been dragged at least once.
                            PrefsUtil.putBoolean(context, "had_drag",true);
                            // The dominant axis picks the mode: horizontal when X travel is
                            // larger, upward only when Y travel is larger and negative. Example
                            // with slop 24: dx 40, dy -10 gives horizontal; dx 10, dy -40 gives
                            // vertical; dx 10, dy 40 or equal travel stays NONE and is checked
                            // again on the next move.
                            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                                dragMode = DRAG_MODE_HORIZONTAL;
                                if(actionListener != null) {
                                    actionListener.onHorizontalDragStart();
                                }
                            }
                            if (Math.abs(distanceX) < Math.abs(distanceY) && distanceY < 0) {
                                dragMode = DRAG_MODE_VERTICAL;
                                if(actionListener != null) {
                                    actionListener.onDragUpStart(downEvent);
                                }
                                StatsHelper.logEvent("key_ball_up");
                            }
                        }
                    }

                    if(dragMode == DRAG_MODE_HORIZONTAL) {
                        // offset is the change since the previous move: the new translation minus
                        // the current one. Example: translation 0 at down, 30 after the last move,
                        // now dx 42 gives offset 12 and translation 42.
                        float offset = downTranslationX + distanceX - v.getTranslationX();
                        v.setTranslationX(downTranslationX + distanceX);
                        boolean isRight = offset > 0f;
                        // Direction comes from total travel since down, while isRight comes from
                        // the latest step, so the two can differ when the finger reverses.
                        int direction = distanceX > 0 ? 1 : -1;
                        if (lastDirection != direction) {
                            lastDirection = direction;
                            if (lastDirection == 1) {
                                StatsHelper.logEvent("key_ball_right");
                            } else {
                                StatsHelper.logEvent("key_ball_left");
                            }
                        }
                        if(actionListener != null && offset != 0f) {
                            // Example: offset 12 times 10 gives 120; on a 1080 px wide screen
                            // maxOffset is 540, so larger values are capped there. A zero step is
                            // not reported.
                            int newOffset = (int) Math.abs(speedFactor * offset);
                            if(newOffset > maxOffset) {
                                newOffset = maxOffset;
                            }
                            actionListener.onHorizontalDrag(isRight, newOffset );
                        }

                    }else if (dragMode == DRAG_MODE_VERTICAL) {
                        // The ball follows the finger only above its down position, but every move
                        // is still reported to the listener.
                        if (distanceY < 0 ) {
                            v.setTranslationY( downTranslationY + distanceY);
                        }
                        if(actionListener != null) {
                            MotionEvent moveEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY() - topOffset, event.getMetaState());
                            actionListener.onDragUpMove(moveEvent);
                        }
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * True from start to end of a return animation.
     */
    private boolean animating = false;
    private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {

            // Translations are zeroed once the ball is back, so the next drag measures from its
            // laid-out position.
            ballView.setTranslationY(0);
            ballView.setTranslationX(0);
            ballView.requestLayout();
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };


    /**
     * context must be an Activity, because dispatchAction casts it to one.
     */
    public BallController(Context context, ImageView ballView) {

        threshold = AppUtils.dpToPx(context, 50.0f);
        this.ballView = ballView;
        this.context = context;
        gestureDetector = new GestureDetector(context, gestureListener);
        this.ballView.setOnTouchListener(touchListener);
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // Caps the scaled horizontal offset at half the screen width.
        maxOffset = screenWidth / 2;
        //tabcontent height
        float tabContentRatio = 0.45555562f;
        // Adds a fixed fraction of screen height to the tab controller and toolbar dimensions,
        // then subtracts the title tab height and half its top margin. Example: a 1920 px tall
        // screen contributes 1920 × 0.45555562 ≈ 874.7 before the dimensions are applied.
        topOffset = (int) (screenHeight * tabContentRatio + context.getResources().getDimensionPixelOffset(R.dimen.tab_controller_height) + context.getResources().getDimensionPixelOffset(R.dimen.tab_controller_margin_bottom) + context.getResources().getDimensionPixelOffset(R.dimen.toolbar_height) - context.getResources().getDimensionPixelOffset(R.dimen.tab_content_title_tab_height) - context.getResources().getDimensionPixelOffset(R.dimen.tab_content_title_tab_margin_top)/2);
    }

    public void setActionListener(BallActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /**
     * Reports the gesture, closes a visible find bar, then runs the stored action. loadAction
     * writes a default if nothing is saved, so an unset single tap goes home and an unset double
     * tap focuses the address bar. ACTION_NOT_HANDLER and unknown values match no case and do
     * nothing more.
     */
    public void dispatchAction(String action) {
            TapActionStore.reportAction(context,action,false);
            BrowserUiController uiController = BrowserUiController.getInstance((Activity) context);
            FindBar findBar = uiController.getFindBar();
            if(findBar != null && findBar.getVisibility() == View.VISIBLE) {
                findBar.close();
            }
            int tag = TapActionStore.loadAction(context, action);
            switch (tag) {
                case TapActionStore.ACTION_PAGE_DOWN:
                    if(actionListener != null) {
                        actionListener.onPageDown();
                    }
                    break;
                case TapActionStore.ACTION_BACK_HOME:
                    uiController.dismissToolBarMenu();
                    // With the tab overview open, going home only hides the console; on a blank
                    // tab a toast replaces the command.
                    if (uiController.isTabOverviewShowing()) {
                        uiController.hideConsole();
                    }else {
                        if (BrowserConsole.getInstance(context).isCurrentTabBlank()) {
                            Toast.makeText(context,R.string.have_back_home_tip,Toast.LENGTH_SHORT).show();
                        } else {
                            // ask the console to go back home
                            BrowserConsole.getInstance(context).executeCommand(65798147, new Object[0]);
                        }
                    }
                    break;
                case TapActionStore.ACTION_ADD_BOOKMARKS:
                    uiController.showAddBookmarkDialog();
                    break;
                case TapActionStore.ACTION_FOCUS_ADDRESS_BAR:
                    uiController.dismissToolBarMenu();
                    uiController.hideConsole();
                    uiController.startUrlBarEditing();
                    break;
                case TapActionStore.ACTION_OPEN_BOOKMARKS:
                    uiController.openBookmarks();
                    break;
                // Like page down, scrolling to the top is done by the host listener and skipped
                // when none is set.
                case TapActionStore.ACTION_SCROLL_TOP:
                    if(actionListener != null) {
                        actionListener.onScrollTop();
                    }
                    break;
            }


    }
}
