/*
 * Image view for site icons. loadFavicon shows a stored touch icon, scaled and rounded, and
 * otherwise draws a letter tile tinted with the stored favicon's vibrant color or a default grey.
 * loadFaviconWithPlaceholder shows the stored favicon scaled to the icon width, or has Glide fetch
 * the site's /favicon.ico with a placeholder. Both paths read icons through BrowserDataAccess
 * keyed by the page URL. setRoundedBitmap applies the same corner rounding to any bitmap.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.util.UrlHelper;
import com.melsavio.browser_lite.view.ntp.LetterIconFactory;

public class FaviconImageView extends ImageView {

    /**
     * Grey used for the letter tile when no favicon color is found, and as Palette's fallback.
     */
    private static final int defaultColor = Color.rgb(135, 135, 135);
    private int iconSize;
    private LetterIconFactory letterTileDrawer;

    public FaviconImageView(Context context, AttributeSet atts) {
        super(context, atts);

        Resources resources = context.getResources();
        iconSize = resources.getDimensionPixelSize(R.dimen.icon_most_visited_icon_size);
        // The factory takes its size in dp, so the pixel size is converted back: 144 px at density
        // 3.0 gives 48.
        int sizeDp = Math.round(iconSize / resources.getDisplayMetrics().density);
        letterTileDrawer = new LetterIconFactory(context, sizeDp, sizeDp, 8, 0xff787878, 20);
    }

    public void setRoundedBitmap(Bitmap bitmap) {
        RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // The 8 dp radius is scaled by the bitmap's width relative to the view size, so it still
        // looks like 8 dp once drawn. At density 2 with a 96 px icon, a 192 px bitmap gets a
        // radius of 32 px, which shows as 16 px, or 8 dp.
        roundedDrawable.setCornerRadius(Math.round(8 * getResources().getDisplayMetrics().density * bitmap.getWidth() / iconSize));
        roundedDrawable.setAntiAlias(true);
        roundedDrawable.setFilterBitmap(true);
        setImageDrawable(roundedDrawable);
    }

    public void loadFavicon(String pageUrl) {
        int iconLength = (int) getContext().getResources().getDimension(R.dimen.icon_most_visited_icon_size);
        byte[] touchIconData = BrowserDataAccess.getTouchIcon(getContext(), pageUrl, iconLength);
        Bitmap touchIcon = null;
        byte[] normalIconData = null;
        Bitmap normalIcon = null;
        int color = defaultColor;
        // The favicon is only looked up when there is no touch-icon data. Touch-icon data that
        // fails to decode leads to a letter tile in the default grey.
        if (touchIconData != null) {
            touchIcon = BitmapUtils.decodeBitmap(touchIconData);
            if (touchIcon != null) {
                touchIcon = BitmapUtils.scaleBitmap(touchIcon, touchIcon.getWidth(), touchIcon.getHeight(), iconLength, iconLength);
            }
        } else {
            normalIconData = BrowserDataAccess.getFavIcon(getContext(), pageUrl);
            if (normalIconData != null) {
                normalIcon = BitmapUtils.decodeBitmap(normalIconData);
                if (normalIcon != null) {
                    // The favicon bitmap is never shown; only its vibrant color is kept, to tint
                    // the letter tile.
                    color = extractVibrantColor(normalIcon);
                }
            }
        }

        if (touchIcon != null) {
            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), touchIcon);
            roundedDrawable.setCornerRadius(Math.round(8 * getResources().getDisplayMetrics().density * touchIcon.getWidth() / iconSize));
            roundedDrawable.setAntiAlias(true);
            roundedDrawable.setFilterBitmap(true);
            setImageDrawable(roundedDrawable);
        } else {
            letterTileDrawer.setColor(color);
            // The tile is generated from the page URL, so pages without any icon still get a
            // distinct image.
            Bitmap defaultIcon = letterTileDrawer.createDefaultIcon(pageUrl);
            setImageDrawable(new BitmapDrawable(getResources(), defaultIcon));
        }
    }

    public void loadFaviconWithPlaceholder(String pageUrl, int placeholderId) {
        // The fallback URL always uses http and the page's host, whatever the page's own scheme.
        String favIconUrl = "http://" + UrlHelper.getHost(pageUrl, false) + "/favicon.ico";
        byte[] favIconData = BrowserDataAccess.getFavIcon(getContext(), pageUrl);
        Bitmap favIcon = decodeIcon(favIconData);
        if (favIcon != null) {
            setImageDrawable(new BitmapDrawable(getResources(), favIcon));
        } else {
            // Glide shows the placeholder while loading and puts the fetched icon into this view,
            // taking over from any drawable set earlier.
            Glide.with(getContext()).load(favIconUrl)
                    .placeholder(placeholderId)
                    .into(this);

        }
    }

    /**
     * Returns null when there is no data or it cannot be decoded. Otherwise it scales the bitmap
     * to a square with the ic_width dimension on each side.
     */
    private Bitmap decodeIcon(byte[] iconData) {
        Bitmap bitmap = null;
        if (iconData != null) {
            bitmap = BitmapUtils.decodeBitmap(iconData);
            if (bitmap != null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int viewWidth = (int) getContext().getResources().getDimension(R.dimen.ic_width);
                bitmap = BitmapUtils.scaleBitmap(bitmap, width, height, viewWidth, viewWidth);
            }
        }
        return bitmap;
    }

    private static int extractVibrantColor(Bitmap bitmap) {
        // Palette analysis runs synchronously on the calling thread, and the grey default is
        // returned when no vibrant swatch is found.
        Palette palette = Palette.generate(bitmap);
        return palette.getVibrantColor(defaultColor);
    }
}
