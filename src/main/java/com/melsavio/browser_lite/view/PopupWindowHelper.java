/*
 * Wraps one PopupWindow that init creates and configures; the show methods set a given content
 * view and open it as a drop-down from an anchor. init must run before either show; isShowing and
 * dismiss handle a missing window.
 */
package com.melsavio.browser_lite.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindowHelper {
    private PopupWindow popupWindow;

    public boolean isShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * The content view is detached first because a view can have only one parent; this removes
     * every child of the old parent, not just this view. x and y offset the popup from the
     * anchor's bottom-left corner.
     */
    public void show(final View anchorView, final View contentView,
                     final int x, final int y) {
        assert popupWindow != null;
        ViewParent oldParent = contentView.getParent();
        if (oldParent != null) {
            ((ViewGroup) oldParent).removeAllViews();
        }
        popupWindow.setContentView(contentView);
        popupWindow.showAsDropDown(anchorView, x, y);
    }

    /**
     * Listeners are set after the popup opens and persist on the window; a null argument leaves
     * any earlier listener in place.
     */
    public void show(final View anchorView, final View contentView,
                     final int x, final int y, View.OnTouchListener touchListener,
                     PopupWindow.OnDismissListener dismissListener) {
        show(anchorView, contentView, x, y);
        if (touchListener != null) {
            popupWindow.setTouchInterceptor(touchListener);
        }
        if (dismissListener != null) {
            popupWindow.setOnDismissListener(dismissListener);
        }
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    /**
     * w and h are pixel sizes or ViewGroup.LayoutParams constants. The transparent background is
     * set along with outside-touchable.
     */
    public void init(int w, int h, boolean focusable) {
        popupWindow = new PopupWindow(w, h);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(focusable);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
}
