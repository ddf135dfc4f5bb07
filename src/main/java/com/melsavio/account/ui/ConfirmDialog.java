/*
 * Builds an alert dialog whose message embeds the account string, and shares its button wiring
 * with VerifyDialog through the package-level answeredBy builder. One listener serves both
 * buttons, so the callback hears onConfirm for the positive button and onCancel for any other
 * button.
 */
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

    public ConfirmDialog(Context context, String account, ActionCallback callback) {
        // The account is passed as a format argument, so the account_registered_tip string needs a
        // placeholder for it.
        dialog = answeredBy(context, callback)
                .setMessage(context.getString(AppResources.StringRes.account_registered_tip, account))
                .create();
    }

    /**
     * A dialog builder whose OK button confirms and whose cancel button cancels the callback.
     */
    static AlertDialog.Builder answeredBy(Context context, final ActionCallback callback) {
        // One listener is given to both buttons; the which argument is what tells them apart.
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Only button clicks reach this listener; closing the dialog with the back key or
                // an outside touch does not call it.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    callback.onConfirm();
                } else {
                    callback.onCancel();
                }
            }
        };
        return new AlertDialog.Builder(context)
                .setPositiveButton(android.R.string.ok, answer)
                .setNegativeButton(android.R.string.cancel, answer);
    }

    public void show() {
        dialog.show();
    }
}
