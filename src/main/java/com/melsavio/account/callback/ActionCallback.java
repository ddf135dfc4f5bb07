/*
 * Declares the two outcomes, confirm or cancel, that a dialog's caller handles.
 */
package com.melsavio.account.callback;

/**
 * The answer to a confirmation dialog.
 */
public interface ActionCallback {
    void onConfirm();

    void onCancel();
}
