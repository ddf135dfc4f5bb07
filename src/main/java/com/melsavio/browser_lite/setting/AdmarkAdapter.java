/*
 * Turns AdMark cursor rows into CommonListRow1 rows, each showing a URL, a count of its
 * comma-separated labels and a close icon. getView reads the cursor and builds or recycles each
 * row itself, so newView and bindView do no work. Tapping the close icon asks for confirmation and
 * then deletes that entry on a background task, and clearAll removes every entry the same way.
 */
package com.melsavio.browser_lite.setting;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.model.HistoryItem;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.ui.common.layout.CommonListRow1;

public class AdmarkAdapter extends CursorAdapter {
    /**
     * The row and its close icon share this listener, but only the ImageView branch acts, so
     * tapping the row body does nothing. Both views carry the HistoryItem as their tag, and the OK
     * handler deletes that item.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final HistoryItem item = (HistoryItem) v.getTag();
            if (v instanceof ImageView && item != null) {
                final EditDialog.InputDialog dialog = new EditDialog.InputDialog(context);
                dialog.setTitleText(context.getString(R.string.string_unblock));
                dialog.setMessageText(context.getString(R.string.setting_admark_delete_confirm));
                dialog.setOkButton(context.getString(R.string.string_ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteEntry(item);
                    }
                });
                dialog.show();
            }
        }
    };
    private Context context;

    public AdmarkAdapter(Context context) {
        // The adapter starts with no cursor and autoRequery set to true; the loader later supplies
        // the cursor through swapCursor.
        super(context, null, true);
        this.context = context;
    }

    /**
     * Counts labels by splitting on commas: "a,b,c" gives 3, and a null or empty label gives 0.
     * String.split drops trailing empty parts, so "a,b," gives 2.
     */
    private String formatHint(String label) {
        int count = 0;
        if (!TextUtils.isEmpty(label)) {
            count = label.split(",").length;
        }
        return context.getResources().getString(R.string.setting_admark_hint3, count);
    }

    @Override
    public View getView(final int pos, View v, ViewGroup parent) {
        CommonListRow1 view = null;
        Cursor cursor = getCursor();
        // CursorAdapter reports zero rows for a null cursor, so the list makes no getView calls in
        // that case.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(pos);
            HistoryItem item = HistoryItem.fromCursorWithLabel(cursor);
            // Only a CommonListRow1 is reused. The sizing and padding in this branch are applied
            // once, when a row is created, and everything after the branch is reapplied on every
            // bind.
            if (v != null && v instanceof CommonListRow1) {
                view = (CommonListRow1) v;
            } else {
                view = new CommonListRow1(context);
                view.setClickable(true);
                int padding = AppUtils.dpToPx(context, 20.0F);
                view.setPadding(padding, 0, 0, 0);
                // adjust imageleft setting
                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) view.getImageLeft().getLayoutParams();
                layoutParams.width = AppUtils.dpToPx(context, 24.0F);
                layoutParams.height = AppUtils.dpToPx(context, 24.0F);
                layoutParams.rightMargin = AppUtils.dpToPx(context, 10.0F);
                // adjust imageright setting
                LinearLayout.LayoutParams rlp =
                        (LinearLayout.LayoutParams) view.getImageRight().getLayoutParams();
                // The close icon is as tall as a row, so its tap area covers the full row height,
                // with 20dp of padding on each side.
                rlp.height = (int) context.getResources().getDimension(R.dimen.common_list_row_height_1);
                view.getImageRight().setLayoutParams(rlp);
                view.getImageRight().setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.getImageRight().setPadding(padding, 0, padding, 0);
            }
            view.setDividerTopVisible(true);
            view.setDividerBottomVisible(true);
            view.setTag(item);
            // url
            view.setTitleText(item.getUrl());
            view.getSummaryView().setSingleLine();
            view.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
            // hint
            view.setSummaryText(formatHint(item.getLabel()));
            // close icon
            view.getImageRight().setVisibility(View.VISIBLE);
            view.getImageRight().setImageResource(R.drawable.search_icon_close_hover);
            view.getImageRight().setTag(item);
            view.getImageRight().setOnClickListener(itemClickListener);

            view.setOnClickListener(itemClickListener);
            // Night style is set on every bind, so rows built after a theme change match what
            // applyTheme does to the visible rows.
            view.setHistoryDarkStyle(AppUtils.isNightMode);
        }
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    /**
     * Any view that is not a CommonListRow1 fails the cast and is left unchanged.
     */
    public static void setDarkStyle(View v, boolean enabled) {
        try {
            ((CommonListRow1) v).setHistoryDarkStyle(enabled);
        } catch (Exception er) {
        }
    }

    public void deleteEntry(final HistoryItem item) {
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The deletion runs off the main thread and is keyed by the item's record id.
                BrowserDataAccess.deleteAd(context, item.getRecordId());
                return null;
            }
        }.execute();
    }

    public void clearAll() {
        new BackgroundTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                BrowserDataAccess.clearAds(context);
                return null;
            }

        }.execute();
        // notifyDataSetChanged runs right after the background task is started.
        notifyDataSetChanged();
    }
}
