/*
 * Drives the browser's address bar. It switches between a display state that shows the current
 * page's title and an edit state where the user types. Typed text, the top suggestion or a tapped
 * suggestion becomes a URL or a search-engine query, which is handed to BrowserConsole. When the
 * soft keyboard opens after a tap on the bar, the bar grows to show a shortcut row and a clipboard
 * paste prompt. The constructor wires every listener, and the `editing` flag gates most of them;
 * enterEditMode and exitEditMode are the only places that change it. The keyboard listener reads
 * `clickedUrlBar` and `hideRequested`, which click handlers and public methods set, to decide
 * whether a closing keyboard ends editing or only collapses the toolbar.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.adapter.SuggestionAdapter;
import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.EditTextHelper;
import com.melsavio.browser_lite.util.SearchKeywordExtractor;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.view.BallView;
import com.melsavio.browser_lite.view.FaviconImageView;
import com.melsavio.browser_lite.view.FastSearchDialog;
import com.melsavio.browser_lite.view.RootView;
import com.melsavio.browser_lite.view.ToolBar;
import com.melsavio.browser_lite.view.UrlBar;
import com.melsavio.browser_lite.view.UrlBarSearchView;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.TabController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBarController implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance; the constructor sets it to true each time one is
     * built.
     */
    public static boolean enabled = true;
    /**
     * Static and persisted under "urlbar_paste_view". It becomes false when the user dismisses or
     * uses the paste prompt. It becomes true again when the keyboard listener sees clipboard text
     * that differs from clipboardText.
     */
    private static boolean pasteShown;

    private final Context context;
    private UrlBar urlBar;

    private UrlField urlField;
    private ImageButton urlIconButton;
    private FaviconImageView securityIcon;
    private RelativeLayout centreLayout;
    private RelativeLayout inputLayout;
    private ImageView stopReloadView;
    private TextView cancelView;
    private ImageButton deleteButton;
    private UrlBarSearchView searchView;
    private TextView copyUrlView;
    private FastSearchDialog fastSearchDialog;
    private View pasteView;
    private View actionView;
    private View actionLayout;
    private View actionLine;
    private View topLine;


    private ImageButton searchButton;
    private Animation fadeOutAnimation;
    /**
     * Last clipboard text the controller accepted. The keyboard listener compares it with the
     * current clipboard to detect a change, and pasteClipboard loads or searches exactly this
     * text.
     */
    private String clipboardText;
    private boolean editing;
    /**
     * Set to true only by hideInputKeepEditing. It is cleared by Enter, a suggestion tap, the
     * search button, cancelEdit and clearInputFocus. The keyboard listener reads it when the
     * keyboard closes.
     */
    private boolean hideRequested;
    /**
     * Set by a tap on the field or its icon and cleared when the keyboard closes. It tells the
     * keyboard listener whether an opening keyboard belongs to the URL bar (show the shortcut row)
     * or to something else (collapse the bar to zero height).
     */
    private boolean clickedUrlBar = false;

    /**
     * The four shortcut buttons whose own text is inserted into the field. tv_5 is wired
     * separately as the copy-URL button.
     */
    private final int[] tvIds = {R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4};

    /**
     * Casts context to Activity and root to UrlBar, so both must be of those types. The text
     * watcher acts only while editing, which is false during construction. That is why
     * deleteButton and securityIcon can be looked up after the listeners that use them are
     * installed.
     */
    public UrlBarController(final Context context, View root) {
        this.context = context;
        this.urlBar = (UrlBar) root;
        fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.alpha_out);
        // Defaults to true when the preference has never been written.
        pasteShown = PrefsUtil.getBooleanOrDefault(context, "urlbar_paste_view", true);

        //clipboard
        clipboardText = readClipboard();
        // The suggestion panel lives in the activity's content root, not inside the URL bar, so it
        // is looked up there.
        RootView rootView = (RootView) BrowserUiController.getInstance((Activity) context).getContentRoot();
        searchView = rootView.findViewById(R.id.search_view);
        pasteView = root.findViewById(R.id.urlbar_paste);
        actionLayout = root.findViewById(R.id.urlbar_action);
        actionView = root.findViewById(R.id.urlbar_action_view);
        actionLine = root.findViewById(R.id.urlbar_action_line);
        topLine = root.findViewById(R.id.urlbar_top_line);
        TextView pasteTextView = root.findViewById(R.id.urlbar_paste_tv);
        root.findViewById(R.id.urlbar_paste_delete).setOnClickListener(this);
        pasteTextView.setOnClickListener(this);
        searchView.setContext(context);

        //action
        final TextView[] views = new TextView[4];
        // Each shortcut button shares this controller's onClick, which tells them apart by view
        // id.
        for (int i = 0; i < tvIds.length; i++) {
            views[i] = actionLayout.findViewById(tvIds[i]);
            views[i].setOnClickListener(this);
        }

        copyUrlView = actionLayout.findViewById(R.id.tv_5);
        copyUrlView.setOnClickListener(this);

        // url field
        centreLayout = root.findViewById(R.id.url_bar_centre);
        inputLayout = root.findViewById(R.id.url_bar_input);
        urlField = root.findViewById(R.id.toolbar_url);
        urlField.clearOmniboxFlag();
        urlIconButton = root.findViewById(R.id.toolbar_url_ib);
        EditTextHelper.configure(context, urlField);
        searchView.setEditText(urlField);
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text changes made while not editing, such as updateUrl writing a page title, are
                // ignored here.
                if (editing) {
                    updateAssistText(s.length() > 0);
                    // Empty field: show the suggestion panel without its overlay, hide the delete
                    // button and reset the security icon to the home colour chosen by the
                    // "custom_home_color" preference.
                    if (s.length() <= 0) {
                        if (searchView.getVisibility() == View.GONE) {
                            searchView.setVisibility(View.VISIBLE);
                        }
                        searchView.showOverlay(false);
                        deleteButton.setVisibility(View.GONE);
                        boolean customHomeColor = PrefsUtil.getBooleanOrDefault(UrlBarController.this.context, "custom_home_color", true);
                        securityIcon.setImageResource(customHomeColor ? R.drawable.toolbar_security_black : R.drawable.toolbar_security_white);
                    } else {
                        boolean overlay = false;
                        if (searchView.getVisibility() == View.GONE) {
                            overlay = s.toString().equals(BrowserConsole.getInstance(UrlBarController.this.context).getCurrentTabUrl());
                            if (overlay) {
                                searchView.showOverlay(true);
                            }
                            searchView.setVisibility(View.VISIBLE);
                        }
                        if (!overlay) {
                            AutocompleteController.getInstance().startQuery(s.toString(), true);
                        }
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Losing focus always leaves edit mode; clearInputFocus relies on this.
        urlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    exitEditMode();
                }
            }
        });


        // The icon button and the field share the same tap handling. Both leave full screen if the
        // preference is on, switch to the page theme and enter edit mode once. A tap while already
        // editing only reapplies the theme.
        urlIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedUrlBar = true;
                if (PrefsUtil.getBooleanOrDefault(context, "full_screen_mode", false)) {
                    AppUtils.setFullScreen((Activity) context, false);
                }
                applyTheme(true);
                if (!editing) {
                    StatsHelper.logEvent("key_urlbar_click");
                    enterEditMode();
                }
            }
        });

        urlField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickedUrlBar = true;
                if (PrefsUtil.getBooleanOrDefault(context, "full_screen_mode", false)) {
                    AppUtils.setFullScreen((Activity) context, false);
                }
                applyTheme(true);
                if (!editing) {
                    StatsHelper.logEvent("key_urlbar_click");
                    enterEditMode();
                }
            }
        });

        // The back key seen before the IME cancels editing only when AppUtils.switchSoftInput
        // returns true.
        urlField.setOnKeyPreImeForBackListener(new UrlField.OnBackKeyListener() {
            @Override
            public void onBackKey() {
                if (AppUtils.switchSoftInput(context, urlField)) {
                    cancelEdit();
                }
            }
        });

        urlField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only the key-down of Enter is acted on. It is consumed once it opens a page, so
                // the field does not take it as a press that the key-up turns into a click, which
                // would enter edit mode again. Any other key, and Enter on empty input, goes on.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    hideRequested = false;
                    String url = null;
                    // Trimmed, so input of only spaces counts as empty and leaves the key
                    // unconsumed.
                    String input = urlField.getText().toString().trim();
                    if (searchView != null) {
                        if (searchView.getDataList() != null && searchView.getDataList().size() > 0) {
                            // Only the first suggestion is considered. Its URL is used only if its
                            // input text equals the trimmed input exactly.
                            final AutocompleteMatch entry = searchView.getDataList().get(0);
                            // If the first suggestion's input text exactly matches the typed
                            // text, that suggestion's URL is used. Otherwise the text becomes a
                            // URL or a search.
                            if (!TextUtils.isEmpty(entry.getInputText()) && !TextUtils.isEmpty(input) && TextUtils.equals(entry.getInputText(), input)) {
                                url = entry.getUrl();
                            } else if (!TextUtils.isEmpty(input)) {
                                if (UrlUtils.looksLikeUrl(input)) {
                                    url = input.startsWith("http") ? input : "http://" + input;
                                } else {
                                    url = buildSearchUrl(input);
                                }
                            } else {
                                // Empty input returns false without consuming Enter, so no
                                // navigation happens. The same holds in the two branches below.
                                return false;
                            }
                        } else if (!TextUtils.isEmpty(input)) {
                            if (UrlUtils.looksLikeUrl(input)) {
                                url = input.startsWith("http") ? input : "http://" + input;
                            } else {
                                url = buildSearchUrl(input);
                            }
                        } else {
                            return false;
                        }
                    } else if (!TextUtils.isEmpty(input)) {
                        if (UrlUtils.looksLikeUrl(input)) {
                            url = input.startsWith("http") ? input : "http://" + input;
                        } else {
                            url = buildSearchUrl(input);
                        }
                    } else {
                        return false;
                    }
                    // Reached only when the first suggestion matched the input but had an empty
                    // URL. The input is then treated as if no suggestion had matched.
                    if (TextUtils.isEmpty(url)) {
                        if (UrlUtils.looksLikeUrl(input)) {
                            url = input.startsWith("http") ? input : "http://" + input;
                        } else {
                            url = buildSearchUrl(input);
                        }
                    }
                    // Leaves edit mode before navigating. The exitEditMode inside navigate then
                    // finds editing false and does nothing.
                    exitEditMode();
                    navigate(url);
                    return true;
                }

                return false;
            }
        });

        rootView.addKeyboardListener(new RootView.KeyboardListener() {

            @Override
            public void onKeyboardChanged(boolean isShown) {
                // All resizing is skipped while the bar shows a title.
                if (!urlBar.isTitleVisible()) {
                    ViewGroup.LayoutParams layoutParams = urlBar.getLayoutParams();
                    if (isShown) {
                        // The keyboard opened for something other than the URL bar, so the bar is
                        // collapsed to zero height.
                        if (!clickedUrlBar) {
                            layoutParams.height = 0;
                        } else {
                            actionLayout.setVisibility(View.VISIBLE);
                            actionView.setVisibility(View.VISIBLE);
                            actionLine.setVisibility(View.VISIBLE);
                            // The clipboard is read again on every opening. The result is never
                            // null, so equals is safe.
                            String text = readClipboard();
                            // Unchanged clipboard text after the user dismissed the prompt is
                            // suppressed. A new text shows the prompt again even if it was
                            // dismissed before.
                            if (text.equals(clipboardText)) {
                                if (!pasteShown) {
                                    text = null;
                                }
                            }
                            if (TextUtils.isEmpty(text)) {
                                pasteView.setVisibility(View.GONE);
                                // dp79 is the bar height with the shortcut row only; dp113 below
                                // also includes the paste row.
                                layoutParams.height = (int) context.getResources().getDimension(R.dimen.dp79);
                            } else {
                                // Accepting new text re-enables the prompt and persists that
                                // choice. Non-URL text is stored too, even though its row stays
                                // hidden.
                                clipboardText = text;
                                pasteShown = true;
                                PrefsUtil.putBoolean(context, "urlbar_paste_view", true);
                                boolean isUrl = UrlUtils.looksLikeUrl(clipboardText);
                                // The onClick handler reads this tag to choose between loading and
                                // searching.
                                pasteTextView.setTag(isUrl);
                                String assist = context.getString(R.string.assist_paste_goto, clipboardText);
                                SpannableStringBuilder span = new SpannableStringBuilder(assist);
                                // Colours from one character after the first pair of non-breaking
                                // spaces to the end. If the string has no such pair, indexOf gives
                                // -1 and the whole text is coloured.
                                span.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.urlbar_blue)), assist.indexOf("\u00a0\u00a0") + 1, assist.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                pasteTextView.setText(span);
                                if (isUrl) {
                                    layoutParams.height = (int) context.getResources().getDimension(R.dimen.dp113);
                                    pasteView.setVisibility(View.VISIBLE);
                                } else {
                                    layoutParams.height = (int) context.getResources().getDimension(R.dimen.dp79);
                                    pasteView.setVisibility(View.GONE);
                                }
                            }
                            updateAssistText(!TextUtils.isEmpty(urlField.getText().toString().trim()));
                        }
                    } else {
                        // Keyboard closed: the tap flag and the rows are reset, and full screen is
                        // restored if the preference is on.
                        clickedUrlBar = false;
                        pasteView.setVisibility(View.GONE);
                        actionLayout.setVisibility(View.GONE);
                        actionView.setVisibility(View.GONE);
                        actionLine.setVisibility(View.GONE);
                        if (PrefsUtil.getBooleanOrDefault(context, "full_screen_mode", false)) {
                            AppUtils.setFullScreen((Activity) context, true);
                        }

                        // hideRequested comes from hideInputKeepEditing. In that case the toolbar
                        // hides and edit mode is kept instead of being left.
                        if (hideRequested) {
                            setToolbarVisible(false);
                        } else {
                            // The home page ("about:blank") gets the home theme; any other page
                            // gets the page theme.
                            String url = BrowserConsole.getInstance(context).getCurrentTabUrl();
                            boolean isHome = TextUtils.equals(url, "about:blank");
                            applyTheme(!isHome);
                            setToolbarVisible(true);
                            exitEditMode();
                        }
                    }

                }
            }
        });

        searchView.setOnItemClickListener(new SuggestionAdapter.ItemClickListener() {
            @Override
            public void onSuggestionClick(AutocompleteMatch entry) {
                hideRequested = false;
                exitEditMode();
                String url = null;
                if (entry != null) {
                    if (!TextUtils.isEmpty(entry.getDisplayText()) && UrlUtils.looksLikeUrl(entry.getDisplayText())) {
                        url = "http://" + entry.getDisplayText();
                    } else {
                        url = entry.getUrl();
                    }
                }
                if (!TextUtils.isEmpty(url)) {
                    navigate(url);

                    AutocompleteController.getInstance().recordSelection(entry);
                }
            }
        });


        // Hidden and disabled until updateReloadButton sees a real page.
        stopReloadView = root.findViewById(R.id.toolbar_stop_reload);
        stopReloadView.setVisibility(View.GONE);
        stopReloadView.setEnabled(false);
        stopReloadView.setOnClickListener(this);

        securityIcon = root.findViewById(R.id.toolbar_security);

        deleteButton = root.findViewById(R.id.urlbar_delete);
        deleteButton.setOnClickListener(this);

        cancelView = root.findViewById(R.id.urlbar_cancel);
        cancelView.setOnClickListener(this);


        searchButton = root.findViewById(R.id.toolbar_search);
        searchButton.setOnClickListener(this);

        enabled = true;

        fastSearchDialog = new FastSearchDialog(context);
        // Starts in the home theme; the keyboard listener, taps and exitEditMode switch it later.
        applyTheme(false);
    }

    /**
     * Public entry to edit mode; does nothing if already editing.
     */
    public void startEditing() {
        enterEditMode();
    }

    public void updateUrl(String title, String url, boolean isLoading) {
        if (!editing) {
            if (TextUtils.equals(url, "about:blank")) {
                title = "";
            } else if (TextUtils.equals(title, "about:blank")) {
                title = url;
            }

            if (!TextUtils.equals(urlField.getEditableText().toString(), title)) {
                urlField.setOmniboxText(title);
            }
            updateReloadButton(url, isLoading);
        }
    }

    /**
     * Ignored while editing; enterEditMode sets the progress to -1 instead.
     */
    public void setLoadProgress(int progress) {
        if (!editing) {
            UrlProgressView progressView = BrowserUiController.getInstance((Activity) context).getProgressView();
            if (progressView != null) {
                progressView.setProgress(progress);
            }
        }
    }

    /**
     * The button shows the stop image while loading and the reload image otherwise. On the home
     * page it is hidden and disabled.
     */
    private void updateReloadButton(String url, boolean isLoading) {
        if (TextUtils.equals(url, "about:blank")) {
            stopReloadView.setVisibility(View.GONE);
            stopReloadView.setEnabled(false);
            stopReloadView.setImageResource(R.drawable.toolbar_reload_disabled);

        } else {
            stopReloadView.setVisibility(View.VISIBLE);
            stopReloadView.setEnabled(true);
            if (isLoading) {
                stopReloadView.setImageResource(R.drawable.toolbar_stop_normal);
            } else {
                stopReloadView.setImageResource(R.drawable.toolbar_reload_normal);
            }
        }
    }

    /**
     * The home page gets a fixed icon coloured by preference. Other pages load the site's favicon,
     * with the black icon as placeholder.
     */
    public void updateSecurityIcon(String url) {
        if (securityIcon != null) {
            boolean customHomeColor = PrefsUtil.getBooleanOrDefault(context, "custom_home_color", true);
            if (TextUtils.equals(url, "about:blank")) {
                securityIcon.setImageResource(customHomeColor ? R.drawable.toolbar_security_black : R.drawable.toolbar_security_white);
            } else {
                securityIcon.loadFaviconWithPlaceholder(url, R.drawable.toolbar_security_black);
            }
        }
    }


    public void showSoftInput() {
        if (editing) {
            AppUtils.setSoftInputVisible(context, urlField, true);
        }
    }

    public void hideSoftInput() {
        if (editing) {
            AppUtils.setSoftInputVisible(context, urlField, false);
        }
    }


    /**
     * Always hides the paste and action rows. It returns true only if edit mode was actually left,
     * which lets back-key callers know whether the press was used.
     */
    public boolean cancelEdit() {
        boolean result = false;
        pasteView.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        actionView.setVisibility(View.GONE);
        hideRequested = false;
        if (editing) {
            exitEditMode();
            result = true;
        }
        return result;
    }


    /**
     * Enter edit mode, where the user can type in a URL
     */
    private void enterEditMode() {
        // Guard that makes repeated calls harmless; the text set below would otherwise overwrite
        // the user's typing.
        if (editing) return;
        editing = true;
        urlField.setCursorVisible(true);
        urlField.setTextColor(Color.BLACK);
        urlField.requestFocus();
        AppUtils.setSoftInputVisible(context, urlField, true);

        cancelView.setVisibility(View.VISIBLE);
        stopReloadView.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        urlIconButton.setVisibility(View.GONE);
        UrlProgressView progressView = BrowserUiController.getInstance((Activity) context).getProgressView();
        if (progressView != null) {
            progressView.setProgress(-1);
        }

        // The field still shows the page title here, because editing was just set but no text has
        // been written yet.
        String title = urlField.getText().toString();
        String url = BrowserConsole.getInstance(context).getCurrentTabUrl();
        if (TextUtils.isEmpty(title) || TextUtils.equals(url, "about:blank")) {
            deleteButton.setVisibility(View.GONE);
            urlField.setText("");
        } else {
            // The field is pre-filled with the search keywords taken from the URL, or the URL
            // itself if there are none. It is fully selected so the first keystroke replaces it.
            String text = SearchKeywordExtractor.extract(url, title);
            if (text == null) {
                text = url;
            }
            deleteButton.setVisibility(View.VISIBLE);
            urlField.setText(text);
            urlField.selectAll();

        }
    }

    /**
     * Leave edit mode and show the title of the current page again
     */
    private void exitEditMode() {
        // No-op when not editing, so callers may call it freely, as navigate and the Enter handler
        // both do.
        if (editing) {
            urlField.setTextColor(context.getResources().getColor(R.color.urlbar_edittext_color));
            editing = false;
            cancelView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.VISIBLE);
            urlIconButton.setVisibility(View.VISIBLE);
            // The keyboard is hidden for both the field and the current tab's web view, whichever
            // owns it.
            AppUtils.setSoftInputVisible(context, urlField, false);
            TabController tab = TabManager.getInstance(context).getCurrentTab();
            CZWebView webView = tab != null ? tab.ensureCurrentWebView() : null;
            if (webView != null) {
                AppUtils.setSoftInputVisible(context, webView, false);
            }

            setToolbarVisible(true);

            String url = BrowserConsole.getInstance(context).getCurrentTabUrl();
            if (TextUtils.equals(url, "about:blank")) {
                stopReloadView.setVisibility(View.GONE);
            } else {
                stopReloadView.setVisibility(View.VISIBLE);
            }

            // Runs after editing was set to false, otherwise updateUrl would skip the update.
            // Loading is passed as false, so the reload image shows.
            updateUrl(BrowserConsole.getInstance(context).getCurrentTabTitle(), url, false);
            updateSecurityIcon(url);

            urlField.setCursorVisible(false);
            urlField.setSelectAllOnFocus(false);
            urlField.clearFocus();

            // The panel fades out only if it was visible, so no animation runs on a hidden view.
            if (searchView.getVisibility() == View.VISIBLE) {
                searchView.startAnimation(fadeOutAnimation);
                searchView.setVisibility(View.GONE);
            }
            applyTheme(!TextUtils.equals(url, "about:blank"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_stop_reload:
                StatsHelper.logEvent("key_urlbar_Refresh");
                BrowserConsole.getInstance(context).stopOrReload();
                break;
            case R.id.tv_1:
            case R.id.tv_2:
            case R.id.tv_3:
            case R.id.tv_4: {
                String text = ((TextView) v).getText().toString();
                String pre = urlField.getText().toString();
                int start = urlField.getSelectionStart();
                int end = urlField.getSelectionEnd();
                StatsHelper.logEventWithValue("key_urlbar_common_characters", text);
                // No selection: insert at the cursor. For example, "abc" with the cursor at 1 and
                // ".com" gives "a.combc" with the cursor at 5.
                if (start == end) {
                    StringBuffer sb = new StringBuffer(pre);
                    String after = sb.insert(start, text).toString();
                    urlField.setText(after);
                    urlField.setSelection(start + text.length());
                } else if (start == 0 && end == pre.length()) {
                    urlField.setText(text);
                    urlField.setSelection(urlField.length());
                } else {
                    // replace only the selected range
                    String after = new StringBuffer(pre).replace(start, end, text).toString();
                    urlField.setText(after);
                    urlField.setSelection(start + text.length());
                }
            }
            break;
            case R.id.tv_5:
                StatsHelper.logEvent("key_urlbar_copy_url");
                copyUrl();
                break;
            case R.id.urlbar_cancel:
                cancelEdit();
                break;
            case R.id.urlbar_paste_tv:
                // A missing tag is treated as non-URL text, so the paste becomes a search.
                Object tag = v.getTag();
                boolean isUrl = false;
                if (tag != null) {
                    isUrl = (boolean) tag;
                }
                pasteClipboard(isUrl);
                break;
            case R.id.urlbar_paste_delete:
                // Hides the prompt and persists that choice until the clipboard holds different
                // text. Only the bar height is reduced to dp79 here.
                pasteShown = false;
                PrefsUtil.putBoolean(context, "urlbar_paste_view", false);
                ViewGroup.LayoutParams layoutParams = urlBar.getLayoutParams();
                pasteView.setVisibility(View.GONE);

                layoutParams.height = (int) context.getResources().getDimension(R.dimen.dp79);

                break;
            case R.id.toolbar_search:
                StatsHelper.logEvent("key_fast_into");
                hideRequested = false;
                openSearchPanel();
                break;
            case R.id.urlbar_delete:
                urlField.setText("");
                break;

        }
    }

    /**
     * Sends the URL to BrowserConsole with the same command code that pasteClipboard uses, then
     * leaves edit mode.
     */
    public void navigate(String url) {
        BrowserConsole.getInstance(context).executeCommand(65863681, new Object[]{url});
        StatsHelper.logEvent("key_urlbar_navigate");
        exitEditMode();
    }

    /**
     * Does nothing if the field or the tab URL is empty. On the home page it copies a search URL
     * built from the field text instead of "about:blank". Clipboard failures are logged, and no
     * toast is shown.
     */
    public void copyUrl() {
        String text = urlField.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {

            String urlStr = BrowserConsole.getInstance(context).getCurrentTabUrl();
            if (!TextUtils.isEmpty(urlStr)) {

                String copy = urlStr;
                if (copy.equals("about:blank")) {
                    copy = buildSearchUrl(text);
                }
                try {
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("", copy);
                    cm.setPrimaryClip(clipData);
                    Toast.makeText(context, context.getResources().getString(R.string.copy_success), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        }
    }

    /**
     * Clears the prompt flag first, so the prompt stays hidden for this clipboard text. URL text
     * is loaded directly; any other text is searched with the default engine.
     */
    private void pasteClipboard(boolean isUrl) {
        pasteShown = false;
        PrefsUtil.putBoolean(context, "urlbar_paste_view", false);
        if (isUrl) {
            StatsHelper.logEvent("key_urlbar_Paste_and_access");
            BrowserConsole.getInstance(context).executeCommand(65863681, new Object[]{this.clipboardText});
            exitEditMode();
        } else {
            BrowserConsole.getInstance(context).executeCommand(65863681, new Object[]{buildSearchUrl(clipboardText)});
            exitEditMode();
        }

    }

    /**
     * Never returns null. It reads only the first clip item and caps the text at 1024 characters.
     * Any exception is logged and yields "".
     */
    @NonNull
    private String readClipboard() {
        String text = "";

        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip()) {
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null) {
                    ClipData.Item item = clip.getItemAt(0);
                    if (item != null) {
                        text = item.getText() != null ? item.getText().toString() : "";
                        if (text.length() > 1024) {
                            text = text.substring(0, 1024);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return text;
    }


    private void openSearchPanel() {
        fastSearchDialog.showWithQuery(null);
    }


    /**
     * Clears the flag so the keyboard listener ends editing. Clearing focus also triggers
     * exitEditMode through the focus listener.
     */
    public void clearInputFocus() {
        hideRequested = false;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        }
        urlField.clearFocus();
    }

    /**
     * Hides only the keyboard. When it closes, the listener sees the flag, collapses the toolbar
     * and keeps edit mode.
     */
    public void hideInputKeepEditing() {
        hideRequested = true;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(urlField.getWindowToken(), 0);
        }
    }

    /**
     * Encodes the query in the default engine's charset and substitutes it for the placeholder in
     * the template. For example, "a b" in UTF-8 becomes "a+b". If the charset is unsupported, the
     * placeholder is replaced with "".
     */
    private String buildSearchUrl(String query) {
        SearchEngine defaultEngine = SearchEngineManager.getInstance().getDefaultEngine();
        String searchTemplate = defaultEngine.getSearchUrlTemplate();
        String urlEncodedQuery = "";
        try {
            urlEncodedQuery = URLEncoder.encode(query, defaultEngine.getEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return searchTemplate.replace(SearchEngineManager.getInstance().getSearchTermsPlaceholder(), urlEncodedQuery);
    }


    /**
     * The copy-URL button looks active while the field has text and looks plain when the field is
     * empty.
     */
    private void updateAssistText(boolean hasText) {
        if (hasText) {
            copyUrlView.setBackground(context.getResources().getDrawable(R.drawable.urlbar_assist_text));
            copyUrlView.setTextColor(context.getResources().getColor(R.color.urlbar_assist_text_color));
        } else {
            copyUrlView.setBackgroundColor(Color.WHITE);
            copyUrlView.setTextColor(context.getResources().getColor(R.color.urlbar_line));
        }
    }

    /**
     * Returns true, after cancelling the edit, only while the suggestion panel is visible.
     */
    public boolean consumeBackPress() {
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            cancelEdit();
            return true;
        }
        return false;
    }

    /**
     * Same as consumeBackPress, but without reporting whether anything was done.
     */
    public void dismissSearchView() {
        if (searchView != null && searchView.getVisibility() == View.VISIBLE) {
            cancelEdit();
        }
    }

    /**
     * Visible gives the bar its normal height; hidden adds dp08 to it. The bar's height is set
     * even when the UI controller is null; only the bottom views are skipped then.
     */
    public void setToolbarVisible(boolean visible) {
        ViewGroup.LayoutParams layoutParams = urlBar.getLayoutParams();
        int urlBarHeight = (int) context.getResources().getDimension(R.dimen.urlbar_height);
        layoutParams.height = urlBarHeight
                + (visible ? 0 : (int) context.getResources().getDimension(R.dimen.dp08));

        BrowserUiController ui = BrowserUiController.getInstance((Activity) context);
        if (ui == null) {
            return;
        }

        ToolBar toolBar = ui.getToolBar();
        BallView ballView = ui.getBallView();
        View tabCenterLayout = ui.getTabCenterLayout();
        if (toolBar != null) {
            ViewGroup.LayoutParams toolBarParams = toolBar.getLayoutParams();
            int toolBarHeight = visible ? (int) context.getResources().getDimension(R.dimen.toolbar_height) : 0;
            // The bottom toolbar collapses to zero height when hidden. The value is written only
            // when it differs.
            if (toolBarParams.height != toolBarHeight) {
                toolBarParams.height = toolBarHeight;
            }
        }

        if (ballView != null) {
            ballView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (tabCenterLayout != null) {
            tabCenterLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    public void showFastSearch(String content) {
        if (fastSearchDialog != null) {
            fastSearchDialog.showWithQuery(content);
        }
    }

    /**
     * A page uses fixed toolbar colours, and the home page uses the colours from HomeTheme. The
     * security icon is refreshed only on the home page or when there is no tab. It is black only
     * when the "custom_home_color" preference is on and the home theme applies.
     */
    public void applyTheme(boolean isUrlPage) {
        if (this.context != null) {

            if (isUrlPage) {
                this.urlBar.setBackgroundResource(R.color.urlbar_toolbar_bg);
                inputLayout.setBackgroundResource(R.drawable.url_et_bg_default);
                centreLayout.setBackgroundResource(R.color.urlbar_toolbar_bg);
                urlField.setHintTextColor(context.getResources().getColor(R.color.home_grid_item_text_color));
                topLine.setBackgroundResource(R.color.urlbar_top_line_color);
            } else {
                HomeTheme theme = HomeTheme.getInstance(this.context);
                this.urlBar.setBackgroundResource(theme.toolbarColor);
                inputLayout.setBackgroundResource(theme.urlBarBackground);
                centreLayout.setBackgroundResource(theme.toolbarColor);
                urlField.setHintTextColor(context.getResources().getColor(theme.gridTextColor));
                topLine.setBackgroundResource(theme.urlBarTopLineColor);
            }

            if (securityIcon != null) {
                boolean customHomeColor = PrefsUtil.getBooleanOrDefault(context, "custom_home_color", true);
                TabController tab = TabManager.getInstance(context).getCurrentTab();
                if (tab != null) {
                    if (TextUtils.equals(tab.getCurrentUrl(), "about:blank")) {
                        securityIcon.setImageResource(customHomeColor && !isUrlPage ? R.drawable.toolbar_security_black : R.drawable.toolbar_security_white);
                        securityIcon.requestLayout();
                    }
                } else {
                    securityIcon.setImageResource(customHomeColor && !isUrlPage ? R.drawable.toolbar_security_black : R.drawable.toolbar_security_white);
                    securityIcon.requestLayout();
                }
            }
        }
    }

    /**
     * False when no dialog exists.
     */
    public boolean isFastSearchShowing() {
        return fastSearchDialog != null ? fastSearchDialog.isShowing() : false;
    }
}
