/*
 * Each test opens a page from a VIEW intent and plays it with AppRunner.playPage. It then calls
 * the WebViewClient or WebChromeClient the browser installed, as the WebView would. Finally it
 * checks the dialogs, infobars, tabs, clipboard and started intents that follow.
 * PageWebViewShadow, installed by @Config together with FileChooserResult, supplies zoom, find in
 * page, long-pressed link data and chooser results; tests set and read its public fields.
 * longPress and choose drive the long-press popup, drag sends touch sequences, Params describes an
 * image chooser, and RecordingAuthHandler records the sign-in answer.
 */
package com.melsavio.browser_lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.view.FindBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * What a page raises in the running browser (error page, prompts, file chooser,
 * full-screen video, intent: links), the long-press menu, and find in page; then the branches the
 * page events rest on: an intent: link no app takes, a cancelled sign-in prompt, a page's zoom kept
 * for its next visit, and a prompt after the browser was started again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageWebViewShadow.class, PageWebViewShadow.FileChooserResult.class})
public class PageJobTest {
    private static final String INTENT_URL = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
            + "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fget-scanner;end";

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            AppRunner.stop(controller);
        }
    }

    // Every test opens its page here, so controller is always set for tearDown.
    private MainActivity openPage(String url) {
        controller = AppRunner.start(AppRunner.viewIntent(url));
        MainActivity activity = controller.get();
        AppRunner.playPage(AppRunner.currentWebView(activity), "Page");
        return activity;
    }

    @Test
    public void aFailedLoadShowsTheErrorPageAndRetryLoadsItAgain() {
        MainActivity activity = openPage("http://example.org/down");
        WebView view = AppRunner.currentWebView(activity);
        ShadowWebView page = shadowOf(view);

        // A host-lookup error for the page's own URL puts the error view inside the WebView.
        page.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://example.org/down");
        AppRunner.idle();
        View errorPage = view.findViewById(R.id.tab_page_error_page);
        assertNotNull(errorPage);

        errorPage.findViewById(R.id.refresh_btn).performClick();
        AppRunner.idle();
        // Retry reloads rather than loading a URL again: exactly one reload call is recorded.
        assertEquals(1, page.getReloadInvocations());
        // The error view is only checked as gone after the page has started and finished again,
        // not right after the retry click.
        page.getWebViewClient().onPageStarted(view, "http://example.org/down", null);
        page.getWebViewClient().onPageFinished(view, "http://example.org/down");
        AppRunner.idle();
        assertNull(view.findViewById(R.id.tab_page_error_page));
    }

    @Test
    public void aSignInPromptAndALocationPromptAnswerThePage() {
        MainActivity activity = openPage("http://example.org/members");
        WebView view = AppRunner.currentWebView(activity);

        RecordingAuthHandler auth = new RecordingAuthHandler();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, auth, "example.org", "Members");
        AppRunner.idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_title_edit)).setText("ann");
        ((EditText) dialog.findViewById(R.id.dialog_url_edit)).setText("secret");
        // The title field carries the user name and the URL field the password, as the expected
        // "proceed ann/secret" shows.
        dialog.findViewById(R.id.dialog_ok).performClick();
        assertEquals("proceed ann/secret", auth.answer);

        final String[] location = new String[1];
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org/",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        location[0] = origin + " " + allow + " " + retain;
                    }
                });
        AppRunner.idle();
        ViewGroup infoBars = (ViewGroup) activity.findViewById(R.id.infobar_layout);
        // The infobar names the origin. Its primary button both allows and retains, as "true true"
        // shows, and then the infobar removes itself, leaving no children.
        assertTrue(((TextView) infoBars.findViewById(R.id.infobar_message)).getText().toString().contains("http://example.org/"));
        infoBars.findViewById(R.id.infobar_button_primary).performClick();
        assertEquals("http://example.org/ true true", location[0]);
        assertEquals(0, infoBars.getChildCount());
    }

    @Test
    public void theFileChooserHandsThePickedFileToThePage() {
        MainActivity activity = openPage("http://example.org/upload");
        WebView view = AppRunner.currentWebView(activity);
        final Uri[][] picked = new Uri[1][];

        boolean shown = shadowOf(view).getWebChromeClient().onShowFileChooser(view, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                picked[0] = value;
            }
        }, new Params());
        // True means the browser kept the callback and will answer it when the chooser returns.
        assertTrue(shown);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent target = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", target.getType());

        Uri file = Uri.parse("content://media/images/7");
        // The result goes through FileChooserResult.parseResult, so the page receives a
        // one-element array holding the picked URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
    }

    @Test
    public void aFullScreenVideoTakesVolumeAndBrightnessDragsAndGivesTheScreenBack() {
        MainActivity activity = openPage("http://example.org/video");
        WebView view = AppRunner.currentWebView(activity);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Volume 2 and brightness 51 are the starting points; 51 of the setting's 0–255 range is
        // 0.2, the window brightness expected once the video is hidden.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        final boolean[] hidden = new boolean[1];
        View video = new View(activity);

        shadowOf(view).getWebChromeClient().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
            @Override
            public void onCustomViewHidden() {
                hidden[0] = true;
            }
        });
        AppRunner.idle();
        assertTrue(BrowserUiController.getInstance(activity).isVideoFullScreen());
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out the decor at 480×800 gives the gesture view bounds, so the drag
        // coordinates land inside it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        View gestures = (View) video.getParent();

        // x 400 lies on the right of the 480-wide window and x 40 on the left; both drags go up
        // from y 600 to 200. The right-side drag raises music volume above 2, and the left-side
        // one sets the window brightness near 0.7.
        drag(gestures, 400, 600, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
        drag(gestures, 40, 600, 200);
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0.01f);

        shadowOf(view).getWebChromeClient().onHideCustomView();
        AppRunner.idle();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(0.2f, activity.getWindow().getAttributes().screenBrightness, 0.01f);
    }

    @Test
    public void anIntentLinkOpensItsAppAfterAsking() {
        MainActivity activity = openPage("http://example.org/app");
        WebView view = AppRunner.currentWebView(activity);
        // A scanner activity takes VIEW with the browsable and default categories on the zxing
        // scheme, so the intent: link has an app to resolve to.
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.Scan");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("zxing");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);

        // True means the WebView does not load the intent: URL itself.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, INTENT_URL));
        AppRunner.idle();
        // Only after the dialog's allow button does the app start. The started intent carries the
        // scheme and package from the link, while the tab's last loaded URL stays the opened page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_allow).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing", started.getScheme());
        assertEquals("com.example.scanner", started.getPackage());
        assertEquals("http://example.org/app", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void theLongPressMenuOpensCopiesAndMarksAds() throws InterruptedException {
        MainActivity activity = openPage("http://example.org/gallery");
        WebView view = AppRunner.currentWebView(activity);

        // The image opens in a second tab, which becomes current and loads the image URL. The
        // first tab is then selected again so the next long-presses reach view.
        longPress(activity, view, WebView.HitTestResult.IMAGE_TYPE, "http://example.org/cat.png");
        choose(R.string.contextmenu_view_image_in_new_tab);
        assertEquals(2, TabManager.getInstance(activity).getTabCount());
        assertEquals("http://example.org/cat.png", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
        TabManager.getInstance(activity).selectTab(TabManager.getInstance(activity).getTabAt(0));
        AppRunner.idle();

        // These are what requestFocusNodeHref reports; copying a link copies its title, "Next
        // page", not the href.
        PageWebViewShadow.of(view).focusNodeHref = "http://example.org/next";
        PageWebViewShadow.of(view).focusNodeTitle = "Next page";
        longPress(activity, view, WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://example.org/next");
        choose(R.string.contextmenu_copytext);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Next page", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The selector is handed in through the bridge first; choosing the menu entry then
        // evaluates script built from it, class "banner" at index 2. The stored ad for example.org
        // is polled for up to 50 × 20 ms because choose does not wait for that write.
        new JsBridge(activity).markAsAd_callback(".banner[2]");
        longPress(activity, view, WebView.HitTestResult.IMAGE_TYPE, "http://example.org/ad.png");
        choose(R.string.contextmenu_mark_as_ad);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("getElementsByClassName(\"banner\")[2]"));
        for (int i = 0; i < 50 && BrowserDataAccess.getAd(activity.getContentResolver(), "example.org").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(".banner[2]", BrowserDataAccess.getAd(activity.getContentResolver(), "example.org"));
    }

    @Test
    public void findInPageFromTheWrenchMenuCountsMatchesAndCloses() {
        MainActivity activity = openPage("http://example.org/text");
        WebView view = AppRunner.currentWebView(activity);
        FindBar findBar = (FindBar) activity.findViewById(R.id.find_bar);

        // The lookup tile swaps the URL bar for the find bar.
        AppRunner.tapMenuTile(activity, "appmenu_lookup");
        assertEquals(View.VISIBLE, findBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.url_bar).getVisibility());

        ((EditText) activity.findViewById(R.id.findbar_edittext)).setText("cat");
        // Typing in the find field started findAllAsync with the typed text.
        PageWebViewShadow page = PageWebViewShadow.of(view);
        assertEquals("cat", page.findText);
        // Active match 0 of 3 is shown one-based, as "1/3".
        page.findListener.onFindResultReceived(0, 3, true);
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.findbar_info)).getText().toString());

        activity.findViewById(R.id.findbar_close).performClick();
        assertEquals(View.GONE, findBar.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.url_bar).getVisibility());
        // Closing the find bar cleared the page's matches.
        assertTrue(page.matchesCleared);
    }

    @Test
    public void anIntentLinkThatNoAppTakesLoadsItsFallbackUrl() {
        MainActivity activity = openPage("http://example.org/app");
        WebView view = AppRunner.currentWebView(activity);

        // No app takes the zxing scheme here, so no matching app is started (null or another
        // intent), and the current WebView loads the decoded fallback URL.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, INTENT_URL));
        AppRunner.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started == null || !"zxing".equals(started.getScheme()));
        assertEquals("https://example.org/get-scanner", shadowOf(AppRunner.currentWebView(activity)).getLastLoadedUrl());
    }

    @Test
    public void aCancelledSignInPromptCancelsTheRequest() {
        MainActivity activity = openPage("http://example.org/members");
        WebView view = AppRunner.currentWebView(activity);

        RecordingAuthHandler auth = new RecordingAuthHandler();
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, auth, "example.org", "Members");
        AppRunner.idle();
        // The cancel button cancels the handler and dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals("cancel", auth.answer);
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aZoomedPageOpensAtItsZoomAgain() {
        MainActivity activity = openPage("http://example.org/small-print");
        WebView view = AppRunner.currentWebView(activity);

        // The shadow reports 1.5 and onScaleChanged tells the browser, which keeps that zoom for
        // this URL.
        PageWebViewShadow.of(view).scale = 1.5f;
        shadowOf(view).getWebViewClient().onScaleChanged(view, 1f, 1.5f);
        AppRunner.idle();

        BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/small-print");
        AppRunner.idle();
        // A new tab on the same URL gets initial scale 150, which is 1.5 as a percentage. A
        // different URL gets 0, the field's default when setInitialScale was never called.
        assertEquals(150, PageWebViewShadow.of(AppRunner.currentWebView(activity)).initialScale);
        BrowserConsole.getInstance(activity).openTabInForeground("http://example.org/other");
        AppRunner.idle();
        assertEquals(0, PageWebViewShadow.of(AppRunner.currentWebView(activity)).initialScale);
    }

    @Test
    public void aLocationPromptAfterARestartShowsInTheNewWindow() {
        MainActivity first = openPage("http://example.org/map");
        // The first window receives a prompt with a null callback and is then stopped; the second
        // activity's prompt must give exactly one infobar in the new window.
        shadowOf(AppRunner.currentWebView(first)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org/", null);
        AppRunner.stop(controller);

        MainActivity activity = openPage("http://example.org/map");
        shadowOf(AppRunner.currentWebView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.org/", null);
        AppRunner.idle();
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.infobar_layout)).getChildCount());
    }

    @Test
    public void thePageScriptsCallsReachTheBrowser() throws InterruptedException {
        MainActivity activity = openPage("http://example.org/text");
        // The bridge is registered on the WebView under the name "melsavio".
        final JsBridge bridge = (JsBridge) shadowOf(AppRunner.currentWebView(activity)).getJavascriptInterface("melsavio");
        final Thread[] told = new Thread[1];
        bridge.setMenuListener(new JsBridge.OnMenuStateListener() {
            @Override
            public void onMenuState(boolean hasSelection) {
                told[0] = Thread.currentThread();
            }
        });
        // the WebView calls the bridge on a thread of its own
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.pageCallBackMenu("selected words", "");
            }
        });
        // join ensures the call has finished before idle. The listener must then have run on the
        // main looper's thread, not on the calling thread.
        page.start();
        page.join();
        AppRunner.idle();
        assertEquals(Looper.getMainLooper().getThread(), told[0]);

        // The first call gives only a host; the second gives host|selector, after which
        // callRecords maps the host to ".ad".
        bridge.callCzAndroid("text.example.org");
        bridge.callCzAndroid("text.example.org|.ad");
        assertEquals(".ad", JsBridge.callRecords.get("text.example.org"));
    }

    // Sets the hit-test type and extra the menu reads, then builds the context menu as a long
    // press would; idle lets the resulting popup show.
    private static void longPress(Activity activity, WebView view, int type, String extra) {
        shadowOf(view).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        view.createContextMenu(new ContextMenuBuilder(activity));
        AppRunner.idle();
    }

    // Finds the entry by its label text in the latest popup's list_content. Each row is built
    // through the adapter's getView, and the match is clicked. A missing entry throws
    // AssertionError.
    private static void choose(int label) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.list_content);
        String text = RuntimeEnvironment.getApplication().getString(label);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (text.equals(row.getText().toString())) {
                row.performClick();
                AppRunner.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + text);
    }

    // Sends down, two moves (the midpoint, then the end) and up, 50 ms apart at a fixed x; for
    // example, 600 to 200 passes through 400.
    private static void drag(View view, float x, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
    }

    private static final class Params extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }

    /**
     * The WebView's handler of a sign-in request, as the page's server asks for one.
     */
    static final class RecordingAuthHandler extends HttpAuthHandler {
        /**
         * Null until answered; afterwards either "proceed user/password" or "cancel", whichever
         * was called last.
         */
        String answer;

        @Override
        public boolean useHttpAuthUsernamePassword() {
            // False tells the caller not to use stored credentials for this request.
            return false;
        }

        @Override
        public void proceed(String username, String password) {
            answer = "proceed " + username + "/" + password;
        }

        @Override
        public void cancel() {
            answer = "cancel";
        }
    }
}
