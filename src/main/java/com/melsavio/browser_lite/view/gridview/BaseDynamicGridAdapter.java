/*
 * The base adapter for DynamicGridView. It holds the live item list and a separate copy of the
 * order the list had at setItems time. The grid calls reorderItems during a drag to rotate items
 * within the live list, and removeItem deletes from both lists. Subclasses supply getView.
 */
package com.melsavio.browser_lite.view.gridview;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter of a DynamicGridView. It shows the list handed to setItems itself, so a drag reorders
 * that list in place, while getOriginalItems keeps the order the list had when it was set.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private List<Object> items = new ArrayList<>();
    private final List<Object> originalItems = new ArrayList<>();
    private int columnCount;

    protected BaseDynamicGridAdapter(Context context, int columnCount) {
        this.columnCount = columnCount;
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<?> items) {
        // The caller's list is used directly rather than copied, so reorders also appear in it.
        this.items = (List<Object>) items;
        originalItems.clear();
        // originalItems is a separate list, so later reorders leave it unchanged.
        originalItems.addAll(items);
        notifyDataSetChanged();
    }

    public List<Object> getOriginalItems() {
        return originalItems;
    }

    public void removeItem(Object item) {
        // List.remove(Object) removes only the first equal item from each list.
        items.remove(item);
        originalItems.remove(item);
        notifyDataSetChanged();
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        notifyDataSetChanged();
    }

    /**
     * Dragging needs at least two items to reorder.
     */
    public boolean isDragEnabled() {
        return items.size() > 1;
    }

    void reorderItems(int from, int to) {
        if (from < to) {
            // Moving forward rotates the slice from..to left by one, so the item at from lands at
            // to and the others shift back. For example, A B C D with from 0 and to 2 gives B C A
            // D.
            Collections.rotate(items.subList(from, to + 1), -1);
        } else {
            // Moving back rotates the slice to..from right by one. For example, A B C D with from
            // 3 and to 1 gives A D B C.
            Collections.rotate(items.subList(to, from + 1), 1);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }
}
