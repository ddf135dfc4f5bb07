package com.melsavio.ui.common.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

/**
 * Stand-in (not the maker's code) for the list row of the maker's UI library: in one line, a left
 * image (hidden until set), a title over a summary (ids common_tv_title and common_tv_summary in
 * the middle view), a status text, and a right image or a right view of the caller's; thin dividers
 * on top and bottom on request, and a light or dark style. Only the members the app calls.
 */
public class CommonListRow1 extends LinearLayout {
    private static final int DIVIDER_COLOR = 0xFFDDDDDD;

    private ImageView imageLeft;
    private View leftView;
    private final LinearLayout middleView;
    private final TextView titleView;
    private final TextView summaryView;
    private final TextView statusView;
    private final ImageView imageRight;
    private View rightView;
    private boolean dividerTop;
    private boolean dividerBottom;
    private final Paint dividerPaint = new Paint();

    public CommonListRow1(Context context) {
        this(context, null);
    }

    public CommonListRow1(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.common_list_row_height_1));
        int side = getResources().getDimensionPixelSize(R.dimen.common_list_row_padding_lr);
        setPadding(side, 0, side, 0);
        setWillNotDraw(false);
        dividerPaint.setColor(DIVIDER_COLOR);

        imageLeft = new ImageView(context);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        leftParams.leftMargin = side;
        leftParams.rightMargin = side;
        imageLeft.setVisibility(GONE);
        leftView = imageLeft;
        addView(imageLeft, leftParams);

        middleView = new LinearLayout(context);
        middleView.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setId(R.id.common_tv_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView = new TextView(context);
        summaryView.setId(R.id.common_tv_summary);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        summaryView.setVisibility(GONE);
        middleView.addView(titleView);
        middleView.addView(summaryView);
        addView(middleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        statusView.setVisibility(GONE);
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        imageRight = new ImageView(context);
        imageRight.setScaleType(ImageView.ScaleType.CENTER);
        addView(imageRight, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        setDarkStyle(false);
    }

    public ImageView getImageLeft() {
        return imageLeft;
    }

    public ImageView getImageRight() {
        return imageRight;
    }

    /**
     * The left view: the left image, or the view that replaceImageLeft put in its place.
     */
    public View getFaviconView() {
        return leftView;
    }

    public View getMiddleView() {
        return middleView;
    }

    public TextView getTitleView() {
        return titleView;
    }

    public TextView getSummaryView() {
        return summaryView;
    }

    public void replaceImageLeft(View view, LayoutParams params) {
        int index = indexOfChild(leftView);
        removeView(leftView);
        addView(view, index, params);
        leftView = view;
        if (view instanceof ImageView) {
            imageLeft = (ImageView) view;
        }
    }

    public void setImageLeft(Drawable drawable) {
        imageLeft.setImageDrawable(drawable);
        imageLeft.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setImageLeft(int resId) {
        imageLeft.setImageResource(resId);
        imageLeft.setVisibility(VISIBLE);
    }

    /**
     * A null drawable hides the right image.
     */
    public void setImageRight(Drawable drawable) {
        imageRight.setImageDrawable(drawable);
        imageRight.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setImageRight(int resId) {
        imageRight.setImageResource(resId);
        imageRight.setVisibility(VISIBLE);
    }

    /**
     * Puts view at the right end in place of the right image (and of an earlier right view).
     */
    public void setRightView(View view) {
        if (rightView != null) {
            removeView(rightView);
        }
        imageRight.setVisibility(GONE);
        rightView = view;
        addView(view);
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleText(int resId) {
        setTitleText(getResources().getText(resId));
    }

    /**
     * An empty summary hides the summary line.
     */
    public void setSummaryText(CharSequence text) {
        summaryView.setText(text);
        summaryView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setSummaryText(int resId) {
        setSummaryText(getResources().getText(resId));
    }

    public void setStatusText(int resId) {
        statusView.setText(resId);
        statusView.setVisibility(VISIBLE);
    }

    public void setDividerTopVisible(boolean visible) {
        dividerTop = visible;
        invalidate();
    }

    public void setDividerBottomVisible(boolean visible) {
        dividerBottom = visible;
        invalidate();
    }

    public void setDarkStyle(boolean dark) {
        applyStyle(dark, 0xFF2B2B2B);
    }

    /**
     * The dark style of the history and download lists, on their darker background.
     */
    public void setHistoryDarkStyle(boolean dark) {
        applyStyle(dark, 0xFF1F1F1F);
    }

    private void applyStyle(boolean dark, int darkBackground) {
        setBackgroundColor(dark ? darkBackground : Color.TRANSPARENT);
        titleView.setTextColor(dark ? 0xFFBBBBBB : 0xFF333333);
        summaryView.setTextColor(0xFF888888);
        statusView.setTextColor(dark ? 0xFF888888 : 0xFF666666);
        dividerPaint.setColor(dark ? 0xFF3A3A3A : DIVIDER_COLOR);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (dividerTop) {
            canvas.drawRect(0, 0, getWidth(), 1, dividerPaint);
        }
        if (dividerBottom) {
            canvas.drawRect(0, getHeight() - 1, getWidth(), getHeight(), dividerPaint);
        }
    }
}
