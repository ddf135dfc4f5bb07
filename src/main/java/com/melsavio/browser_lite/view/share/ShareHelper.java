/*
 * Builds one ACTION_SEND intent, asks the PackageManager which activities accept it, and lists
 * them in an AlertDialog through ShareTargetAdapter. Picking a row makes the intent explicit and
 * starts that one app, so no system chooser appears.
 */
package com.melsavio.browser_lite.view.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.R;

import java.util.List;

/**
 * Lists the apps that accept ACTION_SEND in a dialog and hands the page to the one chosen.
 */
public class ShareHelper {

    /**
     * Shares a page as text (its title and URL), or, with isImage, the image at imageUri.
     */
    public static void share(boolean isImage, final Activity activity, String title, String url, Uri imageUri) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        if (isImage) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        } else {
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(title) ? url : title + "\n" + url);
        }
        PackageManager packageManager = activity.getPackageManager();
        // Flags 0 means no filtering by default category. If nothing matches, the list is empty
        // and the dialog shows only its title.
        final List<ResolveInfo> targets = packageManager.queryIntentActivities(intent, 0);
        final ShareTargetAdapter adapter = new ShareTargetAdapter(activity, packageManager, targets);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.appmenu_share)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in the adapter built from targets.
                        ActivityInfo target = adapter.getItem(which).activityInfo;
                        // Setting the component on the same intent sends it straight to the chosen
                        // activity. A new intent is built on every share() call, so one share's
                        // choice never carries into the next.
                        intent.setComponent(new ComponentName(target.packageName, target.name));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
