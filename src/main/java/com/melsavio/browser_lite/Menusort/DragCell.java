/*
 * A row view for the menu sort list, inflated from a layout, that finds its icon, name and
 * drag-handle children by id once inflation finishes and keeps them in fields. The adapter reads
 * them through the getters to bind data and to attach the drag listener.
 */
package com.melsavio.browser_lite.Menusort;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

/**
 * Row layout of the menu sort list holding an icon, a name and a drag handle.
 */
public class DragCell extends RelativeLayout {

    /**
     * All three references stay null until onFinishInflate runs, so a cell built in code rather
     * than inflated has none of them.
     */
    private ImageView img;
    private TextView txtName;
    private ImageView dragHandle;
    public DragCell(Context context) {

        super(context);
    }

    public DragCell(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public DragCell(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        img = findViewById(R.id.img);
        txtName = findViewById(R.id.txt_name);
        dragHandle = findViewById(R.id.dragHandle);
    }

    public ImageView getImg() {
        return img;
    }

    /**
     * Replaces only the reference held here; the view hierarchy itself is left as it is.
     */
    public void setImg(ImageView img) {
        this.img = img;
    }

    public TextView getTxtName() {
        return txtName;
    }

    public void setTxtName(TextView txtName) {
        this.txtName = txtName;
    }

    public ImageView getDragHandle() {
        return dragHandle;
    }

    public void setDragHandle(ImageView dragHandle) {
        this.dragHandle = dragHandle;
    }
}
