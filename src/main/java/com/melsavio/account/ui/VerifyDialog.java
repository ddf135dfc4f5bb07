/*
 * Builds a confirm/cancel alert from ConfirmDialog.answeredBy with the tip and target on two
 * lines, and keeps it so callers can show it and later dismiss it.
 */
package com.melsavio.account.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.melsavio.account.callback.ActionCallback;

/**
 * Asks the user to confirm the phone number or e-mail address a verification code goes to.
 */
public class VerifyDialog {
    private final AlertDialog dialog;

    public VerifyDialog(Context context, String title, String tip, String target, boolean cancelable,
                        ActionCallback callback) {
        dialog = ConfirmDialog.answeredBy(context, callback)
                .setTitle(title)
                .setMessage(tip + "\n" + target)
                .setCancelable(cancelable)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
