package com.melsavio.browser_lite.view.toolbar;

/**
 * Long-press counterpart of ItemClickListener, called without the pressed view.
 */
public interface ItemLongClickListener {
    /**
     * @param position 在当页的位置
     * @param realPosition 真实位置，在全部数据中的位置
     * @param title item的title
     */
    void onItemLongClick(int position, int realPosition, String title);
}
