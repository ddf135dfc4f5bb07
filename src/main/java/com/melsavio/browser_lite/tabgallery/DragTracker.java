/*
 * Sums the dx steps of one drag: reset starts a drag, addDistance records each move, and the
 * running total and the last step feed getTotalDistance and shouldSnap.
 */
package com.melsavio.browser_lite.tabgallery;

/**
 * Sums the horizontal scroll distance of one drag over the tab gallery. A positive total means the
 * drag moves toward later tabs.
 */
public class DragTracker {
    private float totalDistance;
    private float lastDistance;

    public void reset() {
        totalDistance = 0;
        lastDistance = 0;
    }

    public void addDistance(float dx) {
        totalDistance += dx;
        lastDistance = dx;
    }

    public float getTotalDistance() {
        return totalDistance;
    }

    /**
     * True when the finger turned back at the end of the drag: its last move goes against the
     * total, so a fling would run the other way than the drag.
     */
    public boolean shouldSnap() {
        // Steps 30, 15 and -5 give a total of 40 and a last step of -5, a product of -200, so it
        // snaps; a zero total or last step gives false.
        return totalDistance * lastDistance < 0;
    }
}
