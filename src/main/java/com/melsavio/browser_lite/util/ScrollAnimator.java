/*
 * Wraps a Scroller to animate a horizontal value from startX to endX over duration milliseconds.
 * The caller runs startAnimation, then polls getCurrentOffset on each frame until it returns -1,
 * and may end early with stopAnimation.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.widget.Scroller;

public class ScrollAnimator {
    private int startX = 0;
    private int endX = 0;
    private int duration = 0;
    private Scroller scroller = null;

    public ScrollAnimator(Context ctx,int startX,int endX,int duration){
        this.scroller = new Scroller(ctx);
        this.startX = startX;
        this.endX = endX;
        this.duration = duration;
    }

    public void startAnimation(){
        // The distance is endX - startX, e.g. 100 to 300 scrolls 200; the y axis stays 0.
        scroller.startScroll(startX, 0, endX-startX, 0, duration);
    }

    public int getCurrentOffset(){
        // computeScrollOffset moves the position to the current time, so each poll advances the
        // animation. -1 is returned once it has finished, including after stopAnimation.
        if(!scroller.isFinished() && scroller.computeScrollOffset()){
            return scroller.getCurrX();
        }
        return -1;
    }

    public void stopAnimation(){
        scroller.abortAnimation();
    }
}
