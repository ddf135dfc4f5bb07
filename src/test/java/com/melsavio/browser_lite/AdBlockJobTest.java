/*
 * Robolectric tests for ad blocking. The stub RuleFileService serves rule files by name before the
 * app starts. Each test polls AdBlockHelper until the rules are loaded, then checks request
 * blocking through the current WebView's client and element hiding through the script evaluated
 * after AppRunner.playPage. They also cover the AdmarkActivity list and the file of hosts whose
 * element rules found nothing. tearDown stops the app and clears the served files, so each test
 * starts with no rules.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.setting.AdmarkActivity;
import com.melsavio.browser_lite.util.AdBlockHelper;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.stubs.server.RuleFileService;
import com.melsavio.ui.common.layout.CommonListRow1;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Rule files fetched through the cloud-file service block their hosts and hide their elements, and the ads
 * a user marked on a site are hidden there, listed, unblocked and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockJobTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
        // Cleared after the stop so files put by one test never reach the next.
        RuleFileService.clear();
    }

    @Test
    public void fetchedRulesBlockAndMarkedAdsAreHidden() throws Exception {
        RuleFileService.put("adblock_hosts", "ads.example.org\n");
        // An element rule is a host and a CSS selector joined by "|".
        RuleFileService.put("adblock_general_div", "news.example.org|.banner\n");
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        // Waits up to 200 × 20 ms = 4 s for both rules. If they never load, the assertions below
        // fail instead.
        for (int i = 0; i < 200 && !(AdBlockHelper.isAdUrl("http://ads.example.org/")
                && AdBlockHelper.hasDivRule("http://news.example.org/")); i++) {
            Thread.sleep(20);
        }
        WebView view = AppRunner.currentWebView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A subdomain of the listed host gets a non-null response, so it is blocked. A host not on
        // the list gets null, which lets the WebView load the request normally.
        assertNotNull(client.shouldInterceptRequest(view, "http://cdn.ads.example.org/banner.js"));
        assertNull(client.shouldInterceptRequest(view, "http://news.example.org/style.css"));

        // the host's element rule runs when its page has loaded
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("http://news.example.org/today");
        AppRunner.idle();
        // The view is fetched again after the load because the current tab may now be showing a
        // different WebView.
        view = AppRunner.currentWebView(activity);
        client = shadowOf(view).getWebViewClient();
        AppRunner.playPage(view, "News");
        String script = shadowOf(view).getLastEvaluatedJavascript();
        // The selector ".banner" becomes a getElementsByClassName("banner") call in the injected
        // script.
        assertTrue(script, script.contains("getElementsByClassName(\"banner\")"));
        assertTrue(script, script.contains("melsavio_js();"));

        // what "mark as ad" keeps for the page's site is hidden on its next load
        BrowserDataAccess.saveAd(activity.getContentResolver(), UrlUtils.getHost("http://news.example.org/today"), "#promo");
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("http://news.example.org/later");
        AppRunner.idle();
        view = AppRunner.currentWebView(activity);
        AppRunner.playPage(view, "Later");
        // A "#promo" mark turns into a getElementById("promo") lookup.
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("getElementById(\"promo\")"));

        // the settings' ad-mark list: two sites, one unblocked, then all cleared
        BrowserDataAccess.saveAd(activity.getContentResolver(), "shop.example.org", ".side,.top");
        activity.startActivity(new Intent(activity, AdmarkActivity.class));
        AdmarkActivity marks = AppRunner.follow(AdmarkActivity.class);
        ListView list = marks.findViewById(android.R.id.list);
        // The rows fill in after an asynchronous load, so the loop waits up to 100 rounds for the
        // first one.
        for (int i = 0; i < 100 && list.getChildCount() < 1; i++) {
            Thread.sleep(20);
            AppRunner.idle();
        }
        assertEquals(2, list.getAdapter().getCount());
        CommonListRow1 row = (CommonListRow1) list.getChildAt(0);
        // The row order is not fixed, so the test picks the row by its title.
        if (!"news.example.org".equals(row.getTitleView().getText().toString())) {
            row = (CommonListRow1) list.getChildAt(1);
        }
        assertEquals("news.example.org", row.getTitleView().getText().toString());
        row.getImageRight().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitForCount(list, 1);
        // A host with no marks reads back as "", not null.
        assertEquals("", BrowserDataAccess.getAd(activity.getContentResolver(), "news.example.org"));

        marks.findViewById(R.id.btn_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        waitForCount(list, 0);
        assertEquals("", BrowserDataAccess.getAd(activity.getContentResolver(), "shop.example.org"));
    }

    @Test
    public void aRuleThatFindsNothingIsReportedAWeekLater() throws Exception {
        // Cleared so calls recorded by an earlier test don't count as the page's script calling
        // back.
        JsBridge.callRecords.clear();
        controller = AppRunner.start(AppRunner.launcherIntent());
        MainActivity activity = controller.get();
        for (int i = 0; i < 200 && !AdBlockHelper.hasDivRule("http://www.example.com/"); i++) {
            Thread.sleep(20);
        }
        BrowserConsole.getInstance(activity).loadUrlInCurrentTab("http://www.example.com/");
        AppRunner.idle();
        // the page's script finds none of the rule's elements, so it never calls back
        AppRunner.playPage(AppRunner.currentWebView(activity), "Example");
        // Stopping the app is what leads to the failing host being written to the file.
        AppRunner.stop(controller);
        File fails = new File(activity.getFilesDir(), "melsavio_fail_div");
        // Waits until the failure file has content.
        for (int i = 0; i < 100 && fails.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("www.example.com", FileUtils.readFile(fails).trim());

        // a week later the next start reports the list and starts a new one
        PrefsUtil.putLong(activity, "fail_div_host_time", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        controller = AppRunner.start(AppRunner.launcherIntent());
        for (int i = 0; i < 100 && fails.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(fails.exists());
    }

    private static void waitForCount(ListView list, int count) throws InterruptedException {
        // Up to 100 rounds of 20 ms, idling each time so the adapter's update reaches the main
        // thread. The final assert reports the count actually reached.
        for (int i = 0; i < 100 && list.getAdapter().getCount() != count; i++) {
            Thread.sleep(20);
            AppRunner.idle();
        }
        assertEquals(count, list.getAdapter().getCount());
    }
}
