/*
 * A layout that forwards URL display, editing, theming and fast-search requests to a
 * UrlBarController it creates in init. Until init runs, each call does nothing and those returning
 * a boolean return false. init needs the title view to be already inflated as a child.
 */
package com.melsavio.browser_lite.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.view.urlbar.UrlBarController;

public class UrlBar extends RelativeLayout {
    private UrlBarController urlBarController;
    private View titleView = null;

    public UrlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call only after the child views exist, because the title view is looked up and used
     * immediately. It swallows all touches so they don't reach views beneath it.
     */
    public void init() {
        titleView = findViewById(R.id.ntp_title_view);
        titleView.setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint({"ClickableViewAccessibility"})
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        urlBarController = new UrlBarController(getContext(),
                this);

    }

    /**
     * Example: url "about:blank" with title "Blank" blanks the title and forces progress to 0, but
     * the controller still updates because url is non-empty; with both title and url empty only
     * the progress is set.
     */
    public void updateUrl(String title, String url, boolean isLoading, int progress) {
        if (urlBarController == null) {
            return;
        }

        if (TextUtils.equals("about:blank", url)) {
            title = "";
            progress = 0;
        }

        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(url)) {
            urlBarController.updateUrl(title, url, isLoading);
        }

        urlBarController.setLoadProgress(progress);

    }

    public void updateSecurityIcon(String url) {
        if (urlBarController != null) {
            urlBarController.updateSecurityIcon(url);
        }
    }

    public void startEditing() {
        if (urlBarController != null) {
            urlBarController.startEditing();
        }
    }

    public void stopEditing() {
        if (urlBarController != null) {
            urlBarController.cancelEdit();
        }
    }

    public void hideSoftInput() {
        if (urlBarController != null) {
            urlBarController.hideSoftInput();
        }
    }

    public void setTitleVisible(boolean visible) {
        if (titleView != null) {
            titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean cancelActiveEdit() {
        if (urlBarController != null) {
            return urlBarController.cancelEdit();
        }
        return false;
    }

    public void clearInputFocus() {
        if (urlBarController != null) {
            urlBarController.clearInputFocus();
        }
    }

    public void hideInputKeepEditing() {
        if (urlBarController != null) {
            urlBarController.hideInputKeepEditing();
        }
    }

    public boolean isTitleVisible() {
        return titleView != null && titleView.getVisibility() == View.VISIBLE;
    }

    /**
     * True means the controller handled the back press.
     */
    public boolean consumeBackPress() {
        if (urlBarController != null) {
            return urlBarController.consumeBackPress();
        }
        return false;
    }

    public void dismissSearchView() {
        if (urlBarController != null) {
            urlBarController.dismissSearchView();
        }
    }

    /**
     * Posted to the view's queue, so the controller is checked when the runnable runs rather than
     * at call time.
     */
    public void showFastSearch(final String query) {
        post(new Runnable() {
            @Override
            public void run() {
                if (urlBarController == null) {
                    return;
                }
                urlBarController.showFastSearch(query);
            }
        });
    }

    public void setUrlBarBg(boolean isUrlPage) {
        if (urlBarController == null) {
            return;
        }
        urlBarController.applyTheme(isUrlPage);
    }

    public boolean isFastSearchShowing() {
        if (urlBarController != null) {
            return urlBarController.isFastSearchShowing();
        }
        return false;
    }
}
