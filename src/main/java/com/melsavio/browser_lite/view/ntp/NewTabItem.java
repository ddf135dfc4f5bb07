/*
 * Plain data holder for one new-tab-page tile. All fields are public and written directly by
 * whoever builds or reorders the grid.
 */
package com.melsavio.browser_lite.view.ntp;

import android.graphics.Bitmap;

/**
 * One tile of the new tab page grid: a saved site, or the add tile. order is the row id the tile
 * was loaded with (the grid's sort order); the add tile has Integer.MAX_VALUE and stays last.
 */
public class NewTabItem {
    public String title;
    public String url;
    public Bitmap customIcon;
    public Bitmap favicon;
    public boolean isAddItem;
    public int id;
    public int order;
    public String thumb;

    public NewTabItem(String title, String url, Bitmap customIcon, Bitmap favicon, boolean isAddItem,
                      int type, int id, String thumb) {
        this.title = title;
        this.url = url;
        this.customIcon = customIcon;
        this.favicon = favicon;
        this.isAddItem = isAddItem;
        this.id = id;
        // order starts equal to id. It is a separate public field, so it can be changed later
        // without changing the tile's id.
        this.order = id;
        this.thumb = thumb;
    }
}
