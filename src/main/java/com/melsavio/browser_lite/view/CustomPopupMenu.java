/*
 * A transparent popup list of text items that reports taps as an item id plus a caller-set
 * payload. Items added through addItem are drawn by an inner adapter that tags each row with its
 * MenuItem and routes clicks to the popup's onClick. show places the popup inside a bounding rect,
 * shifting it up or left when it would overflow and picking the animation side to match. A static
 * field records the popup last shown and is reset on dismiss.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.BrowserUiController;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupMenu extends PopupWindow implements View.OnClickListener {
    private Context context;

    private List<MenuItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ListView listView;
    private int menuWidth;
    private Object payload;

    private ItemClickListener itemClickListener;
    private DismissListener dismissListener;

    /**
     * Set by show and reset to null by every dismiss, including a dismiss of a popup other than
     * the one it holds.
     */
    private static CustomPopupMenu current = null;

    public CustomPopupMenu(Context context) {
        super(context);
        this.context = context;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.custom_popup_list_window, null);
        setContentView(contentView);
        // The fixed width also drives the horizontal overflow check in show.
        menuWidth = (int) context.getResources().getDimension(R.dimen.custom_pop_menu_width);
        setWidth(menuWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        listView = contentView.findViewById(R.id.list_content);
        listView.setAdapter(adapter);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        // Touches outside the popup close it and are consumed; all others pass through to the
        // list.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }

                return false;
            }
        });
        setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
    }

    /**
     * The dismiss listener fires on every dismiss, including the one show performs when reopening
     * an open popup.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        current = null;
    }

    /**
     * The height comes from measuring the list, bounded by the browser content area size, rather
     * than from the WRAP_CONTENT value set earlier.
     */
    @Override
    public int getHeight() {
        Point point = BrowserUiController.getInstance(null).getContentSize();
        listView.measure(View.MeasureSpec.makeMeasureSpec(point.x, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(point.y, View.MeasureSpec.AT_MOST));
        return listView.getMeasuredHeight();
    }

    /**
     * label is a string resource id and id is the value handed to the click listener; duplicates
     * are kept, in insertion order.
     */
    public void addItem(int label, int id) {
        MenuItem item = new MenuItem();
        item.labelRes = label;
        item.id = id;
        items.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * The payload is passed unchanged with every item click until it is replaced.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Returns without showing if anchor is null, its Activity is finishing, or rect is null; the
     * anchor's context must be an Activity. rect.right and rect.bottom act as the available width
     * and height. Example: width 1080, menuWidth 300, x 900 gives 1200 > 1080, so finalX is 780
     * with the right-side animation; height 1920, y 1800 and a 400 px list give finalY 1520.
     */
    public void show(View anchor, final int x, final int y, final Rect rect) {
        if (anchor == null || ((Activity) anchor.getContext()).isFinishing()) {
            return;
        }
        if (rect == null) {
            return;
        }
        if (isShowing()) {
            dismiss();
        }
        int finalY = y;
        int width = rect.right;
        int height = rect.bottom;
        if (height < (y + getHeight())) {
            finalY = height - getHeight();
        }
        int finalX = x;
        int styleId;
        if (width < (x + menuWidth)) {
            styleId = R.style.popwindow_anim_style_right;
            finalX = width - menuWidth;
        } else {
            styleId = R.style.popwindow_anim_style_left;
        }
        setAnimationStyle(styleId);
        showAtLocation(anchor, Gravity.NO_GRAVITY, finalX, finalY);
        getContentView().setVisibility(View.VISIBLE);
        current = this;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * The listener runs at once, while the popup closes 50 ms later; the MenuItem comes from the
     * tag the adapter set on the row.
     */
    @Override
    public void onClick(View v) {
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 50);
        MenuItem item = (MenuItem) v.getTag();
        if (itemClickListener != null) {
            itemClickListener.onItemClick(item.id, payload);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int id, Object payload);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public static final class MenuItem {
        int labelRes;
        int id;
    }

    /**
     * getItemId returns the position; the menu id lives in the MenuItem. Reused row views get
     * their text, tag and click listener set again for each position.
     */
    private BaseAdapter adapter = new BaseAdapter() {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItem item = items.get(position);
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.custom_popup_list_item, null);
            } else {
                view = convertView;
            }

            ((TextView) view).setText(item.labelRes);
            view.setTag(item);
            view.setOnClickListener(CustomPopupMenu.this);

            return view;
        }
    };
}
