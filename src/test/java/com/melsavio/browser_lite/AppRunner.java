/*
 * Drives MainActivity in Robolectric tests the way a device would. start prepares the process once
 * per test and builds, focuses and resumes one activity per call. stop tears that activity down
 * and waits for the saved tab file. Static state ties the calls together: the server is started
 * once for the whole run, lastApplication spots a new test by a changed application object, and
 * running remembers the live controller so the next start can close it if a test failed midway.
 * idle moves the main looper and the shadow clock together, and the helpers that act on views call
 * it before returning so posted work has run when a test asserts.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.melsavio.browser_lite.util.PrefStore;
import com.melsavio.browser_lite.view.toolbar.GridViewPager;
import com.melsavio.browser_lite.webview.TabController;
import com.melsavio.stubs.server.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * Test support: starts MainActivity the way Android launches it (the launcher or another app's
 * intent, the user granting the permissions asked for), and plays page loads through the clients
 * the app set on the WebView shadow. The start command and the job tests share it.
 */
public final class AppRunner {
    /**
     * Started by the first start call and kept for the rest of the run; no method here stops it.
     */
    private static StubServer server;
    /**
     * The application seen by the previous start. A different object means Robolectric began a new
     * test, and that triggers the per-test reset in start.
     */
    private static android.app.Application lastApplication;
    /**
     * The controller last returned by start and not yet passed to stop. A test that throws before
     * stop leaves it set.
     */
    private static ActivityController<MainActivity> running;

    private AppRunner() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent searchIntent(String query) {
        return new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query);
    }

    /**
     * Starts the stand-in servers (once), then creates, starts and resumes MainActivity with the
     * intent, gives its window focus and answers its permission request with a grant.
     */
    public static ActivityController<MainActivity> start(Intent intent) {
        // Null only before the first start in the process; a failure to start is rethrown
        // unchecked so the test errors out.
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // A new test runs a freshly installed app; PrefStore keeps its stores across tests, so the
        // saved current tab of an earlier test is dropped here.
        if (lastApplication != RuntimeEnvironment.getApplication()) {
            // An earlier test that stopped half way left its activity running: it is closed here,
            // so the browser's singletons do not carry its activity into this test.
            if (running != null) {
                // Any exception from tearing down the abandoned activity is swallowed so the new
                // test still starts.
                try {
                    running.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                }
                running = null;
            }
            // Recorded before the reset, so later starts within the same test skip it. For
            // example, the restart in tabsComeBackAfterARestart keeps its saved current tab.
            lastApplication = RuntimeEnvironment.getApplication();
            PrefStore.getInstance(lastApplication, lastApplication.getPackageName()).put("current_tab", null);
            // Its new process has no settings manager yet (one kept from an earlier test would clear
            // that test's files).
            ReflectionHelpers.setStaticField(WebViewSettingsManager.class, "instance", null);
            // The device is a phone on Wi-Fi: its active network is Wi-Fi and connected, and the
            // connectivity broadcast is sticky, so each receiver gets it as it registers.
            ConnectivityManager cm = (ConnectivityManager) lastApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
            // One connected, available Wi-Fi NetworkInfo, registered both as the Wi-Fi entry and
            // as the active network, so lookups by type and getActiveNetworkInfo agree.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            shadowOf(cm).setActiveNetworkInfo(wifi);
            lastApplication.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Android gives the window of the activity in front focus; setup() leaves it unfocused.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        // Runs after setup so any permission request made during create, start or resume is
        // recorded and can be answered; with no request, nothing happens.
        grantPermissions(controller.get());
        idle();
        // Remembered so a later test can close this activity if the current test never reaches
        // stop.
        running = controller;
        return controller;
    }

    private static void grantPermissions(Activity activity) {
        // Only the latest request is answered.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // Marks the permissions as held for later permission checks, then reports them to the
            // activity's callback with one PERMISSION_GRANTED per requested permission, in the
            // same order.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Pauses, stops and destroys the activity as Android does when the user leaves it, and waits
     * for the tab state written in the background.
     */
    public static void stop(ActivityController<MainActivity> controller) {
        controller.pause().stop().destroy();
        // Cleared right after teardown so a later start does not try to destroy this activity
        // again.
        running = null;
        File state = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved_tab_states.dat");
        // Polls at most 50 times, 20 ms apart, so about one second of real time, idling the looper
        // each round. If the file never appears, the method still returns.
        for (int i = 0; i < 50 && !state.exists(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and skips the final idle.
                return;
            }
        }
        // One last pass runs main-thread tasks queued while the file was being written.
        idle();
    }

    /**
     * Runs the main looper, including the tasks due in the next two seconds.
     */
    public static void idle() {
        idle(2000);
    }

    /**
     * Runs the main looper for ms, each task taking a millisecond as on a device: the tab gallery's
     * fling step posts itself again until its scroller sees time pass.
     */
    public static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is fixed from the shadow clock at entry; tasks scheduled after it stay
        // queued.
        long end = SystemClock.uptimeMillis() + ms;
        Duration next;
        // A zero next time means the queue is empty. Each task advances the clock by 1 ms, so a
        // task that reposts itself with no delay stops running once the clock passes end. With ms
        // at 2000, that is about 2000 runs at most.
        while (!(next = looper.getNextScheduledTaskTime()).isZero() && next.toMillis() <= end) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        // The clock then jumps to end, so every call moves time forward by at least ms, even with
        // an empty queue.
        if (SystemClock.uptimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    public static TabController currentTab(Activity activity) {
        return TabManager.getInstance(activity).getCurrentTab();
    }

    public static WebView currentWebView(Activity activity) {
        return currentTab(activity).ensureCurrentWebView();
    }

    /**
     * Plays the load of the URL the WebView was last asked for, as a WebView reports it: start,
     * progress, history, finish, then the page title.
     */
    public static void playPage(WebView view, String title) {
        ShadowWebView shadow = shadowOf(view);
        // The URL is the shadow's last recorded load, so this must follow the app's load call. It
        // is pushed into the shadow's history first, so the back and forward state the app reads
        // in its callbacks already includes this page.
        String url = shadow.getLastLoadedUrl();
        shadow.pushEntryToHistory(url);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        // Progress goes straight to 100; no intermediate values are reported.
        shadow.getWebChromeClient().onProgressChanged(view, 100);
        shadow.getWebViewClient().doUpdateVisitedHistory(view, url, false);
        shadow.getWebViewClient().onPageFinished(view, url);
        // A null title means no title callback is made, as for a page that never reports one.
        if (title != null) {
            shadow.getWebChromeClient().onReceivedTitle(view, title);
        }
        idle();
    }

    /**
     * The text the URL bar shows.
     */
    public static String urlBarText(Activity activity) {
        return ((EditText) activity.findViewById(R.id.toolbar_url)).getText().toString();
    }

    /**
     * Creates and shows the screen the app started next, which must be of the type.
     */
    public static <T extends Activity> T follow(Class<T> type) {
        // Takes and consumes the next recorded activity start, so a second follow sees the start
        // after it. The test fails if the started class differs, and the new activity is built
        // from that same intent so its extras arrive.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the wrench menu from the toolbar unless it is open already.
     */
    public static void openMenu(Activity activity) {
        View menu = activity.findViewById(R.id.wrench_pager_menu_main);
        // The menu view can exist inside a hidden parent after the menu was closed, so the
        // parent's visibility decides whether the tools button is clicked.
        if (menu == null || ((View) menu.getParent()).getVisibility() != View.VISIBLE) {
            activity.findViewById(R.id.tools).performClick();
            idle();
        }
    }

    /**
     * Opens the wrench menu, turns to the tile's page and taps the tile with the title key.
     */
    public static void tapMenuTile(Activity activity, String key) {
        openMenu(activity);
        GridViewPager pager = (GridViewPager) activity.findViewById(R.id.mGridViewPager);
        int index = 0;
        // A linear search by title key over the menu list; an unknown key runs past the end and
        // throws IndexOutOfBoundsException.
        while (!pager.getMenuItems().get(index).getTitleKey().equals(key)) {
            index++;
        }
        // Page and slot come from the same index. With a page size of 10, index 13 is on page 1 at
        // position 3.
        int page = index / pager.getPageSize();
        ((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        idle();
        GridView grid = pager.getGridViews().get(page);
        int position = index % pager.getPageSize();
        // getChildAt(position) expects the grid to show its items from the first child on; the id
        // passed equals the position.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    /**
     * Writes a PNG of the activity's window at 480x800.
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force the decor view to 480 by 800, and layout places it at the
        // origin before it draws into a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The result of mkdirs is not checked; a folder that cannot be made surfaces as the
        // stream's IOException.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
