/*
 * Looks up every view that either menu cell layout might contain, so each reference is null when
 * the inflated layout lacks that id. MenuGridAdapter keeps the holder in the view's tag. When a
 * view is recycled, it uses those nulls to tell a plain cell from a download cell.
 */
package com.melsavio.browser_lite.view.toolbar;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.view.DonutProgress;

public class MenuViewHolder extends RecyclerView.ViewHolder{

    private TextView downloadCountView;
    private DonutProgress progressView;
    private ImageView redDotView;
    private TextView titleView;
    private ImageView iconView;

    public MenuViewHolder(View itemView) {
        super(itemView);
            downloadCountView =  itemView.findViewById(R.id.wrench_pager_menu_download_count);
            progressView = itemView.findViewById(R.id.wrench_pager_menu_download_progress);
        titleView = itemView.findViewById(R.id.txt_menu_name);
      iconView = itemView.findViewById(R.id.img_menu);
          // The red dot is used only for plain cells, in bindMenuItem.
          redDotView= itemView.findViewById(R.id.img_red_point);

    }


    public TextView getDownloadCountView() {
        return downloadCountView;
    }

    public DonutProgress getProgressView() {
        return progressView;
    }
    public ImageView getRedDotView() {
        return redDotView;
    }
    public TextView getTitleView() {
        return titleView;
    }

    public ImageView getIconView() {
        return iconView;
    }

}
