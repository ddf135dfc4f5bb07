/*
 * Checks and requests default-browser status for this app through a singleton created on the first
 * getInstance call. requestDefaultBrowser opens the platform resolver with a probe http URL and a
 * "DefaultBrowser" extra. When that intent reaches the app, handleDefaultBrowserResult recognises
 * it and calls isDefaultBrowser with findOwnBrowserActivity's result to toast success or failure.
 * countBrowserCandidates feeds isDefaultBrowser, and the probe URL must be the same string in all
 * four places.
 */
package com.melsavio.browser_lite.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.browser_lite.MainActivity;
import com.melsavio.browser_lite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置默认可用的应用辅助类
 */
public class DefaultBrowserHelper {

    private static DefaultBrowserHelper instance = null;

    public static DefaultBrowserHelper getInstance() {
        if (null == instance) {
            instance = new DefaultBrowserHelper();
        }

        return instance;
    }

    private DefaultBrowserHelper() {
    }

    /**
     * Resolves the browsable http probe, keeps activities from this package, and returns the first
     * one whose package has a preferred-activity filter that is browsable, or is DEFAULT with an
     * http scheme. Returns null when none is found or on any exception.
     */
    public ActivityInfo findOwnBrowserActivity(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.browser.example"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : infos) {
                ActivityInfo activityInfo = info.activityInfo;
                if (null != activityInfo && activityInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    List<IntentFilter> filters = new ArrayList<IntentFilter>();
                    // Fills filters with the preferred-activity filters registered for this
                    // package, so an empty list means no preference is recorded.
                    pm.getPreferredActivities(filters, new ArrayList<ComponentName>(), activityInfo.packageName);
                    for (IntentFilter filter : filters) {
                        boolean result = filter.hasCategory(Intent.CATEGORY_BROWSABLE);

                        result |= filter.hasCategory(Intent.CATEGORY_DEFAULT) && filter.hasDataScheme(
                                "http");
                        if (result) {
                            return activityInfo;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }

        return null;
    }

    /**
     * Starts from the total number of matches and subtracts each match whose priority or isDefault
     * differs from the first. The result counts entries equal to the first, the first included.
     * Example: three matches where only the third has another priority give 2.
     */
    public int countBrowserCandidates(Context context) {
        int count = 0;
        PackageManager packageManager = context.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("http://www.browser.example"));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // The query result must not be empty.
        ResolveInfo firstInfo = list.get(0);
        count = list.size();
        for (ResolveInfo info : list) {
            if (firstInfo.priority != info.priority || firstInfo.isDefault != info.isDefault) {
                count--;
            }
        }

        return count;
    }

    public boolean isDefaultBrowser(Context context, ActivityInfo activityInfo) {
        // A count of exactly 1 returns true without looking at activityInfo. Otherwise
        // activityInfo must be this package's MainActivity.
        if (countBrowserCandidates(context) == 1) {
            return true;
        }

        return null != activityInfo && TextUtils.equals(activityInfo.name, MainActivity.class.getName())
                && TextUtils.equals(activityInfo.packageName, context.getPackageName());
    }

    /**
     * Opens the system details screen for the given package through a package: URI, and ignores
     * the case where no activity handles it.
     */
    public void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", packageName, null);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // safe guard
            AppUtils.logError(ex);
        }
    }

    /**
     * The platform resolver is named by explicit class so that its chooser appears for the probe
     * URL. The extra marks the intent for handleDefaultBrowserResult. Any launch failure shows the
     * failure toast.
     */
    public void requestDefaultBrowser(Context context) {
        try {
            Intent requestDefaultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "http://www.browser.example"));
            requestDefaultIntent.putExtra("DefaultBrowser", true);
            requestDefaultIntent.addCategory(Intent.CATEGORY_BROWSABLE);

            requestDefaultIntent.setClassName("android", "com.android.internal.app.ResolverActivity");
            context.startActivity(requestDefaultIntent);
        } catch (Exception ex) {
            Toast.makeText(context, R.string.default_browser_set_fail, Toast.LENGTH_SHORT).show();
            AppUtils.logError(ex);
        }
    }

    /**
     * Returns true only for a VIEW intent whose data is exactly the probe URL and whose
     * "DefaultBrowser" extra is true, after showing the result toast. On false, the caller can
     * process the intent normally.
     */
    public boolean handleDefaultBrowserResult(Context context, Intent intent) {
        boolean handled = false;

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "http://www.browser.example".equals(
                intent.getDataString())) {
            boolean defaultBrowser = intent.getBooleanExtra("DefaultBrowser", false);
            if (defaultBrowser) {
                boolean isDefaultBrowser = isDefaultBrowser(context,
                        findOwnBrowserActivity(context));

                if (isDefaultBrowser) {
                    Toast.makeText(context, R.string.default_browser_set_success, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.default_browser_set_fail, Toast.LENGTH_SHORT).show();
                }

                handled = true;
            }
        }

        return handled;
    }
}
