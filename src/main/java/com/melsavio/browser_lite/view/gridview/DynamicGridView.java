/*
 * A GridView whose cells can be dragged into a new order. startEditMode takes a bitmap of the
 * touched cell, hides the cell and starts a drag. onTouchEvent moves that picture with the finger,
 * and moveToFinger has the BaseDynamicGridAdapter reorder its items each time the picture's centre
 * enters another cell. endDrag and cancelDrag finish the drag. The drag state is hoverCell, which
 * is non-null while dragging, together with startPosition, mobilePosition and the finger positions
 * taken from the touch stream.
 */
package com.melsavio.browser_lite.view.gridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

/**
 * A GridView whose cells can be dragged into a new order. startEditMode picks up the cell at a
 * position while the finger is down; the cell then follows the finger over the grid, the cells in
 * between shift to make room, and lifting the finger drops it and tells the OnDropListener. The
 * last cell stays in place. The adapter must be a BaseDynamicGridAdapter.
 */
public class DynamicGridView extends GridView {

    public interface OnDropListener {
        void onDrop();
    }

    private OnDropListener onDropListener;
    /**
     * Stays true after a drag ends until stopEditMode is called; startEditMode sets it even when
     * no drag can start.
     */
    private boolean editMode = false;

    /**
     * The snapshot of the dragged cell; it is non-null exactly while a drag is going on.
     */
    private BitmapDrawable hoverCell;
    private final Rect hoverBounds = new Rect();
    /**
     * The cell's bounds when it was picked up; hoverBounds is these bounds shifted by the finger's
     * travel from downX and downY.
     */
    private final Rect hoverStartBounds = new Rect();
    private int startPosition = INVALID_POSITION;
    /**
     * The adapter position the dragged item occupies now. startPosition is where it came from,
     * which cancelDrag uses to undo the drag.
     */
    private int mobilePosition = INVALID_POSITION;
    private int downX;
    private int downY;
    /**
     * The last finger position seen by onTouchEvent. startEditMode takes it as the drag's start
     * point, so it must be called while a touch is under way, for example from a long click.
     */
    private int lastX;
    private int lastY;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener listener) {
        this.onDropListener = listener;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Enters edit mode and starts dragging the cell at position from where the finger is.
     */
    public void startEditMode(int position) {
        editMode = true;
        // The last item, and any position past it, is never picked up.
        if (position == INVALID_POSITION || position >= getAdapter().getCount() - 1) {
            return;
        }
        // getChildAt counts only the visible cells, so the adapter position is offset by the first
        // visible one. A position off screen gives null and no drag.
        View cell = getChildAt(position - getFirstVisiblePosition());
        if (cell == null || cell.getWidth() <= 0 || cell.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(cell.getWidth(), cell.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the cell into the bitmap as it looks now, before it is hidden.
        cell.draw(new Canvas(bitmap));
        hoverCell = new BitmapDrawable(getResources(), bitmap);
        hoverStartBounds.set(cell.getLeft(), cell.getTop(), cell.getRight(), cell.getBottom());
        hoverBounds.set(hoverStartBounds);
        hoverCell.setBounds(hoverBounds);
        downX = lastX;
        downY = lastY;
        startPosition = position;
        mobilePosition = position;
        // Only the moving picture shows the item; layoutChildren keeps its cell hidden after each
        // relayout.
        cell.setVisibility(INVISIBLE);
        invalidate();
    }

    /**
     * Leaves edit mode; a drag still going on ends where it is, without a drop.
     */
    public void stopEditMode() {
        endDrag();
        editMode = false;
    }

    /**
     * Ends a drag without a drop and puts the dragged cell back where the drag started.
     */
    public void cancelDrag() {
        // Moving the item from where it is now back to startPosition undoes all of this drag's
        // reorders in one rotation.
        if (hoverCell != null && mobilePosition != startPosition) {
            getDynamicAdapter().reorderItems(mobilePosition, startPosition);
        }
        endDrag();
    }

    private boolean isDragging() {
        return hoverCell != null;
    }

    private BaseDynamicGridAdapter getDynamicAdapter() {
        return (BaseDynamicGridAdapter) getAdapter();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While dragging, the grid takes every touch from its cells, so the touches reach
        // onTouchEvent.
        return isDragging() || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stored even when no drag is running, because startEditMode reads them when a drag begins
        // in the middle of a touch.
        lastX = (int) event.getX();
        lastY = (int) event.getY();
        if (!isDragging()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The picture moves by the finger's travel since the drag began. For example, if
                // the cell's top left was (160, 240) when the finger was at (200, 300), a finger
                // at (260, 310) puts the picture's top left at (220, 250).
                hoverBounds.offsetTo(hoverStartBounds.left + lastX - downX, hoverStartBounds.top + lastY - downY);
                hoverCell.setBounds(hoverBounds);
                moveToFinger();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // A drop keeps the new order, and the listener can read it from the adapter.
                endDrag();
                if (onDropListener != null) {
                    onDropListener.onDrop();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                break;
        }
        return true;
    }

    /**
     * Moves the dragged item to the cell under the centre of the dragged picture.
     */
    private void moveToFinger() {
        // Uses the picture's centre rather than the finger, so the item moves once the centre of
        // the picture crosses into another cell.
        int target = pointToPosition(hoverBounds.centerX(), hoverBounds.centerY());
        int last = getAdapter().getCount() - 1;
        // Points between cells, the item's current cell and the last cell give no move.
        if (target == INVALID_POSITION || target == mobilePosition || target >= last) {
            return;
        }
        getDynamicAdapter().reorderItems(mobilePosition, target);
        // After reorderItems the dragged item sits at target, and layoutChildren keeps that cell
        // invisible.
        mobilePosition = target;
    }

    private void endDrag() {
        if (hoverCell == null) {
            return;
        }
        hoverCell = null;
        startPosition = INVALID_POSITION;
        mobilePosition = INVALID_POSITION;
        // Shows every cell again, including the one hidden for the drag.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // The dragged item is drawn by the hover picture, so its cell stays empty wherever it is.
        for (int i = 0; i < getChildCount(); i++) {
            // mobilePosition follows the item, so after a reorder a different child is hidden.
            boolean dragged = isDragging() && getFirstVisiblePosition() + i == mobilePosition;
            getChildAt(i).setVisibility(dragged ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverCell != null) {
            hoverCell.draw(canvas);
        }
    }
}
