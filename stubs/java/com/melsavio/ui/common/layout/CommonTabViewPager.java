package com.melsavio.ui.common.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

import java.util.List;

/**
 * Stand-in (not the maker's code) for the tabbed pager of the maker's UI library: a strip of tab
 * titles over a ViewPager with id common_viewpager (the layout's own one, else one it adds). A
 * title tap turns to its page; setSelectedPage marks a title. Only the members the app calls.
 */
public class CommonTabViewPager extends LinearLayout implements View.OnClickListener {
    private static final int SELECTED_COLOR = 0xFF2589DE;
    private static final int NORMAL_COLOR = 0xFF666666;

    private final LinearLayout titleStrip;
    private ViewPager viewPager;
    private int selectedPage;

    public CommonTabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleStrip = new LinearLayout(context);
        titleStrip.setOrientation(HORIZONTAL);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        addView(titleStrip, 0, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (findViewById(R.id.common_viewpager) == null) {
            ViewPager pager = new ViewPager(getContext());
            pager.setId(R.id.common_viewpager);
            addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public void setTitles(List<String> titles) {
        titleStrip.removeAllViews();
        for (int i = 0; i < titles.size(); i++) {
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTag(i);
            title.setOnClickListener(this);
            titleStrip.addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelectedPage(selectedPage);
    }

    public void setOnPageChangedListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public void setSelectedPage(int page) {
        selectedPage = page;
        for (int i = 0; i < titleStrip.getChildCount(); i++) {
            ((TextView) titleStrip.getChildAt(i)).setTextColor(i == page ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    @Override
    public void onClick(View v) {
        int page = (Integer) v.getTag();
        if (viewPager != null) {
            viewPager.setCurrentItem(page);
        }
        setSelectedPage(page);
    }
}
