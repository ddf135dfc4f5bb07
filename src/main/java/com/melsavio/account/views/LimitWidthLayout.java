/*
 * Caps the width a LinearLayout measures itself against at a dimension read once in the
 * constructor, leaving heights and narrower widths alone.
 */
package com.melsavio.account.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.R;

/**
 * A LinearLayout no wider than limit_width_layout_max_width, so a form keeps a readable width on a
 * wide screen.
 */
public class LimitWidthLayout extends LinearLayout {
    private final int maxWidth;

    public LimitWidthLayout(Context context) {
        this(context, null);
    }

    public LimitWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxWidth = getResources().getDimensionPixelSize(R.dimen.limit_width_layout_max_width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > maxWidth) {
            // The parent's mode is kept: an EXACTLY offer of 1200 px against an 800 px cap makes
            // the layout exactly 800 px, while an AT_MOST offer lets it end up narrower.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.getMode(widthMeasureSpec));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
