/*
 * Adapter behind the new-tab list fragments. setItems copies the given list into its own, keeping
 * only non-null items that have both a title and a URL. getView renders each item as a
 * CommonListRow1 whose right icon shows whether the item is saved. Each row is tagged with its
 * item for the shared row click listener.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore.BookmarkItem;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.List;

public class NtpListAdapter extends BaseAdapter {
    private final List<BookmarkItem> items;
    private final Context context;
    private View.OnClickListener rowClickListener;

    public NtpListAdapter(Context context) {
        this.items = new ArrayList<>();
        this.context = context;
    }

    /**
     * Does not call notifyDataSetChanged; the caller must, as BaseNtpFragment.showItems does. A
     * null list just empties the adapter.
     */
    public void setItems(List<BookmarkItem> items) {
        this.items.clear();
        if (items != null) {
            for (BookmarkItem item : items) {
                if (item != null && !TextUtils.isEmpty(item.title) && !TextUtils.isEmpty(item.url)) {
                    this.items.add(item);
                }
            }
        }
    }

    public void setRowClickListener(View.OnClickListener listener) {
        this.rowClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable across setItems calls.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final BookmarkItem item = items.get(i);
        CommonListRow1 row;
        if (view == null) {
            // The single-line summary, padding and image margins are set only when a row is
            // created; recycled rows keep them.
            row = new CommonListRow1(context);
            row.getSummaryView().setSingleLine();
            row.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
            int padding = AppUtils.dpToPx(context, 4);
            row.setPadding(padding, 0, padding, 0);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) row.getImageLeft().getLayoutParams();
            lp.leftMargin = 0;
            row.getImageLeft().setLayoutParams(lp);
            row.getImageRight().setPadding(0, 0, padding, 0);
        } else {
            row = (CommonListRow1) view;
        }
        row.setTitleText(item.title);
        row.setSummaryText(item.url);
        if (item.saved) {
            row.setImageRight(R.drawable.tabbar_newtab_normal);
        } else {
            row.setImageRight(R.drawable.tabbar_newtab_pressed);
        }
        // The listener and tag are set on every bind, so a recycled row points at its current
        // item.
        row.setOnClickListener(rowClickListener);
        row.setTag(item);
        return row;
    }
}
