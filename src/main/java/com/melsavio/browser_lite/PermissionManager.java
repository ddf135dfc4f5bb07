/*
 * Asks the user for runtime permissions and reacts to the answers an Activity passes back. For
 * storage, requestStoragePermissions records which of the phone-state and storage permissions are
 * missing in pendingPermissions and asks for them under code 0x68. The activity then forwards the
 * result to onRequestPermissionsResult, which does one of three things: shows a blocking dialog,
 * asks again for what is still pending through handler after 300 ms, or runs the caller's
 * Runnable. Camera requests use their own codes, and a granted 0x69 result opens ScannerActivity.
 * One lazily created instance keeps this state between calls.
 */
package com.melsavio.browser_lite;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import com.melsavio.browser_lite.util.DefaultBrowserHelper;
import com.melsavio.browser_lite.view.EditDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    private static PermissionManager instance;

    /**
     * Permissions from the latest storage request that are not yet granted. The list is cleared at
     * the start of each requestStoragePermissions and shrinks as grants arrive, so it spans one
     * request cycle.
     */
    private List<String> pendingPermissions = new ArrayList<>();

    /**
     * Message 11 (sent as 0x0b) asks again for the first still-pending permission under code 0x68,
     * so its answer returns through the same storage branch. removeMessages drops any duplicate
     * retry still queued.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11:
                    removeMessages(11);
                    requestPendingPermissions((Activity) msg.obj);
                    break;
            }
        }
    };

    private PermissionManager() {
    }

    /**
     * Creates the shared instance on the first call; there is no locking around the check.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    /**
     * Returns true only when a request was sent, so the caller should wait for the 0x68 result.
     * False means both permissions were already held or the device is below API 23, where there
     * are no runtime grants.
     */
    public boolean requestStoragePermissions(Activity activity) {
        pendingPermissions.clear();

        boolean result = false;
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> requestPermList = new ArrayList<>();
            requestPermList.add(Manifest.permission.READ_PHONE_STATE);
            requestPermList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            for (String perm : requestPermList) {
                if (!TextUtils.isEmpty(perm) && ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(perm);
                }
            }

            if (hasPendingPermissions()) {
                String[] requestPermArray = new String[pendingPermissions.size()];
                for (int i = 0; i < requestPermArray.length; i++) {
                    requestPermArray[i] = pendingPermissions.get(i);
                }
                ActivityCompat.requestPermissions(activity, requestPermArray, 0x68);
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true when the camera permission is already held. Otherwise it asks under 0x69 and
     * returns false, and a later grant opens ScannerActivity from onRequestPermissionsResult.
     */
    public boolean requestCameraPermission(Activity activity) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0x69);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Same check as requestCameraPermission but with code 0x6A, for which
     * onRequestPermissionsResult has no branch, so only the immediate true result can be acted on.
     */
    public boolean requestCameraPermissionForScan(Activity activity) {
        boolean result = false;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 0x6A);
        } else {
            result = true;
        }
        return result;
    }

    private boolean hasPendingPermissions() {
        return pendingPermissions != null && pendingPermissions.size() > 0;
    }

    private void requestPendingPermissions(Activity activity) {
        if (hasPendingPermissions()) {
            ActivityCompat.requestPermissions(activity, new String[]{pendingPermissions.get(0)}, 0x68);
        }
    }

    /**
     * For 0x68, granted entries are removed from pendingPermissions. Example: pending holds
     * phone-state and storage and both come back granted, so the list empties and runnable runs.
     * An empty result (permissions.length 0) leaves granted true and the list unchanged, so the
     * first pending permission is asked for again after 300 ms.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, final String[] permissions,
                                           int[] grantResults, final Runnable runnable) {
        switch (requestCode) {
            case 0x68:

                boolean granted = true;
                if (permissions.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        // a denied phone-state or storage permission blocks the app
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                                && (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)
                                || permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
                            granted = false;
                        } else {
                            if (pendingPermissions.contains(permissions[i])) {
                                pendingPermissions.remove(permissions[i]);
                            }
                        }
                    }
                }

                if (!granted) {
                    showPermissionDeniedDialog(activity);
                } else {
                    if (hasPendingPermissions()) {
                        // 0x0b is the 11 that handler checks for; the delay lets the finished
                        // system dialog close before the next one opens.
                        Message message = Message.obtain(handler, 0x0b, activity);
                        handler.sendMessageDelayed(message, 300);
                    } else {
                        runnable.run();
                    }
                }
                break;
            case 0x69:
                // Only the first entry is read because the 0x69 request asks for the camera alone.
                if (permissions.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        activity.startActivity(new Intent(activity, ScannerActivity.class));
                    }
                }
                break;
        }

    }

    /**
     * The dialog can't be cancelled, so the user must pick a button, and either button finishes
     * the activity. The settings button first opens the app settings for the package of the app's
     * own browser activity, if DefaultBrowserHelper finds one, else for this activity's package.
     */
    private void showPermissionDeniedDialog(final Activity activity) {
        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(activity);
        dialog.setTitleText(activity.getString(R.string.request_permission_title));
        dialog.setCancelable(false);
        dialog.setMessageText(activity.getString(R.string.request_permission_content));
        dialog.setCancelButton(activity.getString(R.string.string_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
        dialog.setOkButton(activity.getString(R.string.goto_settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ActivityInfo activityInfo = DefaultBrowserHelper.getInstance().findOwnBrowserActivity(activity);
                if (activityInfo != null) {
                    DefaultBrowserHelper.getInstance().openAppSettings(activity, activityInfo.packageName);
                } else {
                    DefaultBrowserHelper.getInstance().openAppSettings(activity, activity.getPackageName());
                }

                if (!activity.isFinishing()) {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }
}
