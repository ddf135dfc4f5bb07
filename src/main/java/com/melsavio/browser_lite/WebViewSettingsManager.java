/*
 * Keeps a process-wide registry of WebSettings objects and applies the browser's configuration to
 * them. registerSettings applies a fixed base set plus a dynamic set and keeps the object.
 * refreshAllSettings re-applies only the dynamic set to every kept object, and unregisterSettings
 * drops one by identity, with all list access synchronized on the list. Static helpers replace the
 * user agent, and each ends by passing it through fixUserAgent. The clear methods wipe history,
 * caches, cookies, form data and passwords through platform WebView stores and the app's private
 * directories.
 */
package com.melsavio.browser_lite;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;

import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class WebViewSettingsManager {

    /**
     * Holds the application context taken in the constructor, so the long-lived singleton does not
     * keep a caller's activity reachable.
     */
    private final Context appContext;

    private static final String TAG = WebViewSettingsManager.class.getSimpleName();

    private static WebViewSettingsManager instance = null;
    private static Object lock = new Object();
    private LinkedList<WebSettings> settingsList;

    /**
     * Creates the instance on first use under lock. The context passed to any later call is
     * ignored once the instance exists.
     */
    public static WebViewSettingsManager getInstance(final Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new WebViewSettingsManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Makes two repairs. A bare AppleWebKit token with no slash gets one inserted right after it,
     * so "AppleWebKit537.36" becomes "AppleWebKit/537.36". Otherwise, an AndroidWebKit token is
     * renamed to AppleWebKit.
     */
    public static void fixUserAgent(WebSettings settings) {
        String userAgent = settings.getUserAgentString();
        if (!TextUtils.isEmpty(userAgent) && userAgent.contains("AppleWebKit") && !userAgent.contains("AppleWebKit/")) {
            int offset = userAgent.indexOf("AppleWebKit") + "AppleWebKit".length();
            settings.setUserAgentString(userAgent.substring(0, offset) + "/" + userAgent.substring(offset, userAgent.length()));
        } else if (userAgent.contains("AndroidWebKit")) {
            settings.setUserAgentString(userAgent.replace("AndroidWebKit", "AppleWebKit"));
        }
    }

    /**
     * Desktop mode installs a fixed desktop user agent string. Turning it off passes null, which
     * WebSettings treats as a return to the system default, and that default then goes through
     * fixUserAgent.
     */
    public static void setDesktopMode(WebSettings settings, boolean isDesktopMode) {
        if (isDesktopMode) {
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; WOW64)AppleWebKit/537.36 (KHTML,like Gecko) Chrome/47.0.2526.73 Safari/537.3");
        } else {
            settings.setUserAgentString(null);
        }
        fixUserAgent(settings);
    }

    public static void setUserAgent(WebSettings settings, String userAgent) {
        settings.setUserAgentString(userAgent);
        fixUserAgent(settings);
    }

    private WebViewSettingsManager(Context context) {
        this.appContext = context.getApplicationContext();

        settingsList = new LinkedList<WebSettings>();
    }

    /**
     * These public flags return constants: swipe navigation, night mode and popup blocking report
     * off, history reports on, and none of them reads a preference.
     */
    public boolean isSwipeNavigationEnabled() {
        return false;
    }

    public boolean isNightModeEnabled() {
        return false;
    }

    public boolean isHistoryEnabled() {
        return true;
    }

    public boolean isPopupBlocked() {
        return false;
    }

    /**
     * Base settings are applied only here; refreshAllSettings later re-applies just the dynamic
     * part. Registering the same object twice keeps two entries, and each unregisterSettings call
     * removes one.
     */
    public void registerSettings(WebSettings settings) {
        synchronized (settingsList) {
            applyBaseSettings(settings);
            applyDynamicSettings(settings);
            settingsList.add(settings);
        }
    }

    public void unregisterSettings(WebSettings settings) {
        synchronized (settingsList) {
            Iterator<WebSettings> it = settingsList.iterator();
            while (it.hasNext()) {
                // Compares by identity, not equals, so only the exact registered object is
                // removed.
                if (it.next() == settings) {
                    it.remove();
                    break;
                }
            }
        }
    }

    public void refreshAllSettings() {
        synchronized (settingsList) {
            Iterator<WebSettings> it = settingsList.iterator();
            while (it.hasNext()) {
                WebSettings next = it.next();
                // Null entries are pruned during the pass through the iterator's own remove, which
                // keeps the iteration valid.
                if (next == null) {
                    it.remove();
                    continue;
                }

                applyDynamicSettings(next);
            }
        }
    }

    private void applyBaseSettings(WebSettings settings) {
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSupportMultipleWindows(false);
        settings.setDefaultFontSize(16);
        settings.setDefaultFixedFontSize(13);
        // Reads the web_font_size key that the settings slider writes, so new web views start at
        // the saved zoom.
        settings.setTextZoom(PrefsUtil.getIntOrDefault(appContext, "web_font_size", 100));
        settings.setNeedInitialFocus(false);
        settings.setEnableSmoothTransition(true);
        // Refuses content URL access and cross-origin access from file URLs for every registered
        // web view.
        settings.setAllowContentAccess(false);
        settings.setAppCacheEnabled(true);
        settings.setDatabasePath(appContext.getDir("database", 0).getPath());
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(appContext.getDir("appcache", 0).getPath());
        settings.setDatabasePath(appContext.getDir("databases", 0).getPath());
        settings.setGeolocationDatabasePath(appContext.getDir("geolocation", 0).getPath());
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // setMixedContentMode exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    /**
     * Values come from the private getters below. Apart from isLoadImages they return constants,
     * so a refresh can change only image loading and the user agent.
     */
    private void applyDynamicSettings(WebSettings settings) {
        settings.setGeolocationEnabled(isGeolocationEnabled());
        settings.setDefaultTextEncodingName(getTextEncoding());

        settings.setPluginState(getPluginState());
        settings.setJavaScriptCanOpenWindowsAutomatically(isJsOpenWindows());

        settings.setLoadsImagesAutomatically(isLoadImages());
        settings.setLoadWithOverviewMode(isOverviewMode());

        settings.setSavePassword(isSavePassword());
        settings.setSaveFormData(isSaveFormData());

        settings.setUseWideViewPort(isWideViewport());

        settings.setBlockNetworkImage(false);
        // getUserAgent returns null, so each registration or refresh resets any custom or desktop
        // user agent set through the static helpers back to the system default before fixUserAgent
        // runs.
        settings.setUserAgentString(getUserAgent());
        fixUserAgent(settings);
    }

    private String getUserAgent() {
        return null;
    }

    private boolean isWideViewport() {
        return true;
    }

    private boolean isSaveFormData() {
        return true;
    }

    private boolean isSavePassword() {
        return true;
    }

    private boolean isOverviewMode() {
        return true;
    }

    private boolean isLoadImages() {
        // Images load automatically unless the preference key is stored as false.
        return PrefsUtil.getBooleanOrDefault(appContext, "webkit.webprefs.loads_images_automatically", true);
    }

    private boolean isJsOpenWindows() {
        return false;
    }

    private WebSettings.PluginState getPluginState() {
        return WebSettings.PluginState.valueOf("ON_DEMAND");
    }

    private String getTextEncoding() {
        return "GBK";
    }

    private boolean isGeolocationEnabled() {
        return true;
    }

    public void clearHistory() {
        BrowserDataAccess.clearVisits(appContext);
    }

    public void clearCache() {
        // Icons and web storage are cleared first, outside the try block. Failures in the file
        // deletions that follow are only logged.
        WebIconDatabase.getInstance().removeAllIcons();
        WebStorage.getInstance().deleteAllData();
        try {
            clearCacheDirs();
            // The database file and its journal are deleted separately, each only if it exists.
            File cDb = appContext.getDatabasePath("webviewCache.db");
            if (cDb.exists()) {
                cDb.delete();
            }
            cDb = appContext.getDatabasePath("webviewCache.db-journal");
            if (cDb.exists()) {
                cDb.delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "clear cache: ", e);
        }
    }

    /**
     * Empties the app cache directory and the private directories appcache, database and
     * databases, while the directories themselves remain.
     */
    private void clearCacheDirs() {
        deleteRecursively(appContext.getCacheDir());
        deleteRecursively(new File(appContext.getDir("appcache", 0).getPath()));
        deleteRecursively(new File(appContext.getDir("database", 0).getPath()));
        deleteRecursively(new File(appContext.getDir("databases", 0).getPath()));
    }

    // Deletes the directory's contents, keeping any entry named readerCache
    private void deleteRecursively(File file) {

        File[] files = file.listFiles();

        // listFiles returns null for a non-directory or on an I/O error, and the loop condition
        // turns that into no work.
        for (int i = 0; files != null && i < files.length; i++) {
            File f = files[i];

            if (f.getName().equalsIgnoreCase("readerCache")) {
                continue;
            }
            if (f.isDirectory()) {
                AppUtils.deleteRecursively(f);
            } else {
                f.delete();
            }
        }

    }

    public void clearCookies() {
        // Works on the process-wide CookieManager, so cookies are cleared for every web view in
        // the app.
        CookieManager.getInstance().removeAllCookie();
    }

    public void clearFormData() {
        WebViewDatabase webviewDatabase = WebViewDatabase.getInstance(appContext);
        webviewDatabase.clearFormData();

    }

    public void clearPasswords() {
        WebViewDatabase webviewDatabase = WebViewDatabase.getInstance(appContext);
        webviewDatabase.clearUsernamePassword();
        // Saved site passwords and HTTP authentication credentials are cleared together.
        webviewDatabase.clearHttpAuthUsernamePassword();
    }

}
