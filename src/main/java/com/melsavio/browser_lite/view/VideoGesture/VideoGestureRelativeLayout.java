/*
 * A layout that reads video player gestures from the touch stream while still passing every touch
 * to its children. dispatchTouchEvent feeds each event to a GestureDetector, whose callbacks
 * forward to the GestureListener. scrollMode is reset on every down and records whether the
 * current drag controls brightness or volume, so a drag that crosses the middle keeps its kind.
 */
package com.melsavio.browser_lite.view.VideoGesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Hosts a full screen video and turns touches on it into gestures: down, single tap, double tap,
 * and a vertical drag that changes the brightness on the left half and the volume on the right
 * half. A drag keeps the kind it started with until the finger is lifted.
 */
public class VideoGestureRelativeLayout extends RelativeLayout {

    public interface GestureListener {
        void onDown(MotionEvent e);

        void onSingleTapGesture(MotionEvent e);

        void onVolumeGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onBrightnessGesture(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onDoubleTapGesture(MotionEvent e);
    }

    /**
     * Values of scrollMode; NONE means the current drag has not been classified yet.
     */
    private static final int NONE = 0;
    private static final int VOLUME = 1;
    private static final int BRIGHTNESS = 2;

    private GestureListener listener;
    private final GestureDetector detector;
    private int scrollMode = NONE;

    public VideoGestureRelativeLayout(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each new touch starts unclassified, so its drag picks its kind afresh.
                scrollMode = NONE;
                if (listener != null) {
                    listener.onDown(e);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleTapGesture(e);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector may pass a null first event when it did not see the down.
                if (e1 == null) {
                    return false;
                }
                if (scrollMode == NONE) {
                    // Only a mostly vertical drag is taken.
                    if (Math.abs(distanceY) <= Math.abs(distanceX)) {
                        // A mostly horizontal step leaves the drag unclassified, and the next step
                        // is tested again.
                        return false;
                    }
                    // The side comes from where the drag began (e1), not from where the finger is
                    // now. For example, on a layout 1080 px wide, a drag that starts at x 400
                    // controls brightness even if it ends on the right.
                    scrollMode = e1.getX() < getWidth() / 2f ? BRIGHTNESS : VOLUME;
                }
                if (listener != null) {
                    if (scrollMode == VOLUME) {
                        // distanceY is the scroll since the previous call, positive when the
                        // finger moves up.
                        listener.onVolumeGesture(e1, e2, distanceX, distanceY);
                    } else {
                        listener.onBrightnessGesture(e1, e2, distanceX, distanceY);
                    }
                }
                return true;
            }
        });
    }

    public void setVideoGestureListener(GestureListener listener) {
        this.listener = listener;
    }

    /**
     * The video view inside still gets every touch; the gestures are read beside it, and the whole
     * touch stream is kept even when the video view takes none of it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each event before the children do, but its result does not change what
        // they receive.
        detector.onTouchEvent(event);
        super.dispatchTouchEvent(event);
        // Returning true keeps this layout the touch target, so the moves and the lift of a
        // gesture keep arriving even when no child consumed the down.
        return true;
    }
}
