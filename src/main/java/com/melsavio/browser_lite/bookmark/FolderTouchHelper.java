/*
 * Feeds each touch event to a GestureDetector whose callbacks forward taps and double taps to the
 * listener. A long press starts a drag if the listener accepts it. While a drag is on,
 * dispatchTouch also sends moves to onDrag and ends the drag on up or cancel. The caller must pass
 * every event of the row through dispatchTouch, or the drag state falls out of step.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches of a folder row into a tap, or a drag that starts with a long press.
 */
public class FolderTouchHelper {

    public interface FolderGestureListener {
        void onDrag(MotionEvent event);

        boolean onDragStart(MotionEvent event);

        boolean onTap(MotionEvent event);

        boolean onDragEnd(MotionEvent event);

        boolean onDoubleTap(MotionEvent event);
    }

    private final FolderGestureListener listener;
    private final GestureDetector detector;
    private boolean dragging;

    public FolderTouchHelper(Context context, final FolderGestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector follow the rest of the gesture and
                // report long presses and taps.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return listener.onTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return listener.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The listener's return value decides whether the moves after the long press count
                // as a drag.
                dragging = listener.onDragStart(e);
            }
        });
    }

    public boolean dispatchTouch(MotionEvent event) {
        // The detector always sees the event first, so a long press can switch dragging on before
        // the same stream's moves are checked.
        boolean handled = detector.onTouchEvent(event);
        if (dragging) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE) {
                listener.onDrag(event);
                // Moves during a drag are always reported as handled, whatever the detector
                // returned.
                handled = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Cleared before onDragEnd, so an up or cancel ends the drag even if the listener
                // returns false; that return value becomes the result.
                dragging = false;
                handled = listener.onDragEnd(event);
            }
        }
        return handled;
    }
}
