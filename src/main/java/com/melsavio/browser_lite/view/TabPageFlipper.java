/*
 * A view flipper that records where each intercepted touch lands and can hand the choice of
 * intercepting to an outside touch listener instead of the default flipper behaviour.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

/**
 * Tab page flipper for switching between tab pages.
 */

public class TabPageFlipper extends ViewFlipper {
    private OnTouchListener touchInterceptor = null;

    public void setOnTouchInterceptor(OnTouchListener listener) {
        touchInterceptor = listener;
    }

    private Point touchPoint = new Point();

    public TabPageFlipper(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX(), y = (int) ev.getY();
        // The point is recorded before delegating, so it reflects every intercepted event
        // whichever path handles it.
        touchPoint.set(x, y);
        if (null != touchInterceptor) {
            // The listener's return value decides whether this flipper takes over the touch stream
            // from its children.
            return touchInterceptor.onTouch(this, ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public Point getTouchPoint() {
        // Returns the same Point instance each time, which the next intercepted event overwrites.
        return touchPoint;
    }
}
