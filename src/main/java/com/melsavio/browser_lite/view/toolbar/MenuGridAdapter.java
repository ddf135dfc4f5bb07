/*
 * Binds one page of the shared menu list into a GridView, mapping grid position p to index
 * pageIndex * pageSize + p in the full list. Items of type 0 get the plain cell, whose title, icon
 * and state come from the current tab, stored preferences and the clipboard red point. Items of
 * type 1 get the download cell and a repeating task that reads DownloadController. Recycled views
 * are told apart by which views their MenuViewHolder found, and a view with the wrong layout is
 * replaced.
 */
package com.melsavio.browser_lite.view.toolbar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ClipboardUtils;
import com.melsavio.browser_lite.view.DonutProgress;

import java.util.List;

/**
 * gridpager的适配器
 */
public class MenuGridAdapter extends BaseAdapter {

    private final Context context;
    private List<MenuItem2> items;
    private LayoutInflater inflater;
    private int pageIndex;
    private int pageSize;


    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    public MenuGridAdapter(Context context, List<MenuItem2> items, int pageIndex,
                           int pageSize) {
        // 获取LayoutInflater对象
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.context = context;
    }

    @Override
    public int getCount() {
        // items的总数大于当页的最大数，就返回页大小
        return items.size() > (pageIndex + 1) * pageSize ? pageSize : (items.size() - pageIndex * pageSize);
    }

    public MenuItem2 getMenuItem(int position) {
        return items.get(pageIndex * pageSize + position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions in the full list, so they stay unique across pages.
        return pageIndex * pageSize + position;
    }


    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // From here on, position indexes the full list rather than the page.
        position = pageIndex * pageSize + position;
        MenuItem2 item = items.get(position);
        int type = item.getType();
        // 组件初始化
        MenuViewHolder viewHolder = null;

        if (view == null) {
            if (type == 0) {
                view = this.inflater.inflate(R.layout.item_gridview, parent, false);
                viewHolder = new MenuViewHolder(view);
                view.setTag(viewHolder);
            } else if (type == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.item_wrench_page_download, parent, false);
                viewHolder = new MenuViewHolder(view);
                view.setTag(viewHolder);
            }
        } else {
            viewHolder = (MenuViewHolder) view.getTag();
            // A recycled view from the download layout found no title or icon, so it cannot show
            // this item, and a fresh plain cell is inflated.
            if (type == 0 && viewHolder.getIconView() == null && viewHolder.getTitleView() == null) {
                view = this.inflater.inflate(R.layout.item_gridview, parent, false);
                viewHolder = new MenuViewHolder(view);
                view.setTag(viewHolder);
            }
            // In the same way, a recycled view lacking the ring and count views cannot host the
            // download item.
            if (type == 1 && viewHolder.getDownloadCountView() == null && viewHolder.getProgressView() == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_wrench_page_download, parent, false);
                viewHolder = new MenuViewHolder(view);
                view.setTag(viewHolder);
            }
        }

        if (type == 0) {
            if (viewHolder.getTitleView() != null && viewHolder.getIconView() != null) {
                // getIdentifier gives 0 for a stored name without a string, which is left unset.
                int titleId = context.getResources().getIdentifier(item.getTitleKey(), "string", context.getPackageName());
                if (titleId != 0) {
                    viewHolder.getTitleView().setText(titleId);//设置名称
                }
                viewHolder.getIconView().setImageResource(context.getResources().getIdentifier(item.getIconKey(), "drawable", context.getPackageName()));//设置图像
                // bindMenuItem runs after the icon is set from the key, so the items it handles
                // override that image and color.
                bindMenuItem(item, viewHolder);
            }
        } else if (type == 1 && viewHolder.getProgressView() != null && viewHolder.getDownloadCountView() != null) {
            // The task first runs after this post, then reschedules itself while downloads are
            // counted. The task of this view's last bind, kept in its tag, is removed first, so
            // one task polls however often the item is bound.
            DonutProgress progressView = viewHolder.getProgressView();
            progressView.removeCallbacks((Runnable) progressView.getTag());
            DownloadProgressTask task = new DownloadProgressTask(viewHolder.getDownloadCountView(), progressView, view);
            progressView.setTag(task);
            progressView.post(task);
        }

        if (view != null) {
            if (AppUtils.isPortrait(context)) {
                // Height comes from WrenchMenu's static sizes, itemWidth in portrait and
                // itemHeight otherwise, applied to the layout params set when the cell was
                // inflated with its parent.
                view.getLayoutParams().height = WrenchMenu.itemWidth;
            } else {
                view.getLayoutParams().height = WrenchMenu.itemHeight;
            }
        }
        return view;
    }

    private void bindMenuItem(MenuItem2 item, MenuViewHolder viewHolder) {
        // A tab showing about:blank counts as no page loaded, which greys out the items that need
        // a loaded page.
        boolean isPageLoaded = !TextUtils.equals(BrowserConsole.getInstance(context).getCurrentTabUrl(), "about:blank");


        String titleKey = item.getTitleKey();
        int titleId = context.getResources().getIdentifier(titleKey, "string", context.getPackageName());

        TextView title = viewHolder.getTitleView();
        ImageView icon = viewHolder.getIconView();
        ImageView redPoint = viewHolder.getRedDotView();

        // Color and red point are reset first because views are reused; without this, a recycled
        // cell would keep the previous item's checked color or dot.
        title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_normal));
        redPoint.setVisibility(View.GONE);
        // Cases compare the resolved resource id, so a title key with no matching string resolves
        // to 0, falls to default and keeps the plain look.
        switch (titleId) {
            case R.string.appmenu_bookmark:
                icon.setImageDrawable(isPageLoaded ? context.getResources().getDrawable(R.drawable.wrench_pager_menu_add_bookmark) : context.getResources().getDrawable(R.drawable.wrench_pager_menu_add_bookmark_disable));
                title.setTextColor(isPageLoaded ? context.getResources().getColor(R.color.wrench_menu_txt_normal) : context.getResources().getColor(R.color.wrench_menu_txt_disable));
                break;
            case R.string.appmenu_not_picture:
                // The stored int picks both the title and the icon in updateNotPictureItem.
                int state = PrefsUtil.getInt(context, "image_state");
                updateNotPictureItem(state, viewHolder);
                break;
            case R.string.appmenu_full_screen:
                boolean isfull = PrefsUtil.getBooleanOrDefault(context, "full_screen_mode", false);
                icon.setImageDrawable(isfull ? context.getResources().getDrawable(R.drawable.wrench_pager_menu_full_screen_on) : context.getResources().getDrawable(R.drawable.wrench_pager_menu_full_screen_off));
                title.setTextColor(isfull ? context.getResources().getColor(R.color.wrench_menu_txt_checked) : context.getResources().getColor(R.color.wrench_menu_txt_normal));
                break;
            case R.string.appmenu_switch_ua:
                if (isPageLoaded) {
                    boolean desktopMode = BrowserConsole.getInstance(context).isCurrentTabDesktopMode();
                    // The desktop flag is kept in the title view's tag, so the current mode can be
                    // read back from the cell.
                    title.setTag(desktopMode);
                    if (desktopMode) {
                        icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_pc_mode_check));
                        title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_checked));
                    } else {
                        icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_pc_mode));
                        title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_normal));
                    }
                } else {
                    icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_pc_mode_disable));
                    title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_disable));
                }
                break;
            case R.string.appmenu_lookup:
                icon.setImageDrawable(isPageLoaded ? context.getResources().getDrawable(R.drawable.wrench_pager_menu_find) : context.getResources().getDrawable(R.drawable.wrench_pager_menu_find_disable));
                title.setTextColor(isPageLoaded ? context.getResources().getColor(R.color.wrench_menu_txt_normal) : context.getResources().getColor(R.color.wrench_menu_txt_disable));
                break;
            case R.string.appmenu_custom:
                // This is the same check GridPagerAdapter uses to turn to this item's page.
                boolean isPending = ClipboardUtils.isRedPointPending(context);
                redPoint.setVisibility(isPending ? View.VISIBLE : View.GONE);
                break;
            case R.string.appmenu_share:
                icon.setImageDrawable(isPageLoaded ? context.getResources().getDrawable(R.drawable.wrench_pager_menu_share) : context.getResources().getDrawable(R.drawable.wrench_pager_menu_share_disable));
                title.setTextColor(isPageLoaded ? context.getResources().getColor(R.color.wrench_menu_txt_normal) : context.getResources().getColor(R.color.wrench_menu_txt_disable));
                break;
            default:
                break;
        }
    }


    /**
     * Refreshes the download ring and count. It repeats every second while the unfinished count is
     * above 0 and the item view is not GONE.
     */
    class DownloadProgressTask implements Runnable {

        private TextView countView;
        private DonutProgress progressView;
        private View rootView;


        public DownloadProgressTask(TextView countView, DonutProgress progressView, View rootView) {
            this.countView = countView;
            this.progressView = progressView;
            this.rootView = rootView;
        }

        @Override
        public void run() {

            // Each run reads fresh counts from DownloadController on the progress view's thread,
            // since it is started by post.
            int downloadCount = DownloadController.getInstance().getUnfinishedCount();
            if (downloadCount > 0) {
                int processProgress = DownloadController.getInstance().getProgress();
                progressView.setProgress(processProgress);
                countView.setVisibility(View.VISIBLE);
                countView.setText(downloadCount + "");
                // Polling stops once the item is GONE; the next bind in getView posts a new task.
                if (rootView.getVisibility() != View.GONE) {
                    progressView.postDelayed(this, 1000);
                }
            } else {
                // With no unfinished downloads, the ring is full, the count is hidden and no
                // further run is scheduled.
                progressView.setProgress(100);
                countView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Title and icon are chosen separately. State 2 shows the appmenu_not_picture title and any
     * other state the intelligence title. Only state 3 shows the plain icon in the normal color,
     * and every other state shows the checked icon and color; for example, state 2 gives the plain
     * title with the checked icon.
     */
    public void updateNotPictureItem(int state, MenuViewHolder viewHolder) {
        TextView title = viewHolder.getTitleView();
        ImageView icon = viewHolder.getIconView();
        if(state == 2){
            title.setText(R.string.appmenu_not_picture);
        }else{
            title.setText(R.string.appmenu_not_picture_intelligence);
        }
        if (state == 3) {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_not_picture));
            title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_normal));
        } else {
            icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wrench_pager_menu_not_picture_check));
            title.setTextColor(context.getResources().getColor(R.color.wrench_menu_txt_checked));
        }
    }
}
