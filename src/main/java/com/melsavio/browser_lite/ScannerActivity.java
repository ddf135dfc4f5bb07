/*
 * Scans a code with the camera and sends its text to the browser's current tab. The scanner view
 * is created in onCreate with a custom finder view, started in onResume with this activity as the
 * result handler, and stopped in onPause. An empty result resumes the preview after two seconds;
 * otherwise the activity finishes and loads the text as a URL if fixScheme yields one, or else as
 * a search with the default engine.
 */
package com.melsavio.browser_lite;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.google.zxing.Result;
import com.melsavio.browser_lite.barcodescanner.ScannerView;
import com.melsavio.browser_lite.barcodescanner.ViewFinderView;
import com.melsavio.browser_lite.barcodescanner.ZXingScannerView;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.autocomplete.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout frameLayout = new FrameLayout(this);
        setContentView(frameLayout);
        scannerView = new ZXingScannerView(this) {
            @Override
            protected ScannerView createViewFinderView(Context context) {
                return new ViewFinderView(context);
            }
        };
        frameLayout.addView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        String code = result.getText();
        // An empty scan keeps the activity open and restarts the preview two seconds later,
        // without loading anything.
        if (TextUtils.isEmpty(code)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scannerView.resumeCameraPreview(ScannerActivity.this);
                }
            }, 2 * 1000);
        } else {
            // The activity finishes before the load, and the URL goes to the console's current tab
            // rather than through an intent.
            finish();
            String url = UrlUtils.fixScheme(code);
            if (TextUtils.isEmpty(url)) {
                String searchUrl = buildSearchUrl(code);
                if (!TextUtils.isEmpty(searchUrl)) {
                    BrowserConsole.getInstance(this).loadUrlInCurrentTab(searchUrl);
                }
            } else {
                BrowserConsole.getInstance(this).loadUrlInCurrentTab(url);
            }
        }
    }

    /**
     * Called only with non-empty text. The text is encoded with the engine's charset and put in
     * place of the placeholder; for example, "100% off" in UTF-8 becomes "100%25+off". An
     * unsupported charset replaces the placeholder with an empty string.
     */
    private String buildSearchUrl(String query) {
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

}
