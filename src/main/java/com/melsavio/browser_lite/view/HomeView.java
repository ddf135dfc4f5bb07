/*
 * Hosts a new-tab page controller as a full-size child and passes scrolling, edit mode, back
 * presses, release and refresh requests on to it. The controller is built, added and initialised
 * in the constructor, so each method reaches it as soon as the view exists.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.view.ntp.NewTabPageController;

/**
 * Home view
 */

public class HomeView extends RelativeLayout {
    private NewTabPageController ntpView = null;

    public HomeView(Context context) {
        super(context);
        initView();
    }

    private void initView() {

        ntpView = new NewTabPageController(getContext(), false, true);
        // The page's view is added to fill this layout before initialize() runs on the controller.
        addView(ntpView.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ntpView.initialize();

    }

    public void scrollPage(boolean stay) {
        if (null != ntpView) {
            if (stay) {
                // Style 2 scrolls the grid by nothing, style 0 by one page down.
                ntpView.scrollPage(2, true);
            } else {
                ntpView.scrollPage(0, true);
            }
        }
    }

    public void setEditMode(boolean editMode) {
        if (null != ntpView) {
            ntpView.setEditMode(editMode);
        }
    }

    public boolean handleBackPressed() {
        if (null != ntpView) {
            // Returns whatever the page reports about handling the back press, or false when there
            // is no page.
            return ntpView.handleBackPressed();
        }
        return false;
    }

    /**
     * Releases the page's listeners; the view is not used after this.
     */
    public void release() {
        if (null != ntpView) {
            ntpView.release();
        }
    }

    public void scheduleRefresh() {
        // Asks the page to refresh after a 500 ms delay.
        ntpView.scheduleRefreshDelayed(500L);
    }

}
