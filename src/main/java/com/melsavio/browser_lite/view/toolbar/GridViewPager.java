/*
 * Shows the browser menu as pages of grids in a ViewPager, with one dot per page beneath it.
 * buildPages loads the ordered item list from PrefStore, or a default list, and splits it into
 * pages of pageSize items, each with its own MenuGridAdapter. Clicks are mapped to full-list
 * indexes through curIndex, the page that the dot listener last selected. Every adapter shares the
 * single menuItems list, so refresh reloads that list in place and rebuilds pages and dots only
 * when the page count changes.
 */
package com.melsavio.browser_lite.view.toolbar;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.PrefStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 界面的gridviewpager
 */
public class GridViewPager extends RelativeLayout {
    private ViewPager viewPager;
    private Context context;
    private LayoutInflater inflater;
    private LinearLayout indicatorLayout;
    /**
     * Built by buildPages and null until then.
     */
    private List<GridView> gridViews;
    /**
     * 总共有多少页
     */
    private int pageCount;
    /**
     * 是否添加过指示器
     */
    private boolean addIndicators = false;
    /**
     * item被点击的监听器
     */
    private ItemClickListener itemClickListener;
    /**
     * items的数据
     */
    private List<MenuItem2> menuItems = new ArrayList<>();
    /**
     * 每页多少个
     */
    private int pageSize = 10;
    /**
     * viewPager的适配器
     */
    private GridPagerAdapter<GridView> pagerAdapter;
    /**
     * 当前是第几页
     */
    private int curIndex = 0;
    /**
     * Read at each long click; while it is null, long clicks return false and are not consumed.
     */
    private ItemLongClickListener itemLongClickListener;

    public GridViewPager(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void initViews() {
        inflater = LayoutInflater.from(context);
        // The layout is inflated into this view itself and must contain the viewpager and ll_dot
        // ids used below.
        View view = inflater.inflate(R.layout.view, this);
        viewPager = view.findViewById(R.id.viewpager);
        indicatorLayout = view.findViewById(R.id.ll_dot);
    }


    /**
     * 制造 各个页面，初始化数据
     */
    public GridViewPager buildPages() {
        loadMenuItems();
        // For example, 14 items with pageSize 10 give ceil(1.4) = 2 pages, and an empty list gives
        // 0 pages and no grids.
        pageCount = (int) Math.ceil(menuItems.size() * 1.0 / pageSize);
        gridViews = new ArrayList<>();

        for (int i = 0; i < pageCount; ++i) {
            GridView gridView = (GridView) inflater.inflate(R.layout.gridview, viewPager, false);
            // Each grid's adapter shows only its own slice of the shared list, chosen by page
            // index i.
            gridView.setAdapter(new MenuGridAdapter(context, menuItems, i, pageSize));
            gridViews.add(gridView);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemClickListener != null) {
                        // Clicks come from the page on screen, whose number is curIndex. For
                        // example, position 3 on page 1 with pageSize 10 gives index 13 in the
                        // full list.
                        int index = position + curIndex * pageSize;
                        itemClickListener.onItemClick(position, index, menuItems.get(index).getTitleKey(), view);
                    }
                }
            });

            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (itemLongClickListener != null) {
                        int index = position + curIndex * pageSize;
                        itemLongClickListener.onItemLongClick(position, index, menuItems.get(index).getTitleKey());
                        return true;
                    }
                    // Returning false leaves the gesture unhandled by this grid.
                    return false;
                }
            });
        }

        pagerAdapter = new GridPagerAdapter<GridView>(gridViews, viewPager, menuItems, pageSize);
        viewPager.setAdapter(pagerAdapter);
        // With a limit of 2, up to two pages on each side stay attached, so a menu of up to three
        // pages keeps every page alive while swiping.
        viewPager.setOffscreenPageLimit(2);
        //添加页面指示器
        if (!addIndicators) {
            initIndicators();//初始化指示器
        }

        return this;
    }
    private ArrayList<MenuItem2> loadMenuItems() {
        // A list stored under "menu_sort" wins. Only when none is found is the default built, and
        // building it also stores it.
        ArrayList<MenuItem2> arrayList = PrefStore.getInstance(context, context.getPackageName()).getObject("menu_sort", ArrayList.class);
        if (arrayList == null) {
            arrayList = createDefaultMenu();
        }
        // The list is filled in place rather than replaced, because the page adapters and
        // GridPagerAdapter hold this same list object.
        menuItems.clear();
        menuItems.addAll(arrayList);
        return arrayList;
    }

    public void refresh() {
        // This reloads into the shared list so existing pages rebind to the new order. When the
        // number of pages changes, the pages and their dots are built anew.
        loadMenuItems();
        if ((int) Math.ceil(menuItems.size() * 1.0 / pageSize) != pageCount) {
            // The old dots and their page listener are removed before rebuilding, so buildPages
            // adds exactly one dot per new page and a single listener. curIndex restarts at 0 to
            // match the new first page and its selected dot.
            indicatorLayout.removeAllViews();
            viewPager.clearOnPageChangeListeners();
            curIndex = 0;
            buildPages();
            return;
        }
        // With the same page count, the existing grids just rebind to the reloaded list.
        pagerAdapter.notifyDataSetChanged();
    }

    private ArrayList<MenuItem2> createDefaultMenu() {
        String[] titleKeys = {"appmenu_bookmark",
                "appmenu_bookmark_list", "appmenu_history", "appmenu_download", "appmenu_clear_history",
                "appmenu_not_picture",
                "appmenu_switch_ua", "appmenu_full_screen",
                "appmenu_share",
                "appmenu_scan",
                "appmenu_lookup", "appmenu_help_and_feedback", "appmenu_about", "appmenu_custom"
        };
        ArrayList<MenuItem2> resultlist = new ArrayList<>();
        String[] iconKeys = {
                "wrench_pager_menu_add_bookmark",
                "wrench_pager_menu_bookmark_list",
                "wrench_pager_menu_history",
                "wrench_pager_menu_download",
                "wrench_pager_menu_clear_history",

                "wrench_pager_menu_not_picture",
                "wrench_pager_menu_pc_mode",
                "wrench_pager_menu_full_screen_off",

                "wrench_pager_menu_share",
                "wrench_pager_menu_scan",
                "wrench_pager_menu_find",
                "wrench_pager_menu_feedback",
                "wrench_pager_menu_about",
                "wrench_pager_menu_custom"
        };

        // Both arrays hold 14 entries in matching order, which pairs each title key with its icon
        // key.
        for (int i = 0; i < 14; i++) {
            String titleKey =titleKeys[i];
            String iconKey = iconKeys[i];
            MenuItem2 menuItem2 = new MenuItem2(titleKey, iconKey);
            // Index 3 is appmenu_download, the only item given type 1, which MenuGridAdapter shows
            // with the download progress layout.
            if (i == 3) {
                menuItem2.setType(1);
            } else {
                menuItem2.setType(0);
            }
            resultlist.add(menuItem2);
        }

        // Storing the default means later loads read it back from "menu_sort" instead of building
        // it again.
        PrefStore.getInstance(context, context.getPackageName()).put("menu_sort", resultlist);

        return resultlist;
    }

    public List<MenuItem2> getMenuItems() {
        // Returns the live shared list, so changes a caller makes reach every page adapter on its
        // next rebind.
        return this.menuItems;
    }

    public GridPagerAdapter<GridView> getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * 初始化指示器
     */
    private void initIndicators() {

        int padding = AppUtils.dpToPx(context, 4);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, padding, padding, padding);
        int dotMargin = context.getResources().getDimensionPixelOffset(R.dimen.indicator_margin);
        int dotTopMargin = AppUtils.dpToPx(context, 14);
        // One ImageView is added per page, and all of them share one LayoutParams object with the
        // same margins.
        for (int i = 0; i < pageCount; ++i) {
            ImageView view = new ImageView(context);
            params.leftMargin = dotMargin;
            params.rightMargin = dotMargin;
            params.topMargin = dotTopMargin;
            indicatorLayout.addView(view, params);
        }

        for (int i = 0; i < pageCount; ++i) {
            // Dot 0 starts selected, matching the ViewPager's first page and curIndex 0.
            indicatorLayout.getChildAt(i).setBackgroundResource(i == 0 ? R.drawable.pager_indicator_dot_selected : R.drawable.pager_indicator_dot_normal);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dot at the old curIndex is cleared before curIndex moves, so only one dot
                // stays selected. The click index math then uses the updated curIndex.
                indicatorLayout.getChildAt(curIndex).setBackgroundResource(R.drawable.pager_indicator_dot_normal);
                indicatorLayout.getChildAt(position).setBackgroundResource(R.drawable.pager_indicator_dot_selected);
                curIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 设置item被点击的监听
     *
     * @param itemClickListener
     */
    public GridViewPager setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        return this;
    }


    public List<GridView> getGridViews() {
        return gridViews;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }

    public GridViewPager setPageSize(int pageSize) {
        // This is read only by buildPages and refresh, so it must be called before buildPages to
        // shape the pages.
        this.pageSize = pageSize;
        return this;
    }

    public int getCurIndex() {
        return curIndex;
    }
}
