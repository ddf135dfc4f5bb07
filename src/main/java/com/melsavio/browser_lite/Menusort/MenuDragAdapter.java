/*
 * Backs the reorderable menu list: each MenuItem2 is bound to a DragCell by looking up its title
 * and icon resources by name, and rows are reordered by dragging their handle through an
 * ItemTouchHelper. Moves and removals change the shared items list in place, and
 * saveAndRefreshMenu writes that list to preferences and refreshes the toolbar's wrench menu. The
 * touch helper acts only after attachRecyclerView has been called. Whether a handle may start a
 * drag is kept in dragEnabled, which is recomputed on each getItemCount call from the item count
 * and the lock flag.
 */
package com.melsavio.browser_lite.Menusort;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.view.ToolBar;
import com.melsavio.browser_lite.view.toolbar.MenuItem2;
import com.melsavio.browser_lite.view.toolbar.WrenchMenu;

import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that allows drag and drop of its items.
 */
public class MenuDragAdapter extends RecyclerView.Adapter<MenuDragAdapter.DragCellHolder> {

    /**
     * Held by reference, so moves and removals change the caller's list, which is also what
     * saveAndRefreshMenu stores.
     */
    private final List<MenuItem2> items;
    private final Context context;
    private final ItemTouchHelper itemTouchHelper;
    private RecyclerView recyclerView = null;
    private boolean locked = false;
    /**
     * Read by every holder's touch listener; it is only written as a side effect of getItemCount.
     */
    private boolean dragEnabled = true;

    public MenuDragAdapter(Context context, List<MenuItem2> items) {

        this.items = items;
        this.context = context;

        final float ELEVATION_DP = 8f;
        // Converts 8 dp to pixels for the current screen, e.g. 16 px at a density of 2.0.
        final float elevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                ELEVATION_DP, context.getResources().getDisplayMetrics());

        // Drag directions are UP and DOWN and swipe directions are 0, so rows move only vertically
        // and a swipe never starts.
        final ItemTouchHelper.Callback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            // Pending elevation change: -1 none, 1 lift the dragged row, 0 lay it flat again; set
            // in onSelectedChanged and applied and cleared in onChildDraw.
            private int elevationState = -1;

            @Override
            public boolean onMove(final RecyclerView recyclerView, final RecyclerView.ViewHolder source,
                                  final RecyclerView.ViewHolder target) {

                // Returning true tells the helper the move happened, so later moves are measured
                // from the target position.
                moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int direction) {

                // Ignore swipe actions.
            }

            @Override
            public void onChildDraw(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder,
                                    final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                // The change is applied on the next draw of a row and then reset to -1, so each
                // selection change sets the elevation once.
                if (elevationState != -1) {
                    // setElevation is only available from API 21, so older devices show no lift.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        viewHolder.itemView.setElevation(elevationState == 1 ? elevation : 0f);
                    }
                    elevationState = -1;
                }
            }

            @Override
            public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    elevationState = 1;
                } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    elevationState = 0;
                }
            }

            @Override
            public int interpolateOutOfBoundsScroll(RecyclerView recyclerView,
                                                    int viewSize, int viewSizeOutOfBounds, int totalSize, long msSinceStartScroll) {
                int standardSpeed = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds,
                        totalSize, msSinceStartScroll);
                // Scroll a little faster in the drag direction
                if ((int) Math.signum(viewSizeOutOfBounds) > 0) {
                    standardSpeed += 10;
                } else {
                    standardSpeed -= 10;
                }
                return standardSpeed;
            }
        };

        itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
    }

    @Override
    public void onBindViewHolder(final MenuDragAdapter.DragCellHolder holder, final int position) {

        bindHolder(holder,position);
    }

    @Override
    public MenuDragAdapter.DragCellHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        return createHolder(parent,viewType);
    }

    public void attachRecyclerView(final RecyclerView recyclerView) {

        this.recyclerView = recyclerView;
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public DragCellHolder createHolder(final ViewGroup parent, final int viewType) {

        // The cast requires the root of drag_cell to be a DragCell; attachToRoot is false because
        // the RecyclerView adds the view itself.
        final DragCell cell = (DragCell) LayoutInflater.from(context).inflate(R.layout.drag_cell, parent, false);
        return new DragCellHolder(cell);
    }

    public void bindHolder(MenuDragAdapter.DragCellHolder holder, final int position) {

        final MenuItem2 item = items.get(position);
        final DragCell cell = holder.getCell();

        String iconKey = item.getIconKey();
        String titleKey = item.getTitleKey();

        // MenuItem2 stores resource names, not ids, so both are looked up by name in this package;
        // an unknown name yields 0.
        int titleId = context.getResources().getIdentifier(titleKey, "string",
                context.getPackageName());
        int iconId = context.getResources().getIdentifier(iconKey, "drawable",
                context.getPackageName());

        ImageView img = cell.getImg();
        TextView txt = cell.getTxtName();
        // The text is set only when both the view and the title's string exist; getIdentifier
        // gives 0 for a name without a resource.
        if (txt != null && titleKey != null && titleId != 0) {
            txt.setText(titleId);
        }

        // With no matching drawable the image view is left as it was.
        if (iconId != 0) {
            img.setImageResource(iconId);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int itemCount = 0;
        if (items != null) {
            itemCount = items.size();
        }

        // Fewer than two rows leaves nothing to reorder, so drag is switched off; e.g. after a
        // removal takes the list from 2 to 1, the next count call disables the handles.
        if ((itemCount < 2) || locked) {
            setDragEnabled(false);
        } else {
            setDragEnabled(true);
        }
        return itemCount;
    }

    /**
     * Changes the position of an item in the list based on drag and drop events.
     *
     * @param fromPosition The start position of the item being dragged.
     * @param toPosition   The position the starting item has been moved to in the list UI.
     */
    void moveItem(final int fromPosition, final int toPosition) {
        // Adapter positions are -1 (NO_POSITION) for holders not yet laid out, so such moves are
        // logged and dropped.
        if (fromPosition >= 0 && toPosition >= 0) {
            // Remove then insert shifts the rows in between: moving 1 to 3 in [A,B,C,D,E] gives
            // [A,C,D,E], then [A,C,D,B,E].
            MenuItem2 item = items.get(fromPosition);
            items.remove(fromPosition);
            items.add(toPosition, item);
        } else {
            Log.e("MenuDragAndDropAdapter", String.format(Locale.US, "Negative position in onItemMove %d -> %d", fromPosition, toPosition));
            return;
        }
        // The notifications and the stats event run only when the list was changed.
        notifyItemChanged(fromPosition);
        notifyItemChanged(toPosition);
        notifyItemMoved(fromPosition, toPosition);
        StatsHelper.logEventWithValues("key_sort_change", "fromPosition:" + fromPosition,
                "toPosition:" + toPosition);
    }

    /**
     * Read by the layout manager to decide whether to offer any accessibility actions.
     */
    boolean isLocked() {
        return locked;
    }

    /**
     * Removes an item from the data and updates UI + RecyclerView.
     *
     * @param which An integer corresponding to the index in the dataset of the item to remove.
     */
    void removeItem(final int which) {
        // At least one item is always kept: with one item, or an index outside 0..size-1, nothing
        // changes. Nothing is saved here; callers call saveAndRefreshMenu afterwards.
        final int itemsSize = items.size();
        if (itemsSize > 1) {
            if (which >= 0 && which < itemsSize) {
                items.remove(which);
                this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stores the current order under "menu_sort" in the store named after the package, then
     * refreshes the wrench menu when both the toolbar and the menu exist.
     */
    public void saveAndRefreshMenu() {
        final String MENU_SORT_KEY = "menu_sort";
        PrefStore.getInstance(context, context.getPackageName())
                .putList(MENU_SORT_KEY, items);
        // The context given to the constructor must be an Activity for this cast to succeed.
        ToolBar toolbar = BrowserUiController.getInstance((Activity)context).getToolBar();
        if (toolbar != null) {
            WrenchMenu wrenchMenu = toolbar.getWrenchMenu();
            if (wrenchMenu != null) {
                wrenchMenu.refresh();
            }
        }
    }

    private void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * View holder whose drag handle starts drag events when touched.
     */
    class DragCellHolder extends RecyclerView.ViewHolder implements View.OnTouchListener {
        private final DragCell cell;

        public DragCellHolder(final DragCell cell) {
            super(cell);
            this.cell = cell;
            final ImageView dragHandle = this.cell.getDragHandle();
            // Only the handle listens, so a drag can start from the handle alone and not from the
            // rest of the row.
            dragHandle.setOnTouchListener(this);
        }

        public DragCell getCell() {
            return cell;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // A drag starts right on the first touch, with no long press, but only while
            // dragEnabled is set.
            if (dragEnabled) {
                final int action = MotionEventCompat.getActionMasked(event);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        itemTouchHelper.startDrag(this);
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the handle's usual touch handling
            // still runs.
            return false;
        }
    }
}
