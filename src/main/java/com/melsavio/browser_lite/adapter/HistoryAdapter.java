/*
 * Shows browsing history from a cursor as a list that mixes date header rows with entry rows,
 * telling them apart by the flag in cursor column 5. getView builds both row kinds itself and tags
 * each entry row and its close icon with the HistoryItem read from the cursor, so one shared click
 * listener can act on it. Tapping a row opens its url in the current tab and finishes a hosting
 * Activity; tapping the close icon deletes that visit in the background and then calls the
 * HistoryRemovedListener. Filtering runs a LIKE query against the history content provider,
 * restricted to non-header rows.
 */
package com.melsavio.browser_lite.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.model.HistoryItem;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.view.ntp.LetterIconFactory;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.ui.common.layout.CommonListRow1;

public class HistoryAdapter extends CursorAdapter {
    /**
     * Shared by every entry row and its close icon, it branches on the view's class and reads the
     * HistoryItem from the tag set in getView, so a view with no tag or an empty url does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistoryItem item = (HistoryItem) v.getTag();
            if (v instanceof CommonListRow1) {
                if (item != null && !TextUtils.isEmpty(item.getUrl())) {
                    BrowserConsole.getInstance(context).loadUrlInCurrentTab(item.getUrl());
                    // Only an Activity context is finished after the url is handed to the current
                    // tab; with any other context the url is just loaded.
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            } else if (v instanceof ImageView) {
                if (item != null) {
                    removeEntry(item);
                }
            }
        }
    };
    /**
     * Used for building views, reading resources, the content resolver and BrowserConsole; if it
     * is an Activity, a row click finishes it.
     */
    private Context context;
    private HistoryAdapter.HistoryRemovedListener listener;
    private LetterIconFactory iconGenerator;

    public HistoryAdapter(Context context) {
        // No cursor at construction, and the third argument asks CursorAdapter to requery
        // automatically when the content changes.
        super(context, null, true);
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the header flag itself, so it must be 0 or 1 to stay within
        // getViewTypeCount; a missing or empty cursor reports every position as type 0.
        int isHead = 0;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            // This moves the adapter's shared cursor; getView repositions it again before reading,
            // so the order in which the list calls these methods doesn't matter.
            cursor.moveToPosition(position);
            // column 5 holds the date header flag
            isHead = cursor.getInt(5);
        }

        return isHead;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows (flag 1) are disabled so the list won't click or select them; with no cursor
        // every position counts as enabled.
        boolean enable = true;
        Cursor cursor = getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            int isHead = cursor.getInt(5);
            if (isHead == 1) {
                enable = false;
            }
        }
        return enable;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        Cursor cursor = getCursor();
        // With a missing or empty cursor, null is returned as the row view.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            HistoryItem item = HistoryItem.fromCursorWithThumb(cursor);
            if (item.getIsHead() == 1) {
                // A header is a new vertical layout every time: a thin divider line above the date
                // text, with 1dp of side padding.
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                int tDpPadding = AppUtils.dpToPx(context, 1f);
                layout.setPadding(tDpPadding, 0, tDpPadding, 0);
                View divider = new View(context);
                divider.setBackgroundColor(context.getResources().getColor(R.color.common_divider_color));
                // The 2px minimum height keeps the divider visible although it has no content.
                divider.setMinimumHeight(2);
                divider.setPadding(0, 0, 0, AppUtils.dpToPx(context, 1f));
                layout.addView(divider);
                TextView text;
                if (convertView != null && convertView instanceof TextView) {
                    text = (TextView) convertView;
                } else {
                    text = new TextView(context);
                    if (AppUtils.debugEnabled) {
                        text.setBackgroundResource(R.color.history_list_item_date_night);
                        text.setTextColor(context.getResources().getColor(R.color.history_list_item_summary_night));

                    } else {
                        text.setTextColor(0xff777777);
                        text.setBackgroundColor(0xfff1f1f1);
                    }
                    int dpPadding = AppUtils.dpToPx(context, 4f);
                    int sidePadding = AppUtils.dpToPx(context, 16f);
                    // Side padding is 16dp and the top doubles the 4dp step, giving 8dp above the
                    // text and 4dp below.
                    text.setPadding(sidePadding, dpPadding + dpPadding, sidePadding, dpPadding);
                }
                text.setText(item.getTitle());
                layout.addView(text);
                v = layout;
            } else {
                // Entry rows reuse a recycled CommonListRow1; otherwise a new one is set up once
                // with a 24dp left icon and a close icon as tall as the common list row height.
                if (convertView != null && convertView instanceof CommonListRow1) {
                    v = convertView;
                } else {
                    CommonListRow1 layout = new CommonListRow1(context);
                    layout.setClickable(true);
                    int padding16 = AppUtils.dpToPx(context, 16f);
                    // Entries start 32dp in, twice the 16dp side padding of the header text.
                    layout.setPadding(padding16 * 2, 0, 0, 0);

                    layout.getImageLeft().setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getImageLeft().getLayoutParams();
                    lp.width = AppUtils.dpToPx(context, 24f);
                    lp.height = AppUtils.dpToPx(context, 24f);
                    lp.rightMargin = AppUtils.dpToPx(context, 10f);
                    layout.getImageLeft().setLayoutParams(lp);
                    layout.getImageLeft().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    LinearLayout.LayoutParams rlp = (LinearLayout.LayoutParams) layout.getImageRight().getLayoutParams();
                    rlp.height = (int) context.getResources().getDimension(R.dimen.common_list_row_height_1);
                    layout.getImageRight().setLayoutParams(rlp);
                    layout.getImageRight().setScaleType(ImageView.ScaleType.FIT_CENTER);

                    layout.getImageRight().setPadding(padding16, 0, padding16, 0);
                    v = layout;
                }
                // Everything below runs for both new and recycled rows, so the tag, texts, favicon
                // and close-icon listener are rebound every time.
                CommonListRow1 layout = (CommonListRow1) v;
                layout.setDividerTopVisible(true);
                layout.setDividerBottomVisible(true);
                // The click listener reads the item back from this tag, and from the same tag on
                // the close icon.
                layout.setTag(item);
                layout.setTitleText(item.getTitle());
                layout.getSummaryView().setSingleLine();
                layout.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
                layout.setSummaryText(item.getUrl());
                // The favicon is looked up by the url as formatted through UrlUtils.normalizeUrl;
                // the title supplies the fallback letter.
                setFavicon(layout.getImageLeft(), BrowserDataAccess.getFavIcon(context, UrlUtils.normalizeUrl(item.getUrl(), false)), item.getTitle());
                layout.getImageRight().setVisibility(View.VISIBLE);
                layout.getImageRight().setImageResource(R.drawable.search_icon_close_hover);
                layout.getImageRight().setTag(item);
                layout.getImageRight().setOnClickListener(clickListener);
                layout.setOnClickListener(clickListener);
                // Night mode is read from a global flag on each bind, so a recycled row picks up a
                // mode change.
                layout.setHistoryDarkStyle(AppUtils.isNightMode);
            }
        }
        return v;
    }

    /**
     * Any view that isn't a CommonListRow1, such as a header layout, fails the cast; the exception
     * is swallowed and the call does nothing for it.
     */
    public static void applyDarkStyle(View view, boolean dark) {
        try {
            CommonListRow1 row1 = (CommonListRow1) view;
            row1.setHistoryDarkStyle(dark);
        } catch (Exception e) {
            // not a history row, nothing to style
        }
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence input) {
        // is_head=0 goes to the history provider as a URI query parameter, while the text filter
        // goes in the selection, so a search for news matches any row whose url or title contains
        // it.
        Uri uri = BrowserContract.HistoryGroup.contentUri;
        uri = uri.buildUpon().appendQueryParameter("is_head", "0").build();
        // quotes are doubled so the input stays inside the SQL string literal
        String escaped = String.valueOf(input).replace("'", "''");
        String selection = "url LIKE '%" + escaped + "%' OR title LIKE '%" + escaped + "%'";
        return context.getContentResolver().query(uri, null, selection, null, null);
    }

    public void setListener(HistoryAdapter.HistoryRemovedListener listener) {
        this.listener = listener;
    }

    /**
     * An empty title always shows the default favicon, even when icon bytes exist; otherwise the
     * stored icon is used if it decodes, with a letter icon drawn from the title as the fallback.
     */
    private void setFavicon(ImageView imageView, byte[] ic, String title) {
        if (imageView != null) {
            if (title.isEmpty()) {
                imageView.setImageResource(R.drawable.default_favicon_72);
            } else {
                Bitmap icLoaded = decodeFavicon(ic);
                if (icLoaded != null) {
                    imageView.setImageBitmap(icLoaded);
                } else {
                    // A new LetterIconFactory is built for every fallback and replaces the one in
                    // iconGenerator; its third size argument is half of 24, i.e. 12.
                    int size = 24;
                    iconGenerator = new LetterIconFactory(this.context,
                            size, size, (int) (size / 2f), 0xfffd314e, 14);
                    imageView.setImageBitmap(iconGenerator.createDefaultIcon(title));
                }

            }
        }
    }

    /**
     * Returns null for missing or undecodable bytes; a decoded icon is scaled to a square whose
     * side is R.dimen.ic_width in pixels, so a 16x16 favicon with a 48px dimension comes back
     * 48x48 whatever its aspect ratio.
     */
    private Bitmap decodeFavicon(byte[] ic) {
        Bitmap output = null;
        if (ic != null) {
            Bitmap icLoaded = BitmapUtils.decodeBitmap(ic);
            if (icLoaded != null) {
                int iWidth = icLoaded.getWidth();
                int iHeight = icLoaded.getHeight();
                float dpWidth = context.getResources().getDimension(R.dimen.ic_width);
                output = BitmapUtils.scaleBitmap(icLoaded, iWidth, iHeight, (int) dpWidth, (int) dpWidth);
            }
        }
        return output;
    }

    /**
     * Logs a stats event, deletes the visit by its record id inside a BackgroundTask, and reports
     * through the listener, if one is set, only after that delete has run; the adapter's own
     * cursor is not touched here.
     */
    public void removeEntry(final HistoryItem item) {
        StatsHelper.logEvent("key_history_remove_one");

        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                BrowserDataAccess.deleteVisit(context, item.getRecordId());
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                if (listener != null) {
                    listener.onRemoved();
                }
            }
        }.start();
    }

    /**
     * Callback for the owner of the adapter, fired once a single history entry has been deleted.
     */
    public interface HistoryRemovedListener {
        void onRemoved();
    }

}
