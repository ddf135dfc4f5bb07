/*
 * Hosts the browser: it prepares the root directory, then either waits for the storage permission
 * or builds the BrowserConsole UI at once, and consoleReady records which happened. Pause, stop,
 * resume, back, activity results and configuration changes reach the console only once
 * consoleReady is true, and the permission callback builds the UI later from the saved bundle.
 * VIEW intents with a URL and WEB_SEARCH intents with a query open tabs both at launch and through
 * onNewIntent, while web-search intents started from here are loaded in the current tab. It also
 * registers network, home-key and connection receivers and the ad-block rule downloads, and
 * releases the receivers in onDestroy.
 */
package com.melsavio.browser_lite;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.melsavio.browser_lite.model.HomeKeyWatcher;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.receivers.ReceiverConnectionChange;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.AdBlockHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DefaultBrowserHelper;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.UpdateChecker;
import com.melsavio.browser_lite.view.SplashView;
import com.melsavio.cloudfile.CloudFileManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MainActivity extends BaseActivity {
    /**
     * False while the storage permission is pending; it guards every call forwarded to the
     * console.
     */
    private boolean consoleReady = false;
    private Handler handler = new Handler();
    /**
     * Kept so that initBrowser can run later from the permission result with the bundle that
     * onCreate received.
     */
    private Bundle savedInstanceState;
    private ReceiverConnectionChange connectionReceiver;
    /**
     * Set in initBrowser; the other methods reach the console through BrowserConsole.getInstance
     * instead.
     */
    public static BrowserConsole mBrowserConsole;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FileUtils.initRootDir("StardustBrowserLite", this);

        // 申请存储卡读写权限
        if (PermissionManager.getInstance().requestStoragePermissions(MainActivity.this)) {
            consoleReady = false;
            this.savedInstanceState = savedInstanceState;
        } else {
            consoleReady = true;
            initBrowser(savedInstanceState);
        }
        // Runs five seconds after creation whether or not the console exists; the isDestroyed
        // check skips the work if the activity was destroyed while waiting.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    checkDownloadAdm(MainActivity.this);
                    new UpdateChecker().checkForUpdate(MainActivity.this, false);
                }
            }
        }, 5 * 1000);

        setupAdBlock();

        registerNetworkReceiver();

        HomeKeyWatcher.getInstance(this).register();

        connectionReceiver = new ReceiverConnectionChange(this);
        connectionReceiver.register();

        // Full-screen mode defaults to off when the preference has never been set.
        AppUtils.setFullScreen(this, PrefsUtil.getBooleanOrDefault(this, "full_screen_mode", false));

        AdBlockHelper.scheduleFailDivReport(this);
    }

    /**
     * Loads the current rules first, then registers a listener for each of the two cloud files.
     * Each listener copies the delivered file into the root directory under the same name and
     * reloads the matching rules only if the copy succeeded. An exception while registering is
     * logged, and the request is still submitted and the manager started.
     */
    private void setupAdBlock() {
        AdBlockHelper.loadAdRules(this);
        try {
            final String dir = FileUtils.getRootDir(this);
            CloudFileManager.getInstance().registerListener("adblock_hosts", new CloudFileManager.OnFileReadyListener() {
                @Override
                public void onFileReady(String name, int ndFlag, String path) {
                    File srcFile = new File(path);
                    if (srcFile.exists() && srcFile.isFile()) {
                        if (FileUtils.copyFile(srcFile, new File(dir + "/adblock_hosts"))) {
                            AdBlockHelper.loadHostList(MainActivity.this);
                        }
                    }
                }
            });
            CloudFileManager.getInstance().registerListener("adblock_general_div", new CloudFileManager.OnFileReadyListener() {
                @Override
                public void onFileReady(String name, int ndFlag, String path) {
                    File srcFile = new File(path);
                    if (srcFile.exists() && srcFile.isFile()) {
                        if (FileUtils.copyFile(srcFile, new File(dir + "/adblock_general_div"))) {
                            AdBlockHelper.loadDivRules(MainActivity.this);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        CloudFileManager.createRequest().add("adblock_hosts").add("adblock_general_div").submit();
        CloudFileManager.getInstance().start(true);
    }

    /**
     * The layout is set here rather than in onCreate, so nothing is shown until the console is
     * built. The splash appears only for one value of the channel string resource.
     * restoreOtherTabs runs in every case, after the intent tab or the first tab is opened.
     */
    private void initBrowser(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        if (getString(R.string.umeng_channel).equals("360appstore")) {
            SplashView.show(this, 2, R.drawable.first_release_360, null);
        }
        mBrowserConsole = BrowserConsole.getInstance(this);
        mBrowserConsole.attachActivity(this);

        boolean openedTab = false;
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String url = getUrlFromIntent(getIntent());
            if (!TextUtils.isEmpty(url)) {
                mBrowserConsole.openTabInForeground(url);
                openedTab = true;
            }
        } else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String url = buildSearchUrl(query);
            if (!TextUtils.isEmpty(url)) {
                mBrowserConsole.openTabInForeground(url);
                openedTab = true;
            }
        }
        // Falls back to the first tab when the intent yielded no URL, for example a VIEW intent
        // without data.
        if (!openedTab) {
            mBrowserConsole.openFirstTab();
        }
        mBrowserConsole.restoreOtherTabs();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A default-browser result takes precedence. Other intents open a tab the same way as at
        // launch, but without the first-tab fallback.
        if (DefaultBrowserHelper.getInstance().handleDefaultBrowserResult(this, intent)) {
            BrowserUiController.getInstance(this).openSettings();
        } else {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                String url = getUrlFromIntent(intent);
                if (!TextUtils.isEmpty(url)) {
                    BrowserConsole.getInstance(this).openTabInForeground(url);
                }
            } else if (Intent.ACTION_WEB_SEARCH.equals(action)) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                String url = buildSearchUrl(query);
                if (!TextUtils.isEmpty(url)) {
                    BrowserConsole.getInstance(this).openTabInForeground(url);
                }

            }
        }
    }

    /**
     * Null when the intent is null or carries no data.
     */
    private String getUrlFromIntent(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    /**
     * The query is encoded with the engine's charset and put in place of the placeholder. For
     * example, "a b" in UTF-8 becomes "a+b". If the charset is unsupported, the placeholder is
     * replaced with an empty string. An intent without a query gives no URL.
     */
    private String buildSearchUrl(String query) {
        if (query == null) {
            return null;
        }
        SearchEngine searchEngine = SearchEngineManager.getInstance().getDefaultEngine();
        String url = searchEngine.getSearchUrlTemplate();
        String encodedQuery = "";
        try {
            encodedQuery = URLEncoder.encode(query, searchEngine.getEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String searchTermsPlaceholder = SearchEngineManager.getInstance().getSearchTermsPlaceholder();
        return url.replace(searchTermsPlaceholder, encodedQuery);
    }

    /**
     * A WEB_SEARCH intent started from this activity is loaded in the current tab instead of being
     * launched; without a query, or if the URL comes out empty, it falls through to the normal
     * start.
     */
    @Override
    public void startActivity(Intent intent) {
        if (intent != null && Intent.ACTION_WEB_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String url = buildSearchUrl(query);
            if (!TextUtils.isEmpty(url)) {
                BrowserConsole.getInstance(this).loadUrlInCurrentTab(url);
                return;
            }
        }
        super.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (consoleReady) {
            BrowserConsole.getInstance(this).onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (consoleReady) {
            BrowserConsole.getInstance(this).onStop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (consoleReady) {
            BrowserConsole.getInstance(this).onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Receivers are released and failed div rules saved even when the console was never built;
        // only exit depends on consoleReady.
        super.onDestroy();
        HomeKeyWatcher.getInstance(this).unregister();
        unregisterNetworkReceiver();
        if (connectionReceiver != null) {
            connectionReceiver.unregister(this);
        }
        AdBlockHelper.saveFailDivs(this);
        if (consoleReady) {
            BrowserConsole.getInstance(this).exit();
        }
    }

    /**
     * Starts at 0, so the first press always falls outside the two-second window.
     */
    private long lastBackPressTime;

    /**
     * Returns true only for a press within two seconds of the one that showed the toast. For
     * example, a press at t+1500 ms exits, while a press at t+2500 ms shows the toast again and
     * restarts the window.
     */
    private boolean confirmExit() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime > 2 * 1000) {
            lastBackPressTime = now;
            Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Before the console exists, back goes straight to the system.
        if (!consoleReady) {
            super.onBackPressed();
            return;
        }
        // The console handles back first: the UI, then the current tab's history.
        if (!isFinishing() && !BrowserConsole.getInstance(this).handleBack()) {
            if (confirmExit()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result reaches super only when the console exists and did not consume it.
        if (consoleReady && !BrowserConsole.getInstance(this).onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 106 goes to the console; every other code goes to PermissionManager, whose
        // callback builds the UI, and the consoleReady check keeps a repeated callback from
        // building it twice.
        if (requestCode == 106) {
            BrowserConsole.getInstance(this).onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            PermissionManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults, new Runnable() {
                @Override
                public void run() {
                    if (!consoleReady) {
                        initBrowser(savedInstanceState);
                        consoleReady = true;
                    }
                }
            });

        }
    }

    /**
     * Register receiver for network change actions.
     */
    private void registerNetworkReceiver() {
        // Any registration failure is swallowed, and unregisterNetworkReceiver swallows the
        // matching failure on the way out.
        try {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        } catch (Exception ignored) {
        }
    }

    private void unregisterNetworkReceiver() {
        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * On a connectivity change it refreshes every WebView's settings and the image-loading
     * setting.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                WebViewSettingsManager.getInstance(context).refreshAllSettings();
                AppUtils.updateImageLoadSetting(MainActivity.this);
            }
        }
    };

    /**
     * Each listener receives true for landscape and false otherwise; there is one slot per
     * listener, and each setter replaces the previous one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (consoleReady) {
            BrowserConsole.getInstance(this).onConfigurationChanged(newConfig);
        }
        if (orientationListener != null) {
            orientationListener.onToggle(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        if (toggleListener != null) {
            toggleListener.onToggle(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    private OnToggleListener orientationListener;
    private OnToggleListener toggleListener;

    public void setOrientationListener(OnToggleListener listener) {
        this.orientationListener = listener;
    }

    public void setOnToggleListener(OnToggleListener listener) {
        this.toggleListener = listener;
    }

    /**
     * The check runs once, because the check flag is stored before the package lookup; the support
     * flag is only ever set to true here and never cleared.
     */
    private void checkDownloadAdm(Context context) {
        if (!PrefsUtil.getBooleanOrDefault(context, "download_adm_check", false)) {
            PrefsUtil.putBoolean(context, "download_adm_check", true);
            String admPackage = AppUtils.findAdmPackage(context);
            if (!TextUtils.isEmpty(admPackage)) {
                PrefsUtil.putBoolean(context, "download_adm_support", true);
            }
        }
    }
}
