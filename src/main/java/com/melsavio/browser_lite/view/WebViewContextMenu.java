/*
 * Builds and runs a long-press context menu for a web page. showContextMenu turns a WebView
 * hit-test result into popup items keyed by numeric action ids, and onItemClick carries out the
 * chosen action. Actions that can use the hit-test extra directly start intents, downloads, tab
 * loads or clipboard copies at once. Link actions and the phone and email copies instead ask the
 * WebView for the focused node's href, and handleMessage finishes them when the reply arrives with
 * the action id in arg1. Marking an ad injects hiding script into the current tab and saves the
 * rule on a background thread.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AdBlockHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.ClipboardUtils;
import com.melsavio.browser_lite.util.JsBridge;
import com.melsavio.browser_lite.util.ToastUtils;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.TabController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * One instance is both the popup's click listener and the callback of its own Handler, so it
 * serves the menu and the href replies that the menu triggers.
 */
public class WebViewContextMenu implements Handler.Callback, CustomPopupMenu.ItemClickListener {

    private BrowserConsole browserConsole;
    private CZWebView webView;
    private Context context;
    /**
     * Bound to the looper of the thread that constructed this object; requestHref's replies are
     * delivered here.
     */
    private Handler handler;


    public WebViewContextMenu(CZWebView webView){
        this.context = webView.getContext();
        this.browserConsole = BrowserConsole.getInstance(context);
        this.webView = webView;
        handler = new Handler(this);
    }

    public void showContextMenu(int x, int y, WebView.HitTestResult result){
        int targetType = result.getType();
        String targetUrl = result.getExtra();
        // An unknown target or a missing extra shows no menu at all.
        if(targetType == WebView.HitTestResult.UNKNOWN_TYPE || targetUrl == null){
            return;
        }
        CustomPopupMenu popupMenu = new CustomPopupMenu(context);
        popupMenu.setItemClickListener(this);
        // onItemClick reads the WebView and the hit-test result back from this payload, in this
        // order.
        popupMenu.setPayload(new Object[]{webView, result});
        // Action ids are shared between types: 6881291 copies a geo address directly but copies a
        // link through requestHref, so onItemClick checks the type as well as the id.
        switch (targetType){
            case WebView.HitTestResult.PHONE_TYPE:
                //拨打电话
                popupMenu.addItem(R.string.contextmenu_dial_phone_number, 6881281);
                //添加到联系人
                popupMenu.addItem(R.string.contextmenu_add_contact, 6881282);
                //复制电话号码
                popupMenu.addItem(R.string.contextmenu_copy, 6881294);
                break;
            case WebView.HitTestResult.GEO_TYPE:
                //查看地图
                popupMenu.addItem(R.string.contextmenu_map, 6881284);
                //复制地址
                popupMenu.addItem(R.string.contextmenu_copy, 6881291);
                break;
            case WebView.HitTestResult.EMAIL_TYPE:
                //发邮件
                popupMenu.addItem(R.string.contextmenu_send_mail, 6881283);
                //复制地址
                popupMenu.addItem(R.string.contextmenu_copy, 6881293);
                break;
            case WebView.HitTestResult.IMAGE_TYPE:
                //下载图片
                popupMenu.addItem(R.string.contextmenu_download_image, 6881285);
                //查看图片
                popupMenu.addItem(R.string.contextmenu_view_image, 6881286);
                //新标签页打开图片
                popupMenu.addItem(R.string.contextmenu_view_image_in_new_tab, 6881287);
                //复制图片链接图片
                popupMenu.addItem(R.string.contextmenu_copy_image_link, 6881288);
                popupMenu.addItem(R.string.contextmenu_mark_as_ad, 6881299);
                break;
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                //新标签页中打开
                popupMenu.addItem(R.string.contextmenu_openlink_newwindow, 6881290);
                //复制连接
                popupMenu.addItem(R.string.contextmenu_copylink, 6881291);
                //复制链接文字
                popupMenu.addItem(R.string.contextmenu_copytext, 6881292);
                popupMenu.addItem(R.string.contextmenu_mark_as_ad, 6881299);
                break;
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:

                popupMenu.addItem(R.string.contextmenu_openlink_newwindow, 6881290);
                //复制链接
                popupMenu.addItem(R.string.contextmenu_copylink, 6881291);
                //查看图片
                popupMenu.addItem(R.string.contextmenu_view_image, 6881286);
                popupMenu.addItem(R.string.contextmenu_download_image, 6881285);
                popupMenu.addItem(R.string.contextmenu_mark_as_ad, 6881299);

            // SRC_IMAGE_ANCHOR_TYPE runs into this branch, which adds nothing, so its items are
            // the ones listed above.
            default:
                break;
        }
        // Only y is moved from WebView-local to window coordinates, by the WebView's top offset;
        // for example, a touch at y=300 in a WebView whose top is at window y=120 is shown at 420,
        // while x is passed unchanged.
        View anchor = webView;
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        y += location[1];
        // The WebView's drawing rect is shifted down by the same offset, so it shares y's
        // coordinate space when handed to show().
        Rect clipRect = new Rect();
        anchor.getDrawingRect(clipRect);
        clipRect.offset(0, location[1]);
        popupMenu.show(anchor, x, y, clipRect);
    }

    @Override
    public void onItemClick(int actionId, Object objTag) {
        // The payload from showContextMenu; the WebView read here is the one later requestHref
        // calls query.
        Object[] objects = (Object[])objTag;
        CZWebView webView = (CZWebView) objects[0];
        WebView.HitTestResult result = (WebView.HitTestResult) objects[1];
        // If no result was stored, the WebView is asked for one again.
        if(result == null){
            result = webView.getHitTestResult();
        }

        int type = result.getType();
        String targetUrl = result.getExtra();

        switch (actionId){
            case 6881281:
                // The extra is the number itself, so a target of 12345 gives tel:12345;
                // ACTION_VIEW opens a dialer rather than placing the call.
                Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + targetUrl));
                context.startActivity(dialIntent);
                break;
            case 6881282:
                Intent addContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                // The number is URI-decoded first, so percent-escapes such as %20 reach the
                // contact form as plain characters.
                addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, Uri.decode(targetUrl));
                addContactIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                context.startActivity(addContactIntent);
                break;
            case 6881294:
                // The phone copy goes through requestHref, so what is copied is the reply's href
                // or src, not this extra.
                requestHref(webView, 6881294);
                break;
            case 6881283:
                Intent sendMailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + targetUrl));
                context.startActivity(sendMailIntent);
                break;
            case 6881293:
                requestHref(webView, 6881293);

                break;
            case 6881284:
                // The address is percent-encoded into a single q value; "1 Main St" becomes
                // 1+Main+St. It stays empty only if encoding throws.
                String mapUrl = "";
                try {
                    mapUrl = URLEncoder.encode(targetUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    AppUtils.logError(e);
                }
                // A geo:0,0?q= URI asks a map app to search for the address instead of pointing at
                // fixed coordinates.
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + mapUrl));
                context.startActivity(mapIntent);
                break;
            case 6881285:
                DownloadController.getInstance().downloadWithProbe(targetUrl);
                break;
            case 6881286:
                // Replaces the page in the current tab with the image URL itself.
                browserConsole.loadUrlInCurrentTab(targetUrl);
                break;
            case 6881287:
                browserConsole.createTab(targetUrl, false, true);
                break;
            case 6881288:
                ClipboardUtils.copyToClipboard(context, targetUrl);
                ToastUtils.getInstance().show(context, R.string.contextmenu_toast_url_copyed);
                break;
            case 6881290:
                // Only link types fetch the href; for any other type this id does nothing.
                if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    requestHref(webView, 6881290);
                }
                break;
            case 6881291:
                // A geo target's extra is the address itself and is copied at once, while link
                // types fetch the href first.
                if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    requestHref(webView, 6881291);
                } else {
                    ClipboardUtils.copyToClipboard(context, targetUrl);
                    ToastUtils.getInstance().show(context, R.string.contextmenu_toast_url_copyed);
                }
                break;
            case 6881292:
                // The link text is not in the hit-test result, so the reply's title entry supplies
                // it later.
                if(type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
                    requestHref(webView, 6881292);
                }
                break;
            case 6881299:
                StatsHelper.logEvent("key_ad_mark_menu");
                // The ad rule is keyed on the current tab's host, not on the WebView
                // from the tag.
                TabController tabController = BrowserConsole.getInstance(context).getTabManager().getCurrentTab();

                final String key = UrlUtils.getHost(tabController.getCurrentUrl());
                // The hiding rule comes from JsBridge; when it is empty no script runs and nothing
                // is saved, though the stats event above was already logged.
                final String adStatus = JsBridge.getAdStatus();
                if(!TextUtils.isEmpty(adStatus)){
                    // evaluateJavascript exists only from KitKat on, so older versions run the
                    // same script through loadUrl.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        tabController.ensureCurrentWebView().evaluateJavascript(AdBlockHelper.buildHideJs(adStatus), null);
                    } else {
                        tabController.ensureCurrentWebView().loadUrl(AdBlockHelper.buildHideJs(adStatus));
                    }
                    // The database write runs on a new thread so the click handler does not wait
                    // on the content resolver; key and adStatus are final so the Runnable can
                    // capture them.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BrowserDataAccess.saveAd(context.getContentResolver(), key, adStatus);

                        }
                    }).start();

                }

                break;
        }
    }

    // The focused node's href arrives asynchronously in handleMessage, with the action id in arg1
    private void requestHref(CZWebView webView, int actionId){
        // The map travels as msg.obj, but handleMessage never reads it; it takes url, title and
        // src from the message's data bundle.
        HashMap<String, Object> map = new HashMap<>();
        map.put("webview", webView);
        // Replies carry what 102 and the action id in arg1; arg2 is unused.
        webView.requestFocusNodeHref(handler.obtainMessage(102, actionId, 0, map));
    }

    @Override
    public boolean handleMessage(final Message msg) {
        // Only href replies are posted here, so any other what value is treated as a programming
        // error.
        if (msg.what != 102) {
            throw new RuntimeException(
                    "Should not post any other messages to this handler ");
        }
        String url = (String) msg.getData().get("url");
        String sel = (String) msg.getData().get("title");
        String src = (String) msg.getData().get("src");
        // The anchor's url wins over the image src, so an image link holding both copies or opens
        // the href; src is used only when url is empty.
        if (!TextUtils.isEmpty(url)) {
            src = url;
        }
        // With neither url nor src the reply is dropped silently, even for the copy-text action,
        // which copies title.
        if (!TextUtils.isEmpty(src)) {
            switch (msg.arg1){
                case 6881292:
                    ClipboardUtils.copyToClipboard(context, sel);
                    ToastUtils.getInstance().show(context, R.string.contextmenu_toast_url_copyed);
                    break;
                case 6881290:
                    browserConsole.createTab(src, false, true);
                    break;
                // Phone and email copies land here and copy the same value as the link copy below.
                case 6881294:
                case 6881293:
                    ClipboardUtils.copyToClipboard(context, src);
                    ToastUtils.getInstance().show(context, R.string.contextmenu_toast_url_copyed);
                    break;
                case 6881291:
                    ClipboardUtils.copyToClipboard(context, src);
                    ToastUtils.getInstance().show(context, R.string.contextmenu_toast_url_copyed);
                    break;
            }
        }
        // Returns true for any action id, including ids with no case, so the message counts as
        // handled.
        return true;
    }
}
