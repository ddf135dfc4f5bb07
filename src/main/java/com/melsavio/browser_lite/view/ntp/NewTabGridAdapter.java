/*
 * Grid adapter for the new-tab page tiles. reload, which the constructor runs, imports
 * prepopulated sites and builds one tile per stored bookmark with its asset thumbnail. It can also
 * append an add tile, and it carries custom icons over from the previous tiles by URL. The same
 * items list is handed to the base adapter through setItems, so edits made here, such as the
 * remove handler's, change what the grid shows. Clicks, long clicks and removals are reported
 * through ItemActionListener.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore.BookmarkItem;
import com.melsavio.browser_lite.view.gridview.BaseDynamicGridAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewTabGridAdapter extends BaseDynamicGridAdapter {

    private final ArrayList<NewTabItem> items;
    private final Context context;
    private final boolean addEnabled;
    private final boolean showAddButton;
    /**
     * When true, getView shows a close button on every tile except the add tile.
     */
    private boolean editMode = false;
    /**
     * 1 for the normal layout, 2 for the compact one; getView copies it onto each tile view.
     */
    private int layoutStyle = 1;
    private ItemActionListener listener;
    /**
     * Cached so reload appends the same add tile instance each time.
     */
    private NewTabItem addTile;
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            NewTabItem item = (NewTabItem) v.getTag();
            if (listener != null) {
                listener.onItemLongClick(item);
            }
            // Returning true consumes the long click, so no click follows it on release.
            return true;
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewTabItem item = (NewTabItem) v.getTag();
            // Clears the custom icon of the first non-add tile whose URL matches the clicked one,
            // before the listener sees the click.
            for (NewTabItem newTabItem : items) {
                if (!newTabItem.isAddItem && TextUtils.equals(newTabItem.url, item.url)) {
                    newTabItem.customIcon = null;
                    break;
                }
            }
            if (listener != null) {
                listener.onItemClick(item);
            }
        }
    };
    private final View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NewTabItem item = (NewTabItem) v.getTag();
            if (item == null) {
                return;
            }
            // The store receives a bookmark with only its URL set, and the call is made even when
            // no tile in the list matches.
            BookmarkItem bookmark = new BookmarkItem();
            bookmark.url = item.url;
            BookmarkStore.deleteBookmark(context, bookmark);
            int count = items.size();
            int i = 0;
            // Finds the first tile with the same URL. Only that one is removed, and the listener
            // is told only when a tile was found.
            while (i < count) {
                NewTabItem other = items.get(i);
                if (TextUtils.equals(other.url, item.url)) {
                    break;
                }
                i++;
            }
            if (i < count) {
                items.remove(i);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemRemoved(item);
                }
            }
        }
    };

    public NewTabGridAdapter(Context context, boolean addButtonEnable, int columnCount, boolean showAddButton) {
        super(context, columnCount);
        this.showAddButton = showAddButton;
        this.context = context;
        this.items = new ArrayList<>();
        this.addEnabled = addButtonEnable;
        reload();
    }

    public void onInitialized() {

    }

    public ArrayList<NewTabItem> getItems() {
        return items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void useNormalLayout() {
        setLayoutStyle(1);
    }

    public void useCompactLayout() {
        setLayoutStyle(2);
    }

    private void setLayoutStyle(int style) {
        if (layoutStyle != style) {
            layoutStyle = style;
            notifyDataSetChanged();
        }
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public void reload() {
        // Icons are saved per URL before the list is cleared; if two tiles share a URL, the later
        // tile's icon wins.
        Map<String, Bitmap> customIconCache = new HashMap<>();
        for (NewTabItem ni : this.items) {
            if (ni != null) {
                customIconCache.put(ni.url, ni.customIcon);
            }
        }

        this.items.clear();

        NtpPrepopulator.importPrepopulatedSites(context);

        List<BookmarkItem> localBookmarks = BookmarkStore.getAllBookmarks(context);
        if (localBookmarks != null && !localBookmarks.isEmpty()) {
            for (BookmarkItem item : localBookmarks) {
                Bitmap thumbBitmap = null;
                if (!TextUtils.isEmpty(item.thumb)) {
                    try {
                        // The thumb string is opened as an asset path; on an IOException the tile
                        // is built without a thumbnail.
                        InputStream thumbStream = context.getAssets().open(item.thumb);
                        thumbBitmap = BitmapFactory.decodeStream(thumbStream);
                        thumbStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                NewTabItem tile = new NewTabItem(item.title, item.url, null, thumbBitmap, false, 0, item.id, item.thumb);
                this.items.add(tile);
            }
        }
        // The add tile is shown only when both flags are set.
        if (showAddButton && addEnabled) {
            if (addTile == null) {
                addTile = createAddItem();
            }

            this.items.add(addTile);
        }

        // Only tiles without an icon of their own take the saved one, and a URL that was not in
        // the previous list gets null.
        for (NewTabItem ni : this.items) {
            if (ni != null && ni.customIcon == null) {
                ni.customIcon = customIconCache.get(ni.url);
            }
        }

        customIconCache.clear();

        setItems(this.items);
    }

    public NewTabItem createAddItem() {
        Bitmap default_add = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_add);
        Bitmap home_add = BitmapFactory.decodeResource(context.getResources() , R.drawable.home_add_icon);
        // getView matches this URL to hide the close button and blank the title, and
        // Integer.MAX_VALUE is the value hasAddItem looks for on the last tile.
        NewTabItem addItem = new NewTabItem("Add", "chrome-native://add_ntp/",
                default_add, home_add, true, 0, Integer.MAX_VALUE, null);
        return addItem;
    }

    /**
     * Relies on the add tile being last; any last item with order Integer.MAX_VALUE counts as
     * the add tile.
     */
    public boolean hasAddItem() {
        if (items == null || items.size() == 0) {
            return false;
        }
        NewTabItem lastItem = items.get(items.size() - 1);
        return lastItem.order == Integer.MAX_VALUE;
    }

    public void removeAddItem() {
        if (!hasAddItem()) {
            return;
        }

        // hasAddItem has just confirmed that the last item is the add tile.
        items.remove(items.size() - 1);
        setItems(items);
    }

    public void addAddItem() {
        if(hasAddItem()) {
            return;
        }

        // Builds a fresh add tile rather than reusing the cached addTile.
        items.add(createAddItem());
        setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are. bind resets the close button, title and colors,
        // and reloads the favicon only when the URL differs.
        NewTabNativePageItem view = (NewTabNativePageItem) convertView;
        if (view == null) {
            view = (NewTabNativePageItem) LayoutInflater.from(context).inflate(R.layout.newtab_nativepage_item, parent, false);
        }
        NewTabItem item = (NewTabItem) getItem(position);
        view.setTag(item);
        view.layoutStyle = layoutStyle;
        boolean showCloseButton = this.editMode;
        if (TextUtils.equals(item.url, "chrome-native://add_ntp/")) {
            showCloseButton = false;
            item.title = "";
        }

        // showAddButton is passed as the useHomeTheme flag, so grids that have the add button take
        // the home theme's text color.
        view.bind(item, showCloseButton, removeClickListener, clickListener, longClickListener, showAddButton);
        return view;

    }

    interface ItemActionListener {
        void onItemLongClick(NewTabItem item);

        void onItemClick(NewTabItem item);

        void onItemRemoved(NewTabItem item);
    }
}
