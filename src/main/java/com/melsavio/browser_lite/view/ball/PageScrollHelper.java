/*
 * Scrolls an AbsListView by one page, its current height, for style 0. Styles 1 to 3 issue a
 * zero-distance scroll, and any other style only logs an error.
 */
package com.melsavio.browser_lite.view.ball;

import android.content.Context;
import android.util.Log;
import android.widget.AbsListView;

public class PageScrollHelper {
    private final AbsListView listView;


    /**
     * Only the list is kept; the Context is not stored.
     */
    public PageScrollHelper(Context context, AbsListView listView) {
        this.listView = listView;
    }

    /**
     * @param style
     * 0: 向下滚动一页
     * 1-3：不滚动
     */
    public void smoothScrollPage(int style, boolean animated) {
        switch(style) {
            case 0:
                // Example: a list 1600 px tall scrolls down by 1600 px.
                int height = listView.getHeight();
                smoothScrollBy(height, animated);
                break;
            case 1:
                smoothScrollBy(0, animated);
                break;
            case 2:
                smoothScrollBy(0, animated);
                break;
            case 3:
                smoothScrollBy(0, animated);
                break;
            default:
                Log.e(null, "PageScrollHelper Not Support style: " + style);
        }
    }

    /**
     * When animated, the scroll runs over 240 ms. Otherwise the duration is 0, so the list jumps
     * straight to the target.
     */
    private void smoothScrollBy(int offset, boolean animated) {
        if(!animated) {
            listView.smoothScrollBy(offset, 0);
        } else {
            listView.smoothScrollBy(offset, 240);
        }
    }



}
