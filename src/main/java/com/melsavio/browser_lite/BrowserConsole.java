/*
 * A process-wide singleton that receives numbered tab events through dispatch and numbered bar
 * commands through executeCommand, and turns both into calls on TabManager, TabController and
 * BrowserUiController. attachActivity has to run before any tab exists, and exit clears the
 * singleton so the next getInstance builds a fresh console. Lifecycle calls from the activity are
 * forwarded to the tabs or to the pending file chooser. The UI follows only the current tab, so
 * most events from other tabs change nothing on screen.
 */
package com.melsavio.browser_lite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.OpenAppDialog;
import com.melsavio.browser_lite.view.WebViewContextMenu;
import com.melsavio.browser_lite.view.ball.BallGuideManager;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.CallHandler;
import com.melsavio.browser_lite.webview.ClosedTab;
import com.melsavio.browser_lite.webview.FileChooserHelper;
import com.melsavio.browser_lite.webview.TabController;

/**
 * Joins the host activity, the tabs (TabManager) and the browser UI (BrowserUiController): it
 * receives the events of every tab and the commands of the bars, and keeps the UI in step with
 * the current tab.
 */
public class BrowserConsole implements CallHandler {
    /**
     * Request code under which the file chooser is started and then recognised in
     * onActivityResult.
     */
    private static final int FILE_CHOOSER_REQUEST = 0x6B;
    /**
     * Set by getInstance and cleared by exit.
     */
    private static BrowserConsole instance;

    private Activity activity;
    /**
     * Starts as the context of the first getInstance call and is replaced by the activity in
     * attachActivity; TabManager and PrefStore are looked up with it.
     */
    private Context context;
    /**
     * The one pending file chooser: a new chooser replaces it and a matching result clears it.
     */
    private FileChooserHelper fileChooser;

    private BrowserConsole(Context context) {
        this.context = context;
    }

    /**
     * The console is created by the first call; later contexts are ignored.
     */
    public static BrowserConsole getInstance(Context context) {
        if (instance == null) {
            instance = new BrowserConsole(context);
        }
        return instance;
    }

    /**
     * Starts the parts the browser screen needs. The UI is bound before any tab exists, because a
     * tab's WebViews bind to the content root when they are created.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        this.context = activity;
        // The first child of the content frame is the view the activity set as its content, which
        // becomes the UI root.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        BrowserUiController.getInstance(activity).attachToRoot(root);
        // Registering here means every tab created afterwards reports its events to dispatch.
        getTabManager().setTabListener(this);
        SearchEngineManager.getInstance().init(activity);
        AutocompleteController.getInstance().initProviders(activity);
        // The download receiver registered here is unregistered in exit.
        DownloadController.getInstance().register(activity);
    }

    public TabManager getTabManager() {
        // TabManager is fetched on every call instead of being stored in a field.
        return TabManager.getInstance(context);
    }

    private TabController getCurrentTab() {
        return getTabManager().getCurrentTab();
    }

    private BrowserUiController getUi() {
        return BrowserUiController.getInstance(activity);
    }

    public void openTabInForeground(String url) {
        // addTab may return null, in which case nothing is loaded or selected.
        TabController tab = getTabManager().addTab(activity, -1);
        if (tab != null) {
            tab.loadUrl(url);
            getTabManager().selectTab(tab);
        }
    }

    /**
     * Opens the first tab: the tab that was current when the state was last saved, or the home
     * page.
     */
    public void openFirstTab() {
        TabController tab = getTabManager().addTab(activity, -1);
        if (tab != null) {
            // The saved state is read from the PrefStore named after the package under the key
            // current_tab; a missing state or a false result from restoreState both fall back to
            // about:blank.
            ClosedTab saved = PrefStore.getInstance(context, context.getPackageName()).getObject("current_tab", ClosedTab.class);
            if (saved == null || !tab.restoreState(saved, true)) {
                // about:blank marks the home page: showPage shows the home page for it instead of
                // the tab's web view.
                tab.loadUrl("about:blank");
            }
            getTabManager().selectTab(tab);
        }
    }

    /**
     * Adds the other saved tabs around the current one; they are built on the main thread.
     */
    public void restoreOtherTabs() {
        getTabManager().restoreTabs(activity);
    }

    public void createTab(String url, boolean background, boolean afterCurrent) {
        TabManager tabManager = getTabManager();
        // The new tab is inserted right after the current one; with the current tab at index 2 it
        // goes in at 3.
        TabController tab = tabManager.addTab(activity, tabManager.getCurrentTabIndex() + 1);
        if (tab != null) {
            tab.loadUrl(url);
            tabManager.selectTab(tab);
        }
    }

    public void loadUrlInCurrentTab(String url) {
        TabController tab = getCurrentTab();
        // With no current tab, a new tab is opened for the URL.
        if (tab == null) {
            openTabInForeground(url);
        } else {
            tab.loadUrl(url);
        }
    }

    public String getCurrentTabUrl() {
        TabController tab = getCurrentTab();
        String url = tab != null ? tab.getCurrentUrl() : null;
        // Null or empty URLs read as about:blank, so isCurrentTabBlank is also true when there is
        // no tab.
        return TextUtils.isEmpty(url) ? "about:blank" : url;
    }

    public String getCurrentTabTitle() {
        TabController tab = getCurrentTab();
        return tab != null ? tab.getTitle() : "";
    }

    public boolean isCurrentTabBlank() {
        return "about:blank".equals(getCurrentTabUrl());
    }

    public boolean canGoBack() {
        TabController tab = getCurrentTab();
        return tab != null && tab.canGoBack();
    }

    public boolean canGoForward() {
        TabController tab = getCurrentTab();
        return tab != null && tab.canGoForward();
    }

    /**
     * The desktop-mode flag of the current tab, which the wrench menu shows and toggles.
     */
    public boolean isCurrentTabDesktopMode() {
        TabController tab = getCurrentTab();
        // No tab reads as not in desktop mode.
        return tab != null && tab.getDesktopMode();
    }

    public void setCurrentTabDesktopMode(boolean desktopMode) {
        TabController tab = getCurrentTab();
        if (tab != null) {
            tab.setDesktopMode(desktopMode);
            // A tab can hold several WebViews, and each gets the new settings so every page in the
            // tab follows the flag.
            for (CZWebView view : tab.getWebViews()) {
                WebViewSettingsManager.setDesktopMode(view.getSettings(), desktopMode);
            }
        }
    }

    /**
     * Called after the user agent changed: the page is loaded again to apply it.
     */
    public void reloadForUserAgent() {
        TabController tab = getCurrentTab();
        if (tab != null) {
            // A reload makes the page pick up settings already changed elsewhere.
            tab.reload();
        }
    }

    /**
     * Called after the image mode changed: the page is loaded again to apply it.
     */
    public void reloadForImageMode() {
        reloadForUserAgent();
    }

    public void stopOrReload() {
        TabController tab = getCurrentTab();
        if (tab != null) {
            // One control serves both: it stops a page that is loading and reloads one that is
            // finished.
            if (tab.isLoading()) {
                tab.stopLoading();
            } else {
                tab.reload();
            }
        }
    }

    public void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Handles the back key: the UI first, then the current tab's history. True when consumed.
     */
    public boolean handleBack() {
        // The UI is asked first, and the tab's history is tried only if the UI did not use the
        // key; false means neither of them did.
        if (getUi().consumeBack()) {
            return true;
        }
        TabController tab = getCurrentTab();
        return tab != null && tab.goBack();
    }

    public void onResume() {
        getTabManager().resumeCurrentTab();
    }

    public void onPause() {
        getTabManager().pauseCurrentTab();
    }

    public void onStop() {
        // Quitting with "close tabs on quit" keeps no tabs for the next start.
        if (activity.isFinishing() && PrefsUtil.getBoolean(context, "quite_close_tab")) {
            // The current-tab preference and the saved tab state are both cleared for the next
            // start.
            getTabManager().clearCurrentTabPreference();
            getTabManager().deleteSavedState();
            // Returning here skips saveTabStates, so the cleared state is not written back.
            return;
        }
        // Any other stop, including going to the background, saves the state of all tabs.
        getTabManager().saveTabStates(context, null);
    }

    /**
     * Drops the tabs and the UI, which hold this activity. The tab state was saved when the
     * activity stopped.
     */
    public void exit() {
        // Tabs are closed while TabManager still exists; the manager and the UI are released
        // afterwards.
        DownloadController.getInstance().unregister();
        getTabManager().closeAllTabs();
        TabManager.release();
        getUi().release();
        activity = null;
        // Clearing the instance makes the next getInstance build a new console, which then needs
        // attachActivity again.
        instance = null;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        getUi().refreshTabPanel();
        // the ball guide waits for portrait
        BallGuideManager.getInstance().onConfigurationChanged(newConfig);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result for the chooser's code with a chooser still pending is taken, and the
        // chooser is dropped after one result, so no second result is delivered to it.
        if (requestCode == FILE_CHOOSER_REQUEST && fileChooser != null) {
            fileChooser.onResult(resultCode, data);
            fileChooser = null;
            return true;
        }
        // false when the result was not consumed here.
        return false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any request whose first permission was granted opens ScannerActivity; an empty result,
        // as after an interrupted request, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(new Intent(activity, ScannerActivity.class));
        }
    }

    public void showFileChooser(final ValueCallback callback, final WebChromeClient.FileChooserParams params) {
        // The helper's instance initializer starts the chooser at once, so creating the helper is
        // what opens the picker.
        fileChooser = new FileChooserHelper(activity) {
            @Override
            public void onResult(int resultCode, Intent data) {
                // parseResult turns the activity result into the URI array, or null on cancel, and
                // handing it to the callback completes the page's file request.
                callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            }

            private Intent createChooser() {
                Intent[] intents = prependFileIntent(new Intent[]{params.createIntent()});
                // The last intent becomes the chooser's target and any earlier ones are offered as
                // initial intents; with an array of three, the first two go into
                // EXTRA_INITIAL_INTENTS.
                Intent chooser = Intent.createChooser(intents[intents.length - 1], params.getTitle());
                if (intents.length > 1) {
                    Intent[] initial = new Intent[intents.length - 1];
                    System.arraycopy(intents, 0, initial, 0, initial.length);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, initial);
                }
                return chooser;
            }

            {
                enabled = true;
                // This runs in the anonymous class's initializer, after FileChooserHelper's
                // constructor and before fileChooser is assigned; the assignment happens once the
                // expression returns.
                activity.startActivityForResult(createChooser(), FILE_CHOOSER_REQUEST);
            }
        };
    }

    public void enterFullScreenVideo(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        getUi().enterFullScreenVideo(view, orientation, callback);
    }

    /**
     * The commands of the bars, the ball and the content swipes.
     */
    public Object executeCommand(int command, Object... args) {
        // The current tab is read once; commands that need it do nothing when there is none.
        TabController tab = getCurrentTab();
        switch (command) {
            case 65798145:
                if (tab != null) {
                    tab.goBack();
                }
                break;
            case 65798146:
                if (tab != null) {
                    tab.goForward();
                }
                break;
            case 65798147:
                if (tab != null) {
                    tab.loadUrl("about:blank");
                }
                break;
            case 65798148:
                getUi().showTabView();
                break;
            case 65798149:
                if (tab != null) {
                    tab.scrollPageUp(true);
                }
                break;
            case 65798150:
                if (tab != null) {
                    tab.scrollPageDown(true);
                }
                break;
            case 65863681:
                // This command's first argument is the URL, which goes to the current tab or to a
                // new one.
                loadUrlInCurrentTab((String) args[0]);
                break;
        }
        // Every command answers null.
        return null;
    }

    /**
     * The events of the tabs. The first argument is always the tab; the UI follows only the
     * current tab.
     */
    @Override
    public Object dispatch(int type, final Object... args) {
        // Every event must carry its tab as the first argument; anything else there throws
        // ClassCastException.
        TabController tab = (TabController) args[0];
        // Tabs are compared by identity with the current tab.
        boolean current = tab == getCurrentTab();
        switch (type) {
            case 65536001:
                // The tab's container is removed from the UI whether or not the tab is current.
                getUi().removeWebPage(tab.getContainerView());
                break;
            case 65536002:
                // Unlike the cases below, this one shows the tab's page without checking that the
                // tab is current.
                showPage(tab, 0);
                break;
            case 65601537:
            case 65601538:
            case 65601541:
                if (current) {
                    showPage(tab, 0);
                }
                break;
            case 65601542:
                if (current) {
                    // args[2] is passed to showPage as the direction for the UI calls.
                    showPage(tab, (Integer) args[2]);
                }
                break;
            case 65601543:
            case 65601544:
            case 65601545:
                if (current) {
                    updateBars(tab);
                }
                break;
            case 65667074:
                if (current) {
                    // args[1] is shown in place of the tab's own title.
                    getUi().updateUrlBar(tab.getCurrentUrl(), (String) args[1], tab.isLoading(), tab.getProgress());
                }
                break;
            case 65601539:
                // The visit is written on a new thread, off the caller's thread; args 1 to 5 carry
                // the resolver, three strings and a flag, in that order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BrowserDataAccess.recordVisit((ContentResolver) args[1], (String) args[2], (String) args[3],
                                (String) args[4], (boolean) args[5]);
                    }
                }).start();
                break;
            case 65601540:
                return openIntentUrl((String) args[1]);
            case 65601546:
                // The WebView comes from args[8], so this event carries at least nine arguments.
                showHttpAuthDialog((HttpAuthHandler) args[1], (String) args[2], (String) args[3], (WebView) args[8]);
                break;
            case 65601552: {
                // The menu opens at the last touch point the tab recorded, on its current WebView.
                Point p = tab.getTouchPoint();
                new WebViewContextMenu(tab.ensureCurrentWebView()).showContextMenu(p.x, p.y, (WebView.HitTestResult) args[1]);
                break;
            }
            case 65667073:
                if (current) {
                    getUi().getProgressView().setProgress((Integer) args[1]);
                }
                break;
            case 65667075: {
                // The child tab is inserted right after its parent; if no tab can be added, FALSE
                // goes back to the caller.
                TabController child = getTabManager().addTab(activity, getTabManager().indexOfTab(tab) + 1);
                if (child == null) {
                    return Boolean.FALSE;
                }
                tab.addChildTab(child);
                // The Message from args[3] goes to the child's attachWebViewTransport before the
                // child is selected.
                child.attachWebViewTransport((android.os.Message) args[3]);
                getTabManager().selectTab(child);
                return Boolean.TRUE;
            }
            case 65667076:
                showFileChooser((ValueCallback) args[1], (WebChromeClient.FileChooserParams) args[2]);
                // TRUE is returned once the chooser has been started.
                return Boolean.TRUE;
            case 65667077:
                enterFullScreenVideo((View) args[1], (Integer) args[2], (WebChromeClient.CustomViewCallback) args[3]);
                break;
            case 65667078:
                getUi().exitFullScreenVideo();
                break;
            case 65667079:
                getUi().showGeolocationPrompt(true, (String) args[1], (GeolocationPermissions.Callback) args[2]);
                break;
            case 65667080:
                getUi().showGeolocationPrompt(false, null, null);
                break;
            case 65667082:
                // This event is always answered FALSE.
                return Boolean.FALSE;
            case 65667083:
                // The tab that sent this event is removed, with true as removeTab's second
                // argument.
                getTabManager().removeTab(tab, true);
                break;
        }
        return null;
    }

    /**
     * Shows the home page or the tab's pages, then brings the bars up to date.
     */
    private void showPage(TabController tab, int direction) {
        BrowserUiController ui = getUi();
        // The home page replaces the tab's web views for about:blank; direction is passed through
        // to the UI either way.
        if ("about:blank".equals(tab.getCurrentUrl())) {
            ui.showHomePage(direction);
        } else {
            ui.showWebPage(tab.getContainerView(), direction);
        }
        updateBars(tab);
    }

    private void updateBars(TabController tab) {
        BrowserUiController ui = getUi();
        ui.updateUrlBar(tab.getCurrentUrl(), tab.getTitle(), tab.isLoading(), tab.getProgress());
        ui.updateSecurityIcon(tab.getCurrentUrl());
        // The third argument is always false here, and the last is true only on the home page.
        ui.setToolBarState(tab.canGoBack(), tab.canGoForward(), false, "about:blank".equals(tab.getCurrentUrl()));
    }

    /**
     * Opens the app an intent: URL names, asking first unless the user chose to always allow it.
     * Returns true when no app handles it, so the tab loads the fallback URL.
     */
    private Boolean openIntentUrl(String url) {
        Intent intent;
        try {
            // Before Android 5.1 only intent: URIs are parsed; from 5.1 on, android-app: URIs are
            // accepted as well.
            intent = Intent.parseUri(url, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 ?
                    Intent.URI_INTENT_SCHEME : (Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME));
        } catch (Exception e) {
            // An unparseable URL returns true, the same as when no app handles it.
            return Boolean.TRUE;
        }
        // CATEGORY_BROWSABLE and a cleared component limit the intent to activities that accept
        // links, rather than any component the URL names.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        ResolveInfo info = activity.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            return Boolean.TRUE;
        }
        String packageKey = info.activityInfo.packageName;
        // The per-package choice from the Open_third_party_applications preferences: 1 opens the
        // app without asking, 2 does nothing, and 0 or any other value shows OpenAppDialog.
        int choice = activity.getSharedPreferences("Open_third_party_applications", 0).getInt(packageKey, 0);
        if (choice == 1) {
            activity.startActivity(intent);
        } else if (choice != 2) {
            String appName = info.loadLabel(activity.getPackageManager()).toString();
            new OpenAppDialog(activity, R.style.Theme_DeviceDefault_Light_Dialog, intent, packageKey, appName).show();
        }
        // FALSE is returned even when the app is declined or the dialog is still pending, so the
        // tab does not load the fallback then.
        return Boolean.FALSE;
    }

    private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm, final WebView webView) {
        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(activity);
        dialog.setTitleText(host);
        dialog.setMessageText(realm);
        // The title and URL inputs of EditDialog.InputDialog are reused for the username and the
        // password.
        dialog.setTitleInput(activity.getString(R.string.http_auth_username), "", true);
        dialog.setUrlInput(activity.getString(R.string.http_auth_password), "", true);
        dialog.setOkButton(activity.getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The credentials are stored in the WebView for this host and realm before
                // proceeding, so later requests to them can reuse them.
                webView.setHttpAuthUsernamePassword(host, realm, dialog.getTitleText(), dialog.getUrlText());
                handler.proceed(dialog.getTitleText(), dialog.getUrlText());
                dialog.dismiss();
            }
        });
        dialog.setCancelButton(activity.getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button answers the handler exactly once, with proceed or cancel, before the
                // dialog closes.
                handler.cancel();
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
