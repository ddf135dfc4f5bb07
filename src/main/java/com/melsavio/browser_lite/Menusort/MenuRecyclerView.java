/*
 * A RecyclerView that saves the menu order and refreshes the wrench menu each time a finger lifts,
 * so the order left by a drag-and-drop is stored on release, before the usual touch handling runs.
 */
package com.melsavio.browser_lite.Menusort;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

class MenuRecyclerView extends RecyclerView {

    public MenuRecyclerView(Context context) {

        super(context);
    }

    public MenuRecyclerView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public MenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Any lift triggers the save, including a tap that moved nothing.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The cast requires the attached adapter to be a MenuDragAdapter.
            MenuDragAdapter adapter = (MenuDragAdapter) getAdapter();
            if (adapter != null) {
                adapter.saveAndRefreshMenu();
            }
        }
        return super.onTouchEvent(ev);
    }
}
