/*
 * Wraps a single Dialog whose content is the logout_dialog layout. The constructor builds it and
 * keeps the check box, the setters only hand the caller's listeners to views inside it, and show
 * and dismiss pass straight to the Dialog. The same instance can be shown again, and its listeners
 * are kept between showings.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melsavio.browser_lite.R;

/**
 * Asks before logging out, with a box to keep the synced bookmarks on this device. btn_left
 * cancels, btn_right logs out; the screen that shows it sets what each does.
 */
public class LogoutDialog {
    private final Dialog dialog;
    private final CheckBox keepBookmarks;

    public LogoutDialog(Activity activity) {
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.logout_dialog);
        // Looked up once, so the listener given to setOnCheckedChangeListener and the reset in
        // show act on the same box. A CompoundButton reports only real changes, so show's
        // setChecked(false) reaches that listener only when the box was ticked.
        keepBookmarks = dialog.findViewById(R.id.logout_keep_bookmark);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        keepBookmarks.setOnCheckedChangeListener(listener);
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.btn_left).setOnClickListener(listener);
    }

    public void setRightClickListener(View.OnClickListener listener) {
        dialog.findViewById(R.id.btn_right).setOnClickListener(listener);
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
    }

    /** Every showing starts with the box unticked. */
    public void show() {
        keepBookmarks.setChecked(false);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
