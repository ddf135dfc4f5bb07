/*
 * Serves as a small hub screen. Creating it records in prefs that the customisation entry was
 * visited, makes the already-built toolbar redraw its red dot and refresh its wrench menu, and
 * then wires the back button and the two entries that open the home customisation and menu order
 * screens.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.view.ToolBar;

/**
 * Opened by the wrench menu's custom tile. Leads to the home customisation and to the menu order,
 * and clears the custom red point once it has been seen.
 */
public class CustomActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);
        PrefsUtil.putInt(this, "show_custom_red_point", 1);
        // The toolbar and the menu's custom tile drop their red points now, not at the next start.
        ToolBar toolBar = BrowserUiController.getInstance(this).getToolBar();
        // With no toolbar nothing is refreshed now, but the pref written above still holds for the
        // next start.
        if (toolBar != null) {
            toolBar.updateRedDot();
            toolBar.getWrenchMenu().refresh();
        }
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.custom_home_entry).setOnClickListener(this);
        findViewById(R.id.custom_menu_sort_entry).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. Each entry screen opens on top of this one, which stays in the
        // back stack, while back leaves this screen.
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.custom_home_entry:
                startActivity(new Intent(this, CustomHomeActivity.class));
                break;
            case R.id.custom_menu_sort_entry:
                startActivity(new Intent(this, MenuSortActivity.class));
                break;
            default:
                break;
        }
    }
}
