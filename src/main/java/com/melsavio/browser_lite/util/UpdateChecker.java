/*
 * Runs an app update check and, when an update is found, shows a dialog whose button choice is
 * passed back to the updater. checkForUpdate replaces any spinner still showing, installs a
 * listener on the shared AppUpdater instance and then starts the check. Each callback clears that
 * listener, and the failure and found callbacks also dismiss the spinner. UpdateFoundDialog reads
 * the package size and download state from the updater and reports the user's choice together with
 * the delta and already-downloaded flags.
 */
package com.melsavio.browser_lite.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.appupdate.AppUpdater;
import com.melsavio.appupdate.UpdateInfo;
import com.melsavio.browser_lite.R;

import java.io.File;

/**
 * Runs an update check through the shared AppUpdater. It shows a spinner only when manual is
 * true, and opens a dialog when an update is found.
 */
public class UpdateChecker {
    /**
     * The callbacks read this field rather than a local, so they dismiss whichever spinner the
     * most recent check created.
     */
    private ProgressDialog progressDialog;

    public static final String TAG = UpdateChecker.class.getName();


    public void checkForUpdate(final Context context, final boolean manual) {
        // A spinner left over from an earlier check is closed before a new one replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        ProgressDialog dialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIcon(R.mipmap.app_icon);
        dialog.setTitle(R.string.settings_check_for_update);
        dialog.setMessage(context.getString(R.string.update_checking_for_update));

        progressDialog = dialog;

        final AppUpdater updater = AppUpdater.getInstance(context);
        // Setting a listener replaces any listener from an earlier check on the shared instance,
        // and each callback below clears it so that one check reports once.
        updater.setUpdateListener(new AppUpdater.UpdateListener() {
            @Override
            public void onFailure(int status, String errMsg) {
                updater.setUpdateListener(null);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Silent checks, which the user did not ask for, report nothing on
                // failure.
                if (manual) {
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                updater.setUpdateListener(null);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (manual) {
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                }
            }

            // A prepared result only detaches the listener; the spinner is left as it is.
            @Override
            public void onPrepared(UpdateInfo info) {
                updater.setUpdateListener(null);
            }

            @Override
            public boolean isPersistent() {
                return true;
            }

            @Override
            public void onUpdateFound(UpdateInfo updateInfo) {
                updater.setUpdateListener(null);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showUpdateDialog(context, updateInfo);
            }
        });

        // The manual flag also goes to the updater, and only manual checks show the spinner or
        // failure toasts.
        updater.checkUpdate(manual);
        if (manual) {
            progressDialog.show();
        }
    }

    public static void showUpdateDialog(Context context, UpdateInfo info) {
        // A destroyed or finishing activity no longer has a usable window for a dialog, so nothing
        // is shown in that case; contexts that are not activities are not checked.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return;
            }
        }
        UpdateFoundDialog dlg = new UpdateFoundDialog(context, info);
        dlg.show();
    }

    /**
     * Dialog showing the new version, package size and release notes, with cancel and update-now
     * buttons. Its result is a choice code plus two flags, sent to AppUpdater.applyChoice.
     * Touching outside the dialog does not cancel it.
     */
    static class UpdateFoundDialog extends Dialog implements View.OnClickListener {
        // 1 = download now, 2 = cancel, 3 = ignore this version
        private int choice = 2;

        private TextView versionText;
        private TextView sizeText;
        private TextView contentText;
        private CheckBox ignoreCheckBox;

        private boolean isDeltaUpdate = false;
        private boolean alreadyDownloaded = false;

        public UpdateFoundDialog(@NonNull Context context, UpdateInfo info) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_update_found);
            setCanceledOnTouchOutside(false);
            bindViews();
            bindUpdateInfo(context, info);
        }

        private void bindUpdateInfo(Context context, UpdateInfo info) {
            versionText.setText(context.getString(R.string.latest_version, info.versionName));
            // The size shown belongs to the package the updater will use: the delta package when
            // canUseDelta allows it, otherwise the full package.
            isDeltaUpdate = AppUpdater.getInstance(context).canUseDelta(info);
            long size = isDeltaUpdate ? info.deltaPackage.size : info.fullPackage.size;

            File file = AppUpdater.getDownloadFile(context, info, isDeltaUpdate);
            String sizeTxt = SizeFormatter.formatSize(size);
            contentText.setText(Html.fromHtml(info.content));
            contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
            // When the file for that package needs no download, a note is added to the size text
            // and alreadyDownloaded is set for the choice bundle.
            boolean needsDownload = AppUpdater.getInstance(context).needsDownload(info, isDeltaUpdate, file);
            if (!needsDownload) {
                sizeTxt += context.getString(R.string.app_update_dlg_tip_file_already_downloaded);
                sizeText.setText(context.getString(R.string.package_size, sizeTxt));
                alreadyDownloaded = true;
            } else {
                sizeText.setText(context.getString(R.string.package_size, sizeTxt));
            }
        }

        private void bindViews() {
            versionText = findViewById(R.id.latest_version);
            sizeText = findViewById(R.id.package_size);
            contentText = findViewById(R.id.update_content);
            ignoreCheckBox = findViewById(R.id.ignore_this_version);

            findViewById(R.id.dialog_update_found_cancel).setOnClickListener(this);
            findViewById(R.id.dialog_update_right_now).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.dialog_update_found_cancel) {
                choice = ignoreCheckBox.isChecked() ? 3
                        : 2;
            } else if (v.getId() == R.id.dialog_update_right_now) {
                // With no network, the dialog closes without calling applyChoice, so the updater
                // receives no choice at all.
                if (!AppUtils.isNetworkAvailable(getContext())) {
                    dismiss();
                    return;
                }
                choice = 1;
            }
            // Only the two buttons have this listener, so choice has been set by either branch
            // before this point.
            Bundle bundle = new Bundle();
            bundle.putBoolean("app_update_file_already_downloaded", alreadyDownloaded);
            bundle.putBoolean("app_update_is_delta_update", isDeltaUpdate);
            AppUpdater.getInstance(getContext()).applyChoice(choice, bundle);
            dismiss();
        }
    }
}
