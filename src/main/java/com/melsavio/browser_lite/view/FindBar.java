/*
 * A find-in-page bar that searches the current tab's web view as the user types and steps through
 * the matches. init() must run first: it wires the edit field, the buttons and the touch handling,
 * then closes the bar. startFind() clears the field and opens the bar, hiding the URL bar in its
 * place. Each text change runs an asynchronous search on a web view that is fetched lazily and
 * kept in a field, and a find listener writes "current/total" into the info label. close() clears
 * the highlights, drops the cached web view and shows the URL bar again.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.EditTextHelper;
import com.melsavio.browser_lite.webview.CZWebView;

public class FindBar extends RelativeLayout {
    /**
     * Stays null until init() runs; startFind() uses this to return early when the bar was never
     * initialised.
     */
    private View findBarView = null;
    private EditText findEditText;
    private TextView infoText;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton closeButton;

    /**
     * The web view being searched. It is fetched on the first non-empty query and set back to null
     * by close(), so the next find takes whichever tab is current then.
     */
    private CZWebView webView;
    private TabManager tabManager;
    /**
     * The last query typed; the back and forward buttons do nothing while it is empty.
     */
    private String findText;

    public FindBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        tabManager = TabManager.getInstance(getContext());
        findBarView = findViewById(R.id.find_bar);
        // Consuming every touch on the bar keeps taps from falling through to the views
        // underneath.
        findBarView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        findEditText = findViewById(R.id.findbar_edittext);
        findEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean consume = false;
                // Both the IME "done" action and a hardware Enter key-down hide the keyboard;
                // returning true stops any further handling of that key.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        && (event.getAction() == KeyEvent.ACTION_DOWN))) {
                    AppUtils.setSoftInputVisible(getContext(), v, false);
                    consume = true;
                }
                return consume;
            }
        });

        findEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable find) {
                findText = find.toString();
                if (!TextUtils.isEmpty(findText)) {
                    if (webView == null) {
                        // Fetched only if no web view is cached yet, so later keystrokes keep
                        // searching the same web view until close().
                        webView = tabManager.getCurrentTab().ensureCurrentWebView();
                    }
                    webView.findAllAsync(findText);
                    // A new listener replaces the previous one on every keystroke; results are
                    // shown only once counting has finished.
                    webView.setFindListener(new WebView.FindListener() {

                        @Override
                        public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                            if (isDoneCounting) {
                                if (numberOfMatches > 0) {
                                    // activeMatchOrdinal is zero-based, so the first of 3 matches
                                    // shows as "1/3".
                                    infoText.setText(String.format("%d/%d", activeMatchOrdinal + 1, numberOfMatches));
                                } else {
                                    infoText.setText("0/0");
                                }
                            }
                        }
                    });
                    // Any touch on the page closes the bar. Returning false lets the web view
                    // still handle that touch.
                    webView.setOnTouchListener(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            close();
                            return false;
                        }
                    });
                } else {
                    // An empty query clears only the label; no search is run.
                    infoText.setText("");
                }
            }
        });

        findEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The soft keyboard follows the field's focus, so it shows when the field gains
                // focus and hides when it loses it.
                AppUtils.setSoftInputVisible(getContext(), findEditText, hasFocus);
            }
        });

        infoText = findBarView.findViewById(R.id.findbar_info);

        backButton = findBarView.findViewById(R.id.findbar_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(findText)) {
                    AppUtils.setSoftInputVisible(getContext(), findEditText, false);
                    if (webView != null) {
                        // findNext(false) moves to the previous match; the forward button passes
                        // true to move to the next one.
                        webView.findNext(false);
                    }
                }
            }
        });

        forwardButton = findBarView.findViewById(R.id.findbar_forward);
        forwardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(findText)) {
                    AppUtils.setSoftInputVisible(getContext(), findEditText, false);
                    if (webView != null) {
                        webView.findNext(true);
                    }
                }
            }
        });

        closeButton = findBarView.findViewById(R.id.findbar_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });


        // Starts hidden, which also makes sure the URL bar is visible.
        close();
    }

    public void startFind() {
        if (findBarView == null || tabManager.getCurrentTab() == null) {
            return;
        }
        // Clearing the text also fires the text watcher with an empty query, which resets the
        // label.
        findEditText.setText("");
        infoText.setText("");
        open();
    }

    public boolean isShowing() {
        return false;
    }

    /**
     * close find bar
     */
    public void close() {
        if (webView != null) {
            // Removes the match highlights before the reference is dropped.
            webView.clearMatches();
            webView = null;
        }
        // Restores the URL bar that open() hid; this runs even when the bar is already gone.
        BrowserUiController.getInstance((Activity) getContext()).getUrlBar().setVisibility(View.VISIBLE);

        if (findBarView != null && findBarView.getVisibility() != GONE) {
            findBarView.setVisibility(GONE);
            if (tabManager.getCurrentTab() != null) {
            }
        }
    }

    /**
     * open find bar.
     */
    private void open() {
        // Hides the URL bar on every call, but focuses the field and shows the keyboard only on
        // the change from hidden to visible.
        BrowserUiController.getInstance((Activity) getContext()).getUrlBar().setVisibility(GONE);
        if (findBarView.getVisibility() != VISIBLE) {
            findBarView.setVisibility(VISIBLE);
            findEditText.requestFocus();
            EditTextHelper.showSoftInput(this.getContext(), findEditText);
        }

    }

    /**
     * Changes only the bar's own visibility; the URL bar, the query and the highlights are left as
     * they are.
     */
    public void setFindBarVisible(boolean isVisible) {
        if (findBarView != null) {
            findBarView.setVisibility(isVisible ? VISIBLE : GONE);
        }
    }

}
