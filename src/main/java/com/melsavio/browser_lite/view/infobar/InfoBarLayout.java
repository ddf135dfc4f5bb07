/*
 * Root view type for the info_bar layout, plus the callback through which bars report closes and
 * button presses to their owner.
 */
package com.melsavio.browser_lite.view.infobar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The view of an info bar (layout info_bar): icon, message, close button and two buttons.
 */
public class InfoBarLayout extends LinearLayout {

    public interface InfoBarListener {
        void onInfoBarClosed(InfoBar infoBar);

        /**
         * isPrimary is true for the primary button and false for the secondary one; a bar with a
         * hidden button never reports that button.
         */
        void onButtonClicked(TwoButtonInfoBar infoBar, boolean isPrimary);
    }

    public InfoBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
