package com.melsavio.account.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.melsavio.account.AppResources;
import com.melsavio.account.callback.ActionCallback;

/**
 * Tells the user the account is registered already and asks whether to sign in to it.
 */
public class ConfirmDialog {
    private final AlertDialog dialog;

    public ConfirmDialog(Context context, String account, final ActionCallback callback) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(AppResources.StringRes.account_registered_tip, account))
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
}
