/*
 * Drives the floating ball in a started MainActivity with synthetic touch events, checking the
 * guide, tap, long press, picker, double tap and drag gestures in one ordered scenario. press
 * returns the gesture's down time, and move and release reuse it so their events form one gesture.
 * AppRunner.idle advances the main looper so delayed handlers fire. Later steps depend on state
 * from earlier ones, such as the tab count left by the three new tabs and the tap action chosen in
 * the picker. A second test builds a BallController on a bare ImageView to check the drag with no
 * listener set.
 */
package com.melsavio.browser_lite.view.ball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melsavio.browser_lite.AppRunner;
import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.bookmark.BookmarksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/**
 * The floating ball; its guide shown once, its tap actions and their picker, its drags.
 */
@RunWith(RobolectricTestRunner.class)
public class BallJobTest {
    /**
     * Set only by the test that starts the activity; the bare-ImageView test leaves it null, so
     * tearDown skips the stop.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    @Test
    public void theBallGuidesOnceAndRunsItsGestures() {
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        // Drains the intent queued at launch, so the later getNextStartedActivity call sees only
        // the activity opened by the ball.
        shadowOf(activity).getNextStartedActivity();
        View guide = activity.findViewById(R.id.ball_guide_container);

        // the guide comes with the second new tab, once
        newTab(activity);
        assertEquals(View.GONE, guide.getVisibility());
        newTab(activity);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // Runs the main looper for 3000 ms so any delayed work tied to the shown guide has landed
        // before the click.
        AppRunner.idle(3000);
        activity.findViewById(R.id.got_it).performClick();
        assertEquals(View.GONE, guide.getVisibility());
        newTab(activity);
        assertEquals(View.GONE, guide.getVisibility());

        // a tap goes home from a page
        View ball = activity.findViewById(R.id.toolbar_home);
        openPage(activity, "http://example.org/a");
        tap(ball);
        assertEquals("about:blank", BrowserConsole.getInstance(activity).getCurrentTabUrl());

        // a long press opens the picker: a new ball style, and the tap set to open the bookmarks
        long down = press(ball, 0, 0);
        AppRunner.idle(1000);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(picker);
        assertTrue(picker.isShowing());
        release(ball, down, 0, 0);
        View content = picker.getContentView();
        content.findViewById(R.id.world_selector_ic3).performClick();
        // getCreatedFromResId reports which drawable resource the ball's image was set from, so
        // the picked style is read back from the view.
        assertEquals(R.drawable.world_joystick03, shadowOf(((android.widget.ImageView) ball).getDrawable()).getCreatedFromResId());
        content.findViewById(R.id.world_selector_layout_single_tap).performClick();
        content.findViewById(R.id.world_selector_setting_bookmark_list_layout).performClick();
        picker.dismiss();
        tap(ball);
        // The tap now starts BookmarksActivity instead of going home, so the action picked
        // replaced the default.
        assertEquals(BookmarksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // a double tap runs its own action: by default it goes to the address bar
        doubleTap(ball);
        assertTrue(activity.findViewById(R.id.toolbar_url).hasFocus());

        // a side drag opens the compact tab center, moves to the tab before and leaves on release
        TabManager tabs = TabManager.getInstance(activity);
        // Index 3 follows from the three tabs added above on top of the first one: tabs 0 to 3
        // exist and the newest is current.
        assertEquals(3, tabs.getCurrentTabIndex());
        // x grows from 100 to 220 at a fixed y, a 120 px sideways drag made of two moves, each
        // preceded by a 20 ms wait.
        down = press(ball, 100, 700);
        move(ball, down, 160, 700);
        move(ball, down, 220, 700);
        assertNotNull(activity.findViewById(R.id.ui_console_tab_center));
        release(ball, down, 220, 700);
        AppRunner.idle(1000);
        assertNull(activity.findViewById(R.id.ui_console_tab_center));
        // The index drops from 3 to 2, so the rightward drag moved to the tab before.
        assertEquals(2, tabs.getCurrentTabIndex());

        // a drag up opens the tab overlay and throws the current card away
        down = press(ball, 100, 700);
        move(ball, down, 100, 600);
        move(ball, down, 100, 500);
        assertNotNull(activity.findViewById(R.id.ui_console_tab_center));
        release(ball, down, 100, 500);
        AppRunner.idle(2000);
        assertNull(activity.findViewById(R.id.ui_console_tab_center));
        // Four tabs before and three after: releasing the upward drag closed the current one.
        assertEquals(3, tabs.getTabCount());
    }

    @Test
    public void anUpwardDragLiftsTheBallBeforeAnyListenerIsSet() {
        ImageView ball = new ImageView(RuntimeEnvironment.getApplication());
        new BallController(RuntimeEnvironment.getApplication(), ball);
        long down = press(ball, 100, 700);
        move(ball, down, 100, 600);
        // Moving from y 700 to 600 gives a translation of -100, so the ball follows the finger's
        // vertical offset from the press point even with no listener set.
        assertEquals(-100f, ball.getTranslationY(), 0f);
    }

    private static void newTab(Activity activity) {
        activity.findViewById(R.id.tab_center_layout).performClick();
        AppRunner.idle(2000);
        activity.findViewById(R.id.btn_add_container).performClick();
        AppRunner.idle(2000);
    }

    private static void openPage(MainActivity activity, String url) {
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab(url);
        AppRunner.playPage(AppRunner.currentWebView(activity), url);
    }

    /**
     * The event carries the gesture's down time and the current uptime as its event time, with a
     * meta state of 0; it is recycled back to the pool after dispatch.
     */
    private static void send(View ball, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ball.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The returned down time lets move and release address the same gesture.
     */
    private static long press(View ball, float x, float y) {
        long down = SystemClock.uptimeMillis();
        send(ball, down, MotionEvent.ACTION_DOWN, x, y);
        return down;
    }

    private static void move(View ball, long down, float x, float y) {
        // Advancing 20 ms before each move gives the moves distinct event times and lets any timed
        // work in between run.
        AppRunner.idle(20);
        send(ball, down, MotionEvent.ACTION_MOVE, x, y);
    }

    private static void release(View ball, long down, float x, float y) {
        send(ball, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void tap(View ball) {
        tap(ball, 1000);
    }

    /**
     * A short press and release, then ms of the main looper.
     */
    private static void tap(View ball, long ms) {
        // Always at (0,0): press, hold for 20 ms, release, far shorter than the 1000 ms hold that
        // brought up the picker.
        long down = press(ball, 0, 0);
        AppRunner.idle(20);
        release(ball, down, 0, 0);
        AppRunner.idle(ms);
    }

    private static void doubleTap(View ball) {
        // Only 80 ms pass between the two taps; the second tap then idles 1000 ms so any pending
        // single-tap timeout has run before the assertion.
        tap(ball, 80);
        tap(ball, 1000);
    }
}
