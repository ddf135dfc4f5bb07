/*
 * Pages a list of views that are already built inside a ViewPager, adding and removing those same
 * view objects as pages come and go. Refreshing it first rebinds the adapter of each GridView
 * page. When the clipboard red point is pending, it then turns to the page that holds the custom
 * menu item, which it finds by resolving each item's title key.
 */
package com.melsavio.browser_lite.view.toolbar;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.ClipboardUtils;

import java.util.List;

public class GridPagerAdapter<T extends View> extends PagerAdapter {
    private List<T> pages;
    private List<MenuItem2> menuItems;
    private ViewPager viewPager;
    private int pageSize;

    public GridPagerAdapter(List<T> list, ViewPager pager, List<MenuItem2> menuItems, int pageSize) {
        this.pages = list;
        this.viewPager = pager;
        this.menuItems = menuItems;
        this.pageSize = pageSize;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(pages.get(position));
        // Each page is the list's own view, so the object returned here is that view, and
        // isViewFromObject compares it by identity.
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {

        // Each GridView page rebinds first, so the cells follow the current order of the shared
        // menu list.
        for (int i = 0; i < getCount(); i++) {
            View view = pages.get(i);
            if (view instanceof GridView) {
                GridView gridView = (GridView) view;
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            }
        }

        super.notifyDataSetChanged();

        if (viewPager == null) return;
        // Only page 0 or page 1 is ever chosen. With the default menu of 14 items and pageSize 10,
        // the custom item is at index 13, which is not below 10, so page 1 is shown.
        if (ClipboardUtils.isRedPointPending(viewPager.getContext())) {
            int position = findCustomItemIndex();
            if (position != -1) {
                if (position < pageSize) { // at first page
                    viewPager.setCurrentItem(0);
                } else { // at second page
                    viewPager.setCurrentItem(1);
                }
            }
        }
    }

    public int findCustomItemIndex() {
        if (menuItems != null) {
            for (int index = 0; index < menuItems.size(); index++) {
                MenuItem2 item = menuItems.get(index);
                String titleKey = item.getTitleKey();
                // This needs a non-null viewPager, whose context resolves each title key, and
                // notifyDataSetChanged checks that before calling here. getIdentifier gives 0 for
                // a key with no string resource, which never matches the custom id.
                int titleId = viewPager.getContext().getResources().getIdentifier(titleKey, "string", viewPager.getContext().getPackageName());
                if (titleId == R.string.appmenu_custom) {
                    return index;
                }
            }
        }
        return -1;
    }
}
