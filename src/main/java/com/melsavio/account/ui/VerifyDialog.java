package com.melsavio.account.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melsavio.account.callback.ActionCallback;

/**
 * Asks the user to confirm the phone number or e-mail address a verification code goes to.
 */
public class VerifyDialog {
    private final AlertDialog dialog;

    public VerifyDialog(Context context, String title, String tip, String target, boolean cancelable,
                        final ActionCallback callback) {
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(tip + "\n" + target)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onCancel();
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
