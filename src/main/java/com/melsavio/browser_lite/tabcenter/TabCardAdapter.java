/*
 * Holds its own copy of TabManager's tabs and turns each into a TabContent card for a
 * MelsaVioGallery. A card gets its title from the tab or from a per-URL cache, and its snapshot is
 * bound through SnapshotCache. The gallery and the thumbnail size must be set before the gallery
 * asks for views, because getView reads both and reads the size only when a card is first made.
 * reloadTabs refreshes the copy and brings the gallery's selection in line with the current tab,
 * while onShow binds snapshots in order of nearness to the current tab.
 */
package com.melsavio.browser_lite.tabcenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.tabgallery.MelsaVioGallery;
import com.melsavio.browser_lite.tabgallery.TabContent;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.webview.TabController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tab预览界面的适配器
 */
public class TabCardAdapter extends BaseAdapter implements TabCenterListener{


    public TabCardAdapter(Context context, TabManager tabManager, boolean compactMode) {
        this.tabManager = tabManager;
        this.snapshotCache = SnapshotCache.getInstance(context);
        // Builds the initial tab list. On this first call notifyDataSetChanged is skipped, and
        // gallery is still null, so no selection change happens.
        reloadTabs();

        // Read only in getView, so setting it after reloadTabs is fine.
        this.compactMode = compactMode;

    }

    // 从当前tab开始向两侧依次绑定快照
    @Override
    public void onShow(){
        final List<TabController> tabs = this.tabs;
        if(tabs.size() > 0) {
            // Clamped so that a negative current index, meaning no current tab, starts from the
            // first tab.
            int currentIndex = Math.max(tabManager.getCurrentTabIndex(), 0);
            snapshotCache.bindSnapshot(tabs.get(currentIndex), null);
            int tabCount = tabs.size();
            // Example: 5 tabs with the current tab at 1 gives maxRadius 3 and bind order 1, 0, 2,
            // 3, 4. Out-of-range sides are skipped.
            int maxRadius = Math.max(currentIndex, tabCount - 1 - currentIndex);
            for(int delta = 1; delta <= maxRadius; ++ delta){
                int leftIndex = currentIndex - delta;
                if(leftIndex >= 0) {
                    snapshotCache.bindSnapshot(tabs.get(leftIndex), null);
                }
                int rightIndex = currentIndex + delta;
                if(rightIndex < tabCount) {
                    snapshotCache.bindSnapshot(tabs.get(rightIndex), null);
                }
            }
        }
    }

    public void setGallery(MelsaVioGallery gallery){
        this.gallery = gallery;
    }

    @Override
    public void reloadTabs(){
        //更新tab列表
        boolean createTabList = tabs == null;
        // Later calls refill the same list object, so the adapter keeps a single reference to it.
        if(createTabList)
            tabs = new ArrayList<TabController>();
        else
            tabs.clear();
        tabs.addAll(tabManager.getTabs());
        if(!createTabList)
            notifyDataSetChanged();

        int currentIndex = tabManager.getCurrentTabIndex();
        // The selection moves only when it differs from the current tab index; a -1 from
        // TabManager is passed on as it is.
        if(gallery != null && gallery.getTabSelectedItemPosition() != currentIndex)
            gallery.setTabSelection(currentIndex);
    }

    public void updateThumbnailSize(int originWidth, int originHeight) {
        // gallery must be set before this is called. Example: 1920 px height at density 3 gives
        // 1920 - 258 = 1662, so height is about 904 and 1080 width becomes about 588.
        int contentHeight = gallery.getContext().getResources().getDisplayMetrics().heightPixels - AppUtils.dpToPx(gallery.getContext(), 86.0f);
        // originHeight is not read. Both sizes use the same 0.5444444 factor, the width on the
        // given width and the height on the display height.
        thumbWidth = (int)(originWidth * 0.5444444f);
        thumbHeight = (int)(contentHeight * 0.5444444f);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Object getItem(int position) {
        return tabs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a tab's id shifts when a tab before it is removed.
        return position;
    }


    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TabContent tabContent;
        if(convertView != null) {
            tabContent = (TabContent)convertView;
        }else{
            tabContent = new TabContent(parent.getContext());
            // Size is applied only when a view is created. Recycled views keep the size they were
            // created with.
            tabContent.init(thumbWidth, thumbHeight, compactMode);
        }

        TabController tab = tabs.get(position);
        String url = tab.getCurrentUrl();
        String strTitle = tab.getTitle();
        // Example: a tab titled "about:blank" shows the newtab_title string. One with no title
        // shows the last title cached for its URL, or null when none was cached. Any other title
        // is shown and also cached.
        if ("about:blank".equals(strTitle)) {
            strTitle = parent.getContext().getString(R.string.newtab_title);
        } else if (TextUtils.isEmpty(strTitle)) {
            strTitle = titleCache.get(url);
        } else {
            titleCache.put(url, strTitle);
        }
        tabContent.setTitle(strTitle);

        // Passing the card lets the cache put the tab's snapshot on it.
        snapshotCache.bindSnapshot(tab, tabContent);

        // The gallery handles close requests from the card; it is null until setGallery is called.
        tabContent.setTabCloseHandler(gallery);

        tabContent.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.MATCH_PARENT));
        return tabContent;
    }

    private TabManager tabManager;
    private MelsaVioGallery gallery;
    private SnapshotCache snapshotCache;
    private List<TabController> tabs;
    /**
     * Keyed by URL. Entries are added or overwritten only in getView and are never removed.
     */
    private HashMap<String, String> titleCache = new HashMap<String, String>();
    private int thumbWidth;
    private int thumbHeight;
    private boolean compactMode = false;

}
