/*
 * One tile view of the new-tab grid. onFinishInflate looks up its child views, so the view must
 * come from a layout with those ids before bind is called. bind then fills it from a NewTabItem
 * for each position the adapter asks for.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.view.FaviconImageView;

public class NewTabNativePageItem extends FrameLayout {

    private ImageButton closeButton;
    /**
     * Set by NewTabGridAdapter.getView: 1 for normal, 2 for compact.
     */
    public int layoutStyle = 1; // default
    public int sortOrder = -1;
    public int positionIndex = -1;
    private TextView titleView;
    private FaviconImageView favicon;
    private View frame;

    public NewTabNativePageItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(NewTabItem item, boolean showCloseButton, OnClickListener closeListener, OnClickListener clickListener, OnLongClickListener longClickListener, boolean useHomeTheme) {
        frame.setTag(item);
        // The close button gets its tag and listener only when shown, so a hidden button keeps
        // whatever it had from an earlier bind.
        if (showCloseButton) {
            closeButton.setTag(item);
            closeButton.setOnClickListener(closeListener);
            closeButton.setVisibility(VISIBLE);
            closeButton.setFocusable(false);
        } else {
            closeButton.setVisibility(GONE);
        }

        titleView.setVisibility(View.VISIBLE);
        favicon.setVisibility(View.VISIBLE);
        titleView.setText(item.title);
        if (useHomeTheme) {
            HomeTheme theme = HomeTheme.getInstance(getContext());
            titleView.setTextColor(getResources().getColor(theme.gridTextColor));
        } else {
            titleView.setTextColor(getResources().getColor(R.color.home_grid_item_text_color));
        }
        // The favicon view's tag holds the item last loaded into it, so a recycled view showing
        // the same URL skips the reload. A new URL uses the item's favicon bitmap, or fetches one
        // by URL when there is none.
        NewTabItem current = (NewTabItem) favicon.getTag();
        if (current == null || !TextUtils.equals(current.url, item.url)) {
            favicon.setTag(item);
            if (item.favicon != null) {
                favicon.setRoundedBitmap(item.favicon);
            } else {
                favicon.loadFavicon(item.url);
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        favicon = findViewById(R.id.ntp_item_favicon);
        titleView = findViewById(R.id.ntp_item_title);
        closeButton = findViewById(R.id.ntp_item_close);
        frame = findViewById(R.id.ntp_item_frame);
    }
}
