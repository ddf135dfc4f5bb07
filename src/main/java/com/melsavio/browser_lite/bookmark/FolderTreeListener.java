/*
 * Callbacks a folder tree row uses to pass selection, keyboard hiding, taps, long presses and
 * double taps to its picker, and to ask whether it may expand.
 */
package com.melsavio.browser_lite.bookmark;

import android.view.MotionEvent;

/**
 * What a FolderTreeItem row reports to the folder picker that built it.
 */
public interface FolderTreeListener {
    void selectFolder(FolderTreeItem folder);

    void hideKeyboards();

    void onSingleTap(MotionEvent e, FolderTreeItem treeItem);

    boolean onLongPress(MotionEvent e, FolderTreeItem treeItem);

    boolean onDoubleTap(MotionEvent e, FolderTreeItem treeItem);

    boolean canExpand(FolderTreeItem treeItem);
}
