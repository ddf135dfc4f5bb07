/*
 * An object exposed to page JavaScript. Its callbacks record ids per key in a static map, report
 * text-selection menu state to a listener, start a quick search for selected text, and store an ad
 * status string. WebView calls JavascriptInterface methods on a background thread, so the listener
 * callback is posted to the main looper. callRecords and adStatus are static, so every instance
 * shares them.
 */
package com.melsavio.browser_lite.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.melsavio.browser_lite.BrowserUiController;

import java.util.HashMap;
import java.util.Map;

public class JsBridge {

    /**
     * Maps each key to a comma-separated list of distinct ids in the order first seen; it is a
     * plain HashMap.
     */
    public static final Map<String,String> callRecords = new HashMap<>();
    private static String adStatus;

    private Context context;
    private OnMenuStateListener menuListener;

    public JsBridge(Context context){
        this.context = context;
    }

    /**
     * 在java中暴露方法给js使用
     */
    @JavascriptInterface
    public void callCzAndroid(String string) {
        // Expects "key|id". Text after a second '|' is ignored, and a call without an id records
        // nothing.
        String[] strings = string.split("\\|");
        if(strings.length < 2){
            return;
        }
        String msg = callRecords.get(strings[0]);
        // The first id for a key, or a repeat of the single stored id, is stored as is. Example:
        // calls "k|a", "k|b", "k|a" leave "a,b".
        if(TextUtils.isEmpty(msg) || strings[1].equals(msg)){
            callRecords.put(strings[0],strings[1]);
        }else{
            String[] stringsVisitIds = msg.split(",");
            boolean visitIdIsExist = false;
            for(String item : stringsVisitIds){
                if(item.equals(strings[1])){
                    visitIdIsExist = true;
                    break;
                }
            }
            if(visitIdIsExist){
                // An id already in the list leaves the stored value unchanged.
                callRecords.put(strings[0],msg);
            }else{
                callRecords.put(strings[0],msg + "," + strings[1]);
            }
        }
    }

    @JavascriptInterface
    public void czLongClick(String string) {
    }

    @JavascriptInterface
    public void pageCallBackMenu(String selectedText,String menuItemTitle){
        // An empty menu item title only tells the listener, on the main thread, whether text is
        // selected. The title of the clicked item, together with selected text, searches that
        // text in the quick search panel.
        if(TextUtils.isEmpty(menuItemTitle) && menuListener != null){
            final OnMenuStateListener listener = menuListener;
            final boolean hasSelection = !TextUtils.isEmpty(selectedText);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onMenuState(hasSelection);
                }
            });
        }
        if(!TextUtils.isEmpty(menuItemTitle) && !TextUtils.isEmpty(selectedText)){
            // The context must be an Activity. This call runs on the JavaScript thread and is not
            // posted.
            BrowserUiController browserUiController = BrowserUiController.getInstance((Activity) context);
            if(browserUiController != null)
                browserUiController.getUrlBar().showFastSearch(selectedText);
        }
    }

    /**
     * The listener is read when pageCallBackMenu runs, so replacing it does not affect a callback
     * already posted.
     */
    public void setMenuListener(OnMenuStateListener l){
        this.menuListener = l;
    }

    public interface OnMenuStateListener{
        void onMenuState(boolean hasSelection);
    }

    @JavascriptInterface
    public void markAsAd_callback(String state){
        // Keeps only the last state from any instance or page, and getAdStatus returns null until
        // this is first called.
        adStatus = state;
    }

    public static String getAdStatus(){
        return adStatus;
    }

}
