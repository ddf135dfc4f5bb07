/*
 * Lets the user reorder the menu by dragging rows in a list. The items are read from PrefStore
 * under "menu_sort" and handed to MenuDragAdapter, which is attached to the RecyclerView together
 * with a layout manager built on the same adapter. The title is built from two string resources
 * with the drag icon inserted inline between them.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.melsavio.browser_lite.Menusort.MenuDragAdapter;
import com.melsavio.browser_lite.Menusort.MenuLinearLayoutManager;
import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.view.toolbar.MenuItem2;

import java.util.ArrayList;
import java.util.List;

public class MenuSortActivity extends Activity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private MenuDragAdapter adapter;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_sort);
        List<MenuItem2> menuItems = loadMenuItems();
        adapter = new MenuDragAdapter(MenuSortActivity.this, menuItems);
        recyclerView = findViewById(R.id.dragList);
        findViewById(R.id.back).setOnClickListener(this);

        // The layout manager is given the adapter as well, and attachRecyclerView runs before
        // setAdapter.
        MenuLinearLayoutManager layoutManager = new MenuLinearLayoutManager(MenuSortActivity.this, adapter);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter.attachRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);

        titleText = findViewById(R.id.txt_first);
        Bitmap bitmap = BitmapFactory.decodeResource(
                getResources(),R.drawable.menu_sort_drag_icon);
        ImageSpan imageSpan = new ImageSpan(this,bitmap, ImageSpan.ALIGN_BASELINE);
        // The span covers all four characters of the placeholder, 0 to 4, so the icon is drawn in
        // place of the word and aligned to the text baseline.
        SpannableString spannableString = new SpannableString("icon");
        spannableString.setSpan(imageSpan,0,4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.append(getResources().getString(R.string.menu_sort_explain_first_half));
        titleText.append(spannableString);
        titleText.append(getResources().getString(R.string.menu_sort_explain_second_half));
    }

    private List<MenuItem2> loadMenuItems() {
        PrefStore prefStore = PrefStore.getInstance(this, getPackageName());
        // The stored list is read as a raw ArrayList, and its element type is not checked.
        return prefStore.getObject("menu_sort", ArrayList.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
