/*
 * Lays the menu rows out vertically and gives each row accessibility actions to move it up, down,
 * to the top or bottom, or remove it. The actions offered depend on the row's position, the item
 * count and the adapter's lock flag. Performing one calls the adapter's moveItem or removeItem
 * and, if the action did something, saveAndRefreshMenu so the new order is stored. Action ids it
 * does not know are passed to LinearLayoutManager.
 */
package com.melsavio.browser_lite.Menusort;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melsavio.browser_lite.R;

/**
 * This {@link LinearLayoutManager} adds accessibility actions (move up/down/top/bottom, remove)
 * to the items in the list.
 */
public class MenuLinearLayoutManager extends LinearLayoutManager {

    private final Context context;
    private final MenuDragAdapter adapter;
    /**
     * Each action pairs an id resource with a localized label; the same ids are matched in
     * performAccessibilityActionForItem.
     */
    private final AccessibilityActionCompat moveUpAction;
    private final AccessibilityActionCompat moveDownAction;
    private final AccessibilityActionCompat moveTopAction;
    private final AccessibilityActionCompat moveBottomAction;
    private final AccessibilityActionCompat removeAction;

    public MenuLinearLayoutManager(final Context context, final MenuDragAdapter adapter) {

        super(context);
        this.context = context;
        this.adapter = adapter;

        moveUpAction = new AccessibilityActionCompat(
                R.id.action_drag_move_up, this.context.getString(R.string.action_drag_label_move_up));
        moveDownAction = new AccessibilityActionCompat(
                R.id.action_drag_move_down, this.context.getString(R.string.action_drag_label_move_down));

        moveTopAction = new AccessibilityActionCompat(
                R.id.action_drag_move_top, this.context.getString(R.string.action_drag_label_move_top));

        moveBottomAction = new AccessibilityActionCompat(
                R.id.action_drag_move_bottom, this.context.getString(R.string.action_drag_label_move_bottom));

        removeAction = new AccessibilityActionCompat(
                R.id.action_drag_remove, this.context.getString(R.string.action_drag_label_remove));
    }

    @Override
    public void onInitializeAccessibilityNodeInfoForItem(final RecyclerView.Recycler recycler, final RecyclerView.State state, final View host, final AccessibilityNodeInfoCompat info) {

        super.onInitializeAccessibilityNodeInfoForItem(recycler, state, host, info);
        // The layout manager's count comes from the adapter's getItemCount, which also recomputes
        // the adapter's drag flag.
        final int itemCount = getItemCount();
        final int position = getPosition(host);

        if (!adapter.isLocked()) {
            // With 3 items, row 0 gets down, bottom and remove; row 1 gets all five; row 2 gets
            // up, top and remove. A single row gets none.
            if (position > 0) {
                info.addAction(moveUpAction);
                info.addAction(moveTopAction);
            }

            if (position + 1 < itemCount) {
                info.addAction(moveDownAction);
                info.addAction(moveBottomAction);
            }

            if (itemCount > 1) {
                info.addAction(removeAction);
            }

        }
    }

    @Override
    public boolean performAccessibilityActionForItem(final RecyclerView.Recycler recycler, final RecyclerView.State state, final View host, final int action, final Bundle args) {

        // Set to false when the action would change nothing, such as moving the top row up; only
        // performed actions are saved.
        boolean performed = true;
        final int itemCount = getItemCount();
        final int position = getPosition(host);

        switch (action) {
            case R.id.action_drag_move_top: {
                if (position != 0) {
                    adapter.moveItem(position, 0);
                } else {
                    performed = false;
                }
            }
            break;

            case R.id.action_drag_move_bottom: {
                if (position != itemCount - 1) {
                    // With 4 items, row 1 moved to the bottom becomes moveItem(1, 3).
                    adapter.moveItem(position, itemCount - 1);
                } else {
                    performed = false;
                }
            }
            break;

            case R.id.action_drag_move_up: {
                if (position > 0) {
                    adapter.moveItem(position, position - 1);
                } else {
                    performed = false;
                }
            }
            break;

            case R.id.action_drag_remove: {
                // Same bound as removeItem's own check, so the last remaining row is reported as
                // not performed.
                if (itemCount > 1) {
                    adapter.removeItem(position);
                } else {
                    performed = false;
                }
            }
            break;

            case R.id.action_drag_move_down: {
                if (position + 1 < itemCount) {
                    adapter.moveItem(position, position + 1);
                } else {
                    performed = false;
                }
            }
            break;
            default: {
                // Unknown actions return the parent's result directly and skip the save below.
                return super.performAccessibilityActionForItem(recycler, state, host, action, args);
            }
        }

        if (performed) {
            adapter.saveAndRefreshMenu();
        }
        return performed;
    }
}
