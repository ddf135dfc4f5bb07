/*
 * Static helpers used across the browser: dp/sp to pixel conversion, showing and hiding the soft
 * keyboard, opening a file or folder in another app, recursive deletion, storage, screen and
 * network queries, syncing the image-loading preference, date formatting, fullscreen toggling and
 * aspect-ratio reduction. The methods keep no shared state apart from the two public static flags,
 * and most read system services or resources through the Context they are given.
 * updateImageLoadSetting depends on isNetworkAvailable, and caught exceptions are passed to
 * logError rather than rethrown.
 */
package com.melsavio.browser_lite.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 应用级别的工具方法类
 */
public class AppUtils {

    public static boolean debugEnabled = false;

    public static boolean isNightMode = false;

    /**
     * Catch blocks in setSoftInputVisible, openFile, CursorUtils and DefaultBrowserHelper pass
     * their exceptions here instead of rethrowing them.
     */
    public static void logError(Throwable ex) {
        // errors are ignored
    }

    /** dp to px */
    public static int dpToPx(Context cx, float value) {
        DisplayMetrics metrics = cx.getResources().getDisplayMetrics();
        float px = value * metrics.density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28 px.
        return (int) (px + 0.5f);
    }

    /** sp to px */
    public static float spToPx(Context cx, float spValue) {
        DisplayMetrics metrics = cx.getResources().getDisplayMetrics();
        // scaledDensity includes the user's font scale, and the result is left as an unrounded
        // float, unlike dpToPx.
        return spValue * metrics.scaledDensity;
    }

    /**
     * A null view returns at once. Otherwise the request runs 100 ms later on a Handler bound to
     * the calling thread's Looper, so the caller must be on a Looper thread such as the main
     * thread. Showing uses SHOW_FORCED, hiding uses the view's window token, and any exception
     * inside the delayed run is caught.
     */
    public static void setSoftInputVisible(final Context context, final View view,
            final boolean visible) {
        if (null == view) {
            return;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            context.INPUT_METHOD_SERVICE);
                    if (null != imm) {
                        if (visible) {
                            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
                        } else {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        }, 100);
    }

    public static void openFile(Context context, String path) {
        // A null context or an empty path does nothing.
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        File dataSource = new File(path);
        // isDir chooses both the folder MIME type and which error message the toast shows.
        boolean isDir = dataSource.isDirectory();
        try {
            if (isDir) {
                intent.setDataAndType(Uri.fromFile(dataSource), "resource/folder");
            } else {
                // The extension is the text after the last dot, e.g. "notes.tar.gz" gives "gz". A
                // name without a dot gives lastIndexOf -1, so the whole name is used. An unknown
                // extension makes the MIME lookup return null, and the intent then carries no
                // type.
                String end = dataSource.getName().substring(dataSource.getName().lastIndexOf(".") + 1,
                        dataSource.getName().length());
                String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
                intent.setDataAndType(Uri.fromFile(dataSource), type);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No installed app handles the intent, so a short toast tells the user, with a
            // separate message for folders.
            AppUtils.logError(ex);
            int errMsg = R.string.error_open_file;
            if (isDir) {
                errMsg = R.string.error_open_folder;
            }
            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception ex) {
            // Any other failure is only printed to the stack trace.
            ex.printStackTrace();
        }
    }

    /**
     * Depth-first: children are removed before their directory, because a directory can be deleted
     * only when empty. A null argument or a plain file does nothing, and a null listFiles result
     * is treated as an empty directory. Delete results are not checked.
     */
    public static void deleteRecursively(File file) {
        if (file != null && file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File f = files[i];
                if (f.isDirectory()) {
                    deleteRecursively(f);
                } else {
                    f.delete();
                }
            }

            file.delete();
        }
    }


    /**
     * 获取可用的外部存储空间
     * @return
     */
    public static long getFreeStorageSize() {
        // -1 is returned when external storage is not mounted.
        long size = -1;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Free bytes are available blocks times block size, computed in long, e.g. 1,000,000
            // blocks of 4096 bytes gives 4,096,000,000.
            size = availCount * blockSize;
        }

        return size;
    }

    /**
     * 获取屏幕分辨率
     * @param context
     * @return
     */
    public static int[] getScreenSize(Context context) {
        // Index 0 holds the width and index 1 the height, in pixels of the default display. Both
        // stay 0 if no WindowManager is available.
        int[] size = new int[2];
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            size[0] = metrics.widthPixels;
            size[1] = metrics.heightPixels;
        }

        return size;
    }

    /**
     * 检查网络是否连接
     *
     * @return
     */
    public static boolean isNetworkAvailable(Context cx) {
        // Returns false for a null context, a missing service or no active network. Otherwise it
        // reports isAvailable() of the active network, not isConnected().
        boolean connected = false;

        if (cx != null) {
            ConnectivityManager connectionManager = (ConnectivityManager) cx.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectionManager == null) {
                return false;
            }

            NetworkInfo info = connectionManager.getActiveNetworkInfo();
            if (info != null) {
                connected = info.isAvailable();
            }
        }

        return connected;
    }

    /**
     * image_state picks the mode: 2 never loads images, 3 always loads them, and 1 loads them only
     * while isNetworkAvailable is true. Any other value leaves the boolean preference untouched.
     * Mode 1 is evaluated only when this method runs, so the stored boolean reflects the network
     * state at the last call. Example: image_state -1 with the boolean true stores 3, then writes
     * true.
     */
    public static void updateImageLoadSetting(Context context) {
        int imgSetting = PrefsUtil.getInt(context, "image_state");
        boolean loadImages = PrefsUtil.getBooleanOrDefault(context, "webkit.webprefs.loads_images_automatically", true);
        if (imgSetting == -1) {
            // no stored image state yet: derive it from the load-images preference
            imgSetting = loadImages ? 3
                    : 2;

            PrefsUtil.putInt(context, "image_state", imgSetting);
        }

        if (imgSetting == 2) {
            PrefsUtil.putBoolean(context, "webkit.webprefs.loads_images_automatically", false);
        } else if (imgSetting == 3) {
            PrefsUtil.putBoolean(context, "webkit.webprefs.loads_images_automatically", true);
        } else if (imgSetting == 1) {
            if (isNetworkAvailable(context)) {
                PrefsUtil.putBoolean(context, "webkit.webprefs.loads_images_automatically", true);
            } else {
                PrefsUtil.putBoolean(context, "webkit.webprefs.loads_images_automatically", false);
            }
        }
    }

    /**
     * Any URL other than exactly "about:blank" counts as loaded, including an empty string.
     */
    public static boolean isPageLoaded(Context context) {
        String url = BrowserConsole.getInstance(context).getCurrentTabUrl();
        return !url.equals("about:blank");
    }

    /**
     * 格式化 时间 包含周
     * @param context
     * @param timeMillis
     * @return
     */
    public static String formatDateWithWeekday(Context context, long timeMillis) {
        Date date = new Date(timeMillis);
        // The pattern comes from a string resource, so the layout of the date follows the app's
        // localisation. A new formatter is built on each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format));
        String dateResult = dateFormat.format(date);

        // Calendar.getInstance uses the same default time zone as the formatter, so the weekday
        // matches the formatted date.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int dayOfWeak = cal.get(Calendar.DAY_OF_WEEK);

        switch (dayOfWeak) {
            case Calendar.SUNDAY:
                dateResult += context.getResources().getString(R.string.date_sunday);
                break;
            case Calendar.MONDAY:
                dateResult += context.getResources().getString(R.string.date_monday);
                break;
            case Calendar.TUESDAY:
                dateResult += context.getResources().getString(R.string.date_tuesday);
                break;
            case Calendar.WEDNESDAY:
                dateResult += context.getResources().getString(R.string.date_wednesday);
                break;
            case Calendar.THURSDAY:
                dateResult += context.getResources().getString(R.string.date_thursday);
                break;
            case Calendar.FRIDAY:
                dateResult += context.getResources().getString(R.string.date_friday);
                break;
            case Calendar.SATURDAY:
                dateResult += context.getResources().getString(R.string.date_saturday);
                break;

        }

        return dateResult;
    }

    /**
     * whether is the day
     * @return
     */
    public static boolean isSameDay(long time1, long time2) {
        // Compares whole days since the epoch in UTC, not in local time. 86,400,000 ms fits in an
        // int. Example: 86,399,999 and 86,400,000 are 1 ms apart but give 0 and 1, so they are not
        // the same day.
        Integer mSecDay = 1000 * 60 * 60 * 24;

        return Long.valueOf(time1 / mSecDay).compareTo(
                Long.valueOf(time2 / mSecDay)) == 0;
    }

    public static long getTodayStartMillis() {
        long timeTemp = System.currentTimeMillis();
        // The offset at the current instant is applied to midnight as well, including any DST
        // part.
        long locSub = TimeZone.getDefault().getOffset(timeTemp);
        // Truncates the local time (UTC plus the zone's offset now, DST included) to the start of
        // its day, then subtracts the offset. For example, with +8 h at 05:00 local time (21:00
        // UTC the previous day), the result is 16:00 UTC the previous day, local midnight.
        timeTemp = (timeTemp + locSub) - (timeTemp + locSub) % (24 * 3600000L) - locSub;

        return timeTemp;
    }

    /**
     * The window's FLAG_FULLSCREEN is set or cleared on every version. On KitKat and later, the
     * decor view's immersive-sticky and fullscreen system UI flags are also changed.
     */
    public static void setFullScreen(Activity activity, boolean enabled) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();

        if (enabled) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int systemUiVisibility = decorView.getSystemUiVisibility();
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // OR-ing in or AND-NOT-ing out only these three flags keeps every other bit already in
            // the decor view's visibility.
            systemUiVisibility = enabled ? (systemUiVisibility | flags) : (systemUiVisibility & ~flags);

            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    public static boolean isPortrait(Context context) {
        // Landscape and undefined orientations both return false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The view must not be null. The keyboard is shown again only when the hide call returns true,
     * and that result is returned, so false means nothing was shown.
     */
    public static boolean switchSoftInput(Context context, View view) {
        boolean isSucc = false;

        InputMethodManager mgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != mgr) {
            isSucc = mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
            if (isSucc) {
                mgr.showSoftInput(view, 0);
            }
        }

        return isSucc;
    }

    /**
     * Walks installed packages in the package manager's order and returns the first one matching
     * either listed name, ignoring case. If both are installed, the one that appears first in the
     * installed list wins. Returns null if neither is installed.
     */
    public static String findAdmPackage(Context ctx){
        String[]packageName = {
                "com.dv.adm.pay",
                "com.dv.adm"};
        List<PackageInfo> packages = ctx.getPackageManager().getInstalledPackages(0);
        if(packages != null){
            for(int i = 0; i < packages.size(); i++){
                if (packages.get(i).packageName.equalsIgnoreCase(packageName[0])) {
                    return packageName[0];
                }

                if (packages.get(i).packageName.equalsIgnoreCase(packageName[1])) {
                    return packageName[1];
                }
            }
        }
        return null;
    }

    /**
     * Hides at once, with no delay as in setSoftInputVisible. The view must not be null.
     */
    public static void hideSoftInput(Context context, View view){
        InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (null != mgr) {
            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Divides both sides by their greatest common divisor and keeps the input order. Example:
     * 1920×1080 leaves remainders 840, 240 and 120, so the divisor is 120 and the result is {16,
     * 9}.
     */
    public static int[] getAspectRatio(int wight,int height){
        int[] ratio = new int[2];
        int rmax = Math.max(wight,height);
        int rmin = Math.min(wight,height);
        // Shortcut for when one side divides the other, e.g. 800×400 divides both by 400 to give
        // {2, 1}.
        if(rmax % rmin == 0){
            ratio[0] = wight / rmin;
            ratio[1] = height / rmin;
        }else{
            // Euclid's algorithm: rmin ends as the greatest common divisor
            while (rmax % rmin > 0) {
                rmax = rmax % rmin;
                // The remainder is always smaller than rmin, so these add and subtract steps swap
                // the two values without a temporary, keeping rmax the larger one.
                if (rmax < rmin) {
                    rmin = rmin + rmax;
                    rmax = rmin - rmax;
                    rmin = rmin - rmax;
                }
            }
            ratio[0] = wight / rmin;
            ratio[1] = height / rmin;
        }
        return ratio;
    }

}
