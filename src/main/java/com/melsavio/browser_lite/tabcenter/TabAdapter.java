/*
 * Shows the tab manager's tabs as RecyclerView rows, each with a favicon, a title and a close
 * button. Each bind reads the manager's current tab index to pick which row is highlighted, and
 * passes that index on to the TabRecycleView. A row tap records the selection on the list and then
 * tells the OnTabActionListener. Tapping close slides the row off to the right, and only when that
 * animation ends is the listener told which position to close. When a row is detached, its
 * animation is cleared so a recycled row does not stay shifted.
 */
package com.melsavio.browser_lite.tabcenter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.tablist.TabRecycleView;
import com.melsavio.browser_lite.view.FaviconImageView;
import com.melsavio.browser_lite.webview.TabController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List form of the tab center. It keeps its own copy of the manager's tabs, refreshed by reloadTabs.
 */
public class TabAdapter extends RecyclerView.Adapter implements TabCenterListener {

    private Context context;
    private TabRecycleView tabList;
    private LayoutInflater inflater;
    private List<TabController> tabs;
    private TabManager tabManager;
    /**
     * Maps a URL to the last non-empty title seen for it during binding. A later title for the
     * same URL overwrites the earlier one, and a lookup for a URL that was never stored gives
     * null.
     */
    private HashMap<String, String> titleCache = new HashMap<>();
    /**
     * May be null, so both click paths check it before calling it.
     */
    private OnTabActionListener tabListener;

    public TabAdapter(Context context, TabManager tabManager, TabRecycleView recycleView) {
        this.tabManager = tabManager;
        // Must run after tabManager is set, since reloadTabs reads it. tabList is still null here, so
        // this first call only fills the list and never scrolls.
        reloadTabs();
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.tabList = recycleView;
    }

    public void setTabListener(OnTabActionListener listener) {
        tabListener = listener;
    }

    @Override
    public void onShow() {
    }

    @Override
    public void reloadTabs() {
        // The first call creates the list and sends no change notice. Each later call clears and
        // refills that same list, then calls notifyDataSetChanged.
        boolean init = false;
        if (tabs == null) {
            init = true;
            tabs = new ArrayList<>();
        } else {
            tabs.clear();
        }

        // This is a copy of the manager's tabs. Later manager changes show only after the next
        // reloadTabs.
        tabs.addAll(tabManager.getTabs());
        if (!init) {
            notifyDataSetChanged();
        }

        // Scrolls only when the recycle view is set, its selected position differs from the
        // manager's index, and the index is in range. For example, an index of -1, or an index of
        // 5 with 3 items, causes no scroll.
        if (tabList != null) {
            int index = tabManager.getCurrentTabIndex();

            if (tabList.getTabSelectedItemPosition() != index) {
                if (getItemCount() > 0 && index >= 0 && index < getItemCount()) {
                    tabList.smoothScrollToPosition(index);
                }
            }
        }
    }

    interface OnTabActionListener {
        /**
         * This method will be invoked when user clicks on a specified tab.
         *
         * @param position index of a selected tab.
         */
        void onTabSelected(int position);

        /**
         * This method will be invoked when user click the closing button on a specified tab.
         *
         * @param position index of a closed tab.
         */
        void onTabClosed(int position);
    }

    /**
     * Each time a holder is created, the list scrolls to the manager's current tab, unless there
     * is none (-1). tabList must already be set when this runs.
     */
    public TabViewHolder createTabViewHolder(ViewGroup parent, int viewType) {
        View tabItem = inflater.inflate(R.layout.item_recycleview, parent, false);
        TabViewHolder holder = new TabViewHolder(tabItem);
        // 设置当前页
        int index = tabManager.getCurrentTabIndex();

        if (index != -1) {
            tabList.smoothScrollToPosition(index);
        }
        return holder;
    }

    public void bindTabViewHolder(final TabViewHolder holder, final int position) {
        final TabController tab = tabs.get(position);
        if (tab == null) {
            return;
        }

        final String url = tab.getCurrentUrl();

        // 设置Favi
        if (TextUtils.equals(url, "about:blank")) {
            holder.favicon.setImageResource(R.mipmap.app_icon);
        } else {
            holder.favicon.loadFaviconWithPlaceholder(url, R.drawable.toolbar_security_black);
        }

        // 设置标题
        String title = tab.getTitle();
        // Picks a title. If both title and URL are "about:blank", it uses the new-tab string. If
        // only the title is "about:blank", it uses the tab's default title. An empty title falls
        // back to the cache, which may give null. Any other title is used as is and stored in the
        // cache under the URL.
        if ("about:blank".equals(title) && "about:blank".equals(url)) {
            title = context.getResources().getString(R.string.newtab_title);
        } else if ("about:blank".equals(title) && !"about:blank".equals(url)) {
            title = tab.getDefaultTitle();
        } else if (TextUtils.isEmpty(title)) {
            title = titleCache.get(url);
        } else {
            titleCache.put(url, title);
        }

        // 获取当前页
        int currentIndex = tabManager.getCurrentTabIndex();

        // The manager's index wins and is copied to the list. When the manager reports -1, the
        // list's own selected position decides which row is highlighted.
        if (currentIndex != -1) {
            tabList.setCurrentTabIndex(currentIndex);
        } else {
            currentIndex = tabList.getTabSelectedItemPosition();
        }

        // The selected row gets the card background, the enabled text colour and the normal close
        // icon. Every other row gets these cleared or set to their plain forms, since a recycled
        // holder may still carry highlight styling.
        if (currentIndex == position) {
            holder.container.setBackgroundResource(R.drawable.bg_card_select);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.tab_enable_click_textcolor));
            holder.deleteButton.setImageResource(R.drawable.tab_list_item_close_normal);
        } else {
            holder.container.setBackground(null);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.text_color_normal_light));
            holder.deleteButton.setImageResource(R.drawable.tab_list_item_close_hover);
        }

        holder.titleView.setText(title);

        // 点击选中
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time, and sets the list's selection before
                // notifying the listener.
                tabList.setCurrentTabIndex(position);
                if (tabListener != null) {
                    tabListener.onTabSelected(position);
                }
            }
        });
        // 动画删除
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the row right by its own width over 300 ms. setFillAfter keeps the row in
                // that end position after the animation.
                TranslateAnimation animation = new TranslateAnimation(0, holder.root.getWidth(), 0, 0);
                animation.setDuration(300);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (tabListener != null) {
                            // Reads the holder's layout position when the animation ends, rather
                            // than the position captured at bind time. The change notice is sent
                            // only when a listener handled the close.
                            tabListener.onTabClosed(holder.getLayoutPosition());
                            notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                holder.root.startAnimation(animation);
            }
        });
    }

    public void unbindTabViewHolder(TabViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Removes any leftover slide-out transform so the holder can be reused without an offset.
        holder.root.clearAnimation();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createTabViewHolder(parent, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        unbindTabViewHolder((TabViewHolder)holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindTabViewHolder((TabViewHolder)holder, position);
    }

    @Override
    public int getItemCount() {
        // tabs is never null here, because the constructor's reloadTabs creates it.
        return tabs.size();
    }

    /**
     * Looks up each row's child views once, so binding does not search the view tree again.
     */
    static class TabViewHolder extends RecyclerView.ViewHolder {

        FaviconImageView favicon;
        TextView titleView;
        ImageView deleteButton;
        View container;
        View root;

        public TabViewHolder(View itemView) {
            super(itemView);
            favicon = itemView.findViewById(R.id.img_favi);
            deleteButton = itemView.findViewById(R.id.img_delete);
            titleView = itemView.findViewById(R.id.txt_title);
            container = itemView.findViewById(R.id.rl_container);
            root = itemView;
        }
    }
}
