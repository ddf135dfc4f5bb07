package com.melsavio.browser_lite.view.toolbar;

import android.view.View;

/**
 * item被点击的时候的监听器
 */

public interface ItemClickListener {
    /**
     * @param position 在当页的位置
     * @param realPosition 真实位置，在全部数据中的位置
     * @param title item的title
     */
    void onItemClick(int position, int realPosition, String title, View v);
}
