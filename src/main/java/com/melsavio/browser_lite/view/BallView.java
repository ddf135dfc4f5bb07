package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.view.ball.BallController;
import com.melsavio.browser_lite.view.ball.WorldSelectorPopup;

/**
 * Floating ball whose BallController gestures are mapped onto browser UI actions.
 */
public class BallView extends ImageView {
    private BallController ballController;

    public BallView(Context context, AttributeSet atts) {
        super(context, atts);
    }

    public void initBall() {
        setImageResource(WorldSelectorPopup.getSavedStyleDrawable(getContext()));
        ballController = new BallController(getContext(), this);
        ballController.setActionListener(new BallController.BallActionListener() {
            @Override
            public void onPageDown() {
                String currentUrl = BrowserConsole.getInstance(getContext()).getCurrentTabUrl();
                // On a blank page these actions scroll the home grid instead of sending a console
                // action: page down by one page, scroll top by nothing.
                if(TextUtils.equals(currentUrl, "about:blank")) {
                    BrowserUiController.getInstance((Activity) getContext()).scrollHomePage(false);
                } else {
                    BrowserConsole.getInstance(getContext()).executeCommand(65798150, new Object[0]);
                }
            }

            @Override
            public void onScrollTop() {
                String currentUrl = BrowserConsole.getInstance(getContext()).getCurrentTabUrl();
                if(TextUtils.equals(currentUrl, "about:blank")) {
                    BrowserUiController.getInstance((Activity) getContext()).scrollHomePage(true);
                } else {
                    BrowserConsole.getInstance(getContext()).executeCommand(65798149, new Object[0]);
                }
            }

            @Override
            public void onHorizontalDragStart() {
                // The find bar is hidden before the menu and tab center open over it.
                if (BrowserUiController.getInstance((Activity) getContext()).getFindBar().getVisibility() == View.VISIBLE) {
                    BrowserUiController.getInstance((Activity) getContext()).getFindBar().close();
                }

                BrowserUiController.getInstance((Activity) getContext()).showBrowserMenu();
                BrowserUiController.getInstance((Activity) getContext()).setTabCenterActive(true);
            }

            @Override
            public void onHorizontalDrag(boolean isBack, int delta) {
                BrowserUiController.getInstance((Activity) getContext()).handleHorizontalDrag(isBack, delta);
            }

            @Override
            public void onHorizontalDragEnd() {
                // Hiding is deferred through IdleWaiter rather than done inside the drag callback.
                post(new IdleWaiter());
            }

            @Override
            public void onDragUpStart(MotionEvent event) {
                if (BrowserUiController.getInstance((Activity) getContext()).getFindBar().getVisibility() == View.VISIBLE) {
                    BrowserUiController.getInstance((Activity) getContext()).getFindBar().close();
                }
                // The touch overlay is shown with the starting event, and later moves and the end
                // are fed to handleTouch.
                BrowserUiController.getInstance((Activity) getContext()).showTouchOverlay(event);
                BrowserUiController.getInstance((Activity) getContext()).setTabCenterActive(true);
            }

            @Override
            public void onDragUpMove(MotionEvent event) {
                BrowserUiController.getInstance((Activity) getContext()).handleTouch(event);
            }

            @Override
            public void onDragUpEnd(MotionEvent event) {
                BrowserUiController.getInstance((Activity) getContext()).handleTouch(event);
            }
        });
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    public boolean isHidden() {
        return false;
    }

    /**
     * Reposts itself every 30 ms while the console is showing, with no retry limit. It calls
     * hideConsole only once the console reports not showing.
     */
    private class IdleWaiter implements Runnable {
        @Override
        public void run() {
            if (BrowserUiController.getInstance((Activity) getContext()).isConsoleShowing()) {
                postDelayed(this, 30);
            }
            else {
                BrowserUiController.getInstance((Activity) getContext()).hideConsole();
            }
        }
    }
}
