/*
 * Runs a quick-search flow inside a dialog across four stacked pages: a prompt when no search
 * history exists, a grid of past searches, a list of autocomplete suggestions, and an embedded web
 * page. Typing drives the flow. Empty text reloads history, while non-empty text starts an
 * autocomplete query whose results arrive later on the RxBus and open the suggestion page. Enter
 * or a tapped item builds a search-engine URL and loads it in the web page. Every page change goes
 * through switchPage, which shows one page, pauses or resumes the TabController, and animates the
 * window between a collapsed and an expanded height. The TabController reports web events back
 * through dispatch, and the reset button can hand the whole tab over to the main tab list.
 */
package com.melsavio.browser_lite.view;

import rx.Subscription;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.TabManager;
import com.melsavio.browser_lite.adapter.FastHistoryAdapter;
import com.melsavio.browser_lite.adapter.FastSearchAdapter;
import com.melsavio.browser_lite.autocomplete.AutocompleteController;
import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.RxBus;
import com.melsavio.browser_lite.util.ToastUtils;
import com.melsavio.browser_lite.view.urlbar.UrlProgressView;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.CallHandler;
import com.melsavio.browser_lite.webview.TabController;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Implements CallHandler so the TabController created here can route its web events into dispatch,
 * and OnClickListener for every button wired at the end of setupListeners.
 */
public class FastSearchDialog extends Dialog implements View.OnClickListener, CallHandler {

    private final Context context;
    /**
     * Static, so it can be read without an instance. It is set true just before the web view is
     * handed to the tab list and cleared on every showWithQuery.
     */
    public static boolean pendingWindowMove = false;
    private CZWebView webView;
    private TabController webViewHelper;

    private View rootView, inputBar, page1, page2, page4;
    private RecyclerView page3;
    private FastSearchEditText searchEditText;
    private ImageButton clearButton;
    private TextView cancelButton;

    private RecyclerView historyRecycler;
    private FastHistoryAdapter historyAdapter;
    private ArrayList<AutocompleteMatch> historyList;
    private FastSearchAdapter suggestionAdapter;

    private FrameLayout webContainer;
    private TextView titleView;
    private View resetButton;
    private UrlProgressView progressView;

    /**
     * Page states used by switchPage. currentState also takes -1, meaning no page has been chosen
     * yet, which showWithQuery treats as a first show. switchPage accepts 0 as a state that is
     * recorded but changes no view.
     */
    private final int STATE_PROMPT = 1;
    private final int STATE_HISTORY = 2;
    private final int STATE_SUGGESTION = 3;
    private final int STATE_WEB = 4;
    /**
     * Static, so the page last shown carries over to any later instance and decides how
     * showWithQuery reopens the dialog.
     */
    private static int currentState = -1;


    /**
     * Both heights are recomputed in every constructor and are static, so the newest instance's
     * values apply to all. expandedHeight is the screen height less 88dp.
     */
    private static int collapsedHeight;
    private static int expandedHeight;
    /**
     * Used for three things: the horizontal decor padding, the window's top offset, and the band
     * that onTouchEvent treats as outside the dialog.
     */
    private int edgePadding;

    private Subscription searchSubscription;
    /**
     * Reused for every suggestion batch. It is cleared and refilled, then passed to the adapter.
     */
    private ArrayList<AutocompleteMatch> searchResults = new ArrayList<>();

    /**
     * True only after the user taps the web title to edit the query. It makes the cancel button
     * visible on the input pages, and it is cleared on entering the web page and on each
     * showWithQuery.
     */
    private boolean cancelVisible = false;

    public FastSearchDialog(Context context) {
        this(context, R.style.FastSearchDialog);
    }

    /**
     * Order matters here. findViews must run before setupListeners, which uses those views.
     * setupListeners creates the history adapter before any history is loaded, and loadHistory
     * then gives it the list through setItems. webViewHelper is still null during that first
     * loadHistory, which is why switchPage checks it before pausing.
     */
    public FastSearchDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;

        collapsedHeight = AppUtils.dpToPx(context, 240f);
        expandedHeight = AppUtils.getScreenSize(context)[1] - AppUtils.dpToPx(context, 88f);
        edgePadding = AppUtils.dpToPx(context, 10f);

        rootView = LayoutInflater.from(context).inflate(R.layout.view_fast_search, null);
        setContentView(rootView);
        findViews();
        setupListeners();
        loadHistory();

        // Three columns. A history chip takes 1 span below width 18, 2 spans from 18 to 28 and 3
        // spans above that, using measureWidth. For example, "weather" (7) takes 1 span, ten
        // double-width characters (20) take 2, and fifteen (30) take 3. The lookup reads
        // historyList, so that field must stay in step with the adapter's items.
        GridLayoutManager glm = new GridLayoutManager(this.context, 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                final int length = measureWidth(historyList.get(position).getDisplayText());
                if (length < 18) {
                    return 1;
                } else if (length >= 18 && length <= 28) {
                    return 2;
                } else {
                    return 3;
                }
            }
        });
        historyRecycler.setLayoutManager(glm);
        historyRecycler.setAdapter(historyAdapter);


        LinearLayoutManager llm = new LinearLayoutManager(context);
        page3.setLayoutManager(llm);
        page3.setAdapter(suggestionAdapter);

        // Created last; setListener(this) makes web events arrive in dispatch.
        webViewHelper = new TabController(this.context);
        webViewHelper.setListener(this);
    }

    private void findViews() {
        inputBar = rootView.findViewById(R.id.fast_search_input);
        page1 = rootView.findViewById(R.id.fast_search_page1);
        page2 = rootView.findViewById(R.id.fast_search_page2);
        page3 = rootView.findViewById(R.id.fast_search_page3);
        page4 = rootView.findViewById(R.id.fast_search_page4);
        searchEditText = rootView.findViewById(R.id.fast_search_et);
        clearButton = rootView.findViewById(R.id.fast_search_et_clean);
        cancelButton = rootView.findViewById(R.id.fast_search_input_cancel);
        historyRecycler = rootView.findViewById(R.id.fast_search_page2_rlv);

        webContainer = rootView.findViewById(R.id.fast_search_page4_content);
        titleView = rootView.findViewById(R.id.fast_search_page4_title);
        resetButton = rootView.findViewById(R.id.fast_search_page4_reset);


        progressView = rootView.findViewById(R.id.fast_search_page4_progress);
        // Starts the bar at -1, the same value handleEvent sets for one of its events.
        progressView.setProgress(-1);
    }

    private void setupListeners() {
        // Pauses the current web view whenever the dialog closes. showWithQuery resumes it if the
        // dialog reopens on the web page.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (webViewHelper != null) {
                    webViewHelper.pauseCurrent();
                }
            }
        });
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Enter acts only on key up and only outside the web page. Empty trimmed text
                // falls through to false. Back on the web page is consumed only when goBack
                // succeeds; otherwise false lets Dialog's own back handling close it.
                if (keyCode == KeyEvent.KEYCODE_ENTER && currentState != STATE_WEB
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    StatsHelper.logEvent("key_fast_search");
                    AppUtils.hideSoftInput(context, searchEditText);
                    String content = searchEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(content)) {
                        titleView.setText(content);
                        // Enter and suggestion taps record the term in history, but a history tap
                        // does not insert it again.
                        BrowserDataAccess.insertSearchHistory(context, content);
                        String url = buildSearchUrl(content);
                        switchPage(STATE_WEB);
                        loadUrl(url);
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK && currentState == STATE_WEB
                        && event.getAction() == KeyEvent.ACTION_UP && webViewHelper.goBack()) {
                    return true;
                }
                return false;
            }
        });

        // Catches back before the IME consumes it. On input pages it closes the dialog, while on
        // the web page it does nothing so that onKey can navigate back.
        searchEditText.setOnKeyPreImeForBackListener(new FastSearchEditText.BackKeyListener() {
            @Override
            public void onBackKey() {
                if (currentState != STATE_WEB) {
                    AppUtils.hideSoftInput(context, searchEditText);
                    dismiss();
                }
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);

                // Empty text returns to history or the prompt. Non-empty text starts a query only
                // when the network is available, and its results come back through the RxBus
                // subscription below, not from this call.
                if (TextUtils.isEmpty(s)) {
                    loadHistory();
                } else {
                    if (AppUtils.isNetworkAvailable(context)) {
                        AutocompleteController.getInstance().startQuery(s.toString(), true);
                    }
                }
            }
        });

        suggestionAdapter = new FastSearchAdapter(new ArrayList<AutocompleteMatch>());
        suggestionAdapter.setClickListener(new FastSearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, AutocompleteMatch suggestion) {
                StatsHelper.logEvent("key_fast_search");
                titleView.setText(suggestion.getDisplayText());
                BrowserDataAccess.insertSearchHistory(context, suggestion.getDisplayText());
                String url = buildSearchUrl(suggestion.getDisplayText());
                AppUtils.hideSoftInput(context, searchEditText);
                switchPage(STATE_WEB);
                loadUrl(url);
            }
        });


        historyAdapter = new FastHistoryAdapter(historyList);
        historyAdapter.setClickListener(new FastHistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onItemClick(View view, AutocompleteMatch match) {
                StatsHelper.logEvent("key_fast_history");
                titleView.setText(match.getDisplayText());
                String url = buildSearchUrl(match.getDisplayText());
                AppUtils.hideSoftInput(context, searchEditText);
                switchPage(STATE_WEB);
                loadUrl(url);
            }
        });

        // Any ArrayList posted on the bus reaches this code. Debounce keeps only the last list of
        // a 200 ms burst, and results are delivered on the main thread. A batch is dropped when
        // the dialog is hidden, when the web page is showing, or when the input has been emptied,
        // so late results cannot replace the history page.
        searchSubscription = RxBus.getInstance().toObservable(ArrayList.class)
                .debounce(200L, TimeUnit.MILLISECONDS)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(RxBus.mainThread())
                .subscribe(new rx.functions.Action1<ArrayList>() {
                    @Override
                    public void call(ArrayList autocompleteMatches) {
                        if (!isShowing() || page4.getVisibility() == View.VISIBLE) {
                            return;
                        }
                        String key = searchEditText.getText().toString().trim();
                        if (!TextUtils.isEmpty(key)) {
                            searchResults.clear();
                            // Switches before filtering, so the suggestion page opens even if no
                            // item passes the filter.
                            switchPage(STATE_SUGGESTION);
                            for (int i = 0; i < autocompleteMatches.size(); i++) {
                                Object obj = autocompleteMatches.get(i);
                                // Compares exact classes, so subclasses of AutocompleteMatch are
                                // skipped. Only search-type matches with display text are kept.
                                if (obj.getClass().equals(AutocompleteMatch.class)) {
                                    AutocompleteMatch match = (AutocompleteMatch) obj;
                                    if (!TextUtils.isEmpty(match.getDisplayText()) && match.isSearchType()) {
                                        searchResults.add(match);
                                    }
                                }
                            }
                            suggestionAdapter.setItems(searchResults);
                        }

                    }
                });


        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        rootView.findViewById(R.id.fast_search_page2_delete).setOnClickListener(this);
        titleView.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        rootView.findViewById(R.id.fast_search_page4_reload).setOnClickListener(this);
        rootView.findViewById(R.id.fast_search_page4_close).setOnClickListener(this);
    }

    /**
     * Every ACTION_DOWN is consumed. A touch dismisses when y lies above edgePadding or below the
     * root height plus edgePadding, mirroring the window's top offset. For example, with
     * edgePadding 30 and height 720, y of 10 or 760 dismisses, while 400 does not.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        int x, y;
        boolean res;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                res = true;
                x = (int) event.getX();
                y = (int) event.getY();
                int w = rootView.getWidth();
                int h = rootView.getHeight();
                boolean outside = y < edgePadding || y > h + edgePadding;
                if (outside) {
                    StatsHelper.logEvent("key_fast_dismiss");
                    AppUtils.hideSoftInput(context, searchEditText);
                    dismiss();
                }
                break;
            default:
                res = super.onTouchEvent(event);
                break;
        }
        return res;
    }


    /**
     * A non-empty query forces the web state and is saved to history before show. After show,
     * state -1 raises the keyboard. The web state loads the query or the current input only if no
     * page has a URL and title yet, and otherwise reloads only for a new query. Any other state
     * collapses the window and clears the input, which makes the text watcher reload history.
     */
    public void showWithQuery(String query) {
        pendingWindowMove = false;
        cancelVisible = false;
        // The helper is null after the reset button handed the previous one to the tab list, so a
        // fresh one is built here.
        if (webViewHelper == null) {
            webViewHelper = new TabController(context);
            webViewHelper.setListener(this);
        } else {
            if (currentState == STATE_WEB) {
                webViewHelper.resumeCurrent();
            }
        }
        if (!TextUtils.isEmpty(query)) {
            currentState = STATE_WEB;
            BrowserDataAccess.insertSearchHistory(context, query);
            StatsHelper.logEvent("key_fast_page_search");
        }
        show();

        if (currentState == -1) {
            AppUtils.setSoftInputVisible(context, searchEditText, true);
        } else if (currentState == STATE_WEB) {
            if (TextUtils.isEmpty(webViewHelper.getCurrentUrl()) || TextUtils.isEmpty(webViewHelper.getTitle())) {
                String title = TextUtils.isEmpty(query) ? searchEditText.getText().toString().trim() : query;
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                    switchPage(STATE_WEB);
                    loadUrl(buildSearchUrl(title));
                } else {
                    loadHistory();
                }
            } else {
                if (!TextUtils.isEmpty(query)) {
                    switchPage(STATE_WEB);
                    titleView.setText(query);
                    loadUrl(buildSearchUrl(query));
                }
            }
        } else {
            // Sets the collapsed height directly, without the animation switchPage would run.
            setWindowHeight(collapsedHeight);
            if (inputBar.getVisibility() == View.VISIBLE) {
                AppUtils.setSoftInputVisible(context, searchEditText, true);
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                searchEditText.requestFocus();
                searchEditText.setText("");
            }
        }
    }


    /**
     * Replaces historyList, which the span lookup reads, before passing it to the adapter. A null
     * or empty result shows the prompt page instead.
     */
    private void loadHistory() {
        historyList = BrowserDataAccess.loadSearchHistory(context);
        if (historyList == null || historyList.size() == 0) {
            switchPage(STATE_PROMPT);
        } else {
            switchPage(STATE_HISTORY);
            if (historyAdapter != null) {
                historyAdapter.setItems(historyList);
            }
        }
    }

    /**
     * currentState is recorded even when the target page is already visible. In that case nothing
     * is re-hidden, re-paused or re-animated. Input pages pause the web view, the web page resumes
     * it, and an unknown state falls back to the prompt through a recursive call.
     */
    private void switchPage(int state) {
        currentState = state;
        boolean changed = false;
        switch (state) {
            case 0:
                break;
            case STATE_PROMPT:
                if (page1.getVisibility() != View.VISIBLE) {
                    changed = true;
                    inputBar.setVisibility(View.VISIBLE);
                    page1.setVisibility(View.VISIBLE);
                    page2.setVisibility(View.GONE);
                    page3.setVisibility(View.GONE);
                    page4.setVisibility(View.GONE);
                    cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
                    if (webViewHelper != null) {
                        webViewHelper.pauseCurrent();
                    }
                }
                break;
            case STATE_HISTORY:
                if (page2.getVisibility() != View.VISIBLE) {
                    changed = true;
                    inputBar.setVisibility(View.VISIBLE);
                    page1.setVisibility(View.GONE);
                    page2.setVisibility(View.VISIBLE);
                    page3.setVisibility(View.GONE);
                    page4.setVisibility(View.GONE);
                    cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
                    if (webViewHelper != null) {
                        webViewHelper.pauseCurrent();
                    }
                }
                break;
            case STATE_SUGGESTION:
                if (page3.getVisibility() != View.VISIBLE) {
                    changed = true;
                    inputBar.setVisibility(View.VISIBLE);
                    page1.setVisibility(View.GONE);
                    page2.setVisibility(View.GONE);
                    page3.setVisibility(View.VISIBLE);
                    page4.setVisibility(View.GONE);
                    cancelButton.setVisibility(cancelVisible ? View.VISIBLE : View.GONE);
                    if (webViewHelper != null) {
                        webViewHelper.pauseCurrent();
                    }
                }
                break;
            case STATE_WEB:
                if (page4.getVisibility() != View.VISIBLE) {
                    changed = true;
                    inputBar.setVisibility(View.GONE);
                    page1.setVisibility(View.GONE);
                    page2.setVisibility(View.GONE);
                    page3.setVisibility(View.GONE);
                    page4.setVisibility(View.VISIBLE);
                    cancelVisible = false;
                    if (webViewHelper != null) {
                        webViewHelper.resumeCurrent();
                    }
                }
                break;
            default:
                switchPage(STATE_PROMPT);
                return;
        }
        if (changed) {
            animateHeight(state);
        }
    }

    /**
     * The current height comes from the window attributes when a window exists. The target is
     * expandedHeight for the web page and collapsedHeight otherwise, and nothing animates if the
     * window already has that height. The title is unclickable during the 350 ms run, so a tap
     * cannot start another switch midway.
     */
    private synchronized void animateHeight(int toState) {
        int currentHeight = rootView.getHeight();
        Window window = getWindow();
        if (window != null) {
            currentHeight = window.getAttributes().height;
        }
        // 计算目标高度
        int targetHeight = collapsedHeight;
        boolean animate = false;
        if (toState == STATE_WEB && currentHeight != expandedHeight) {
            animate = true;
            targetHeight = expandedHeight;
        }
        if (toState != STATE_WEB && currentHeight != collapsedHeight) {
            animate = true;
            targetHeight = collapsedHeight;
        }
        if (animate) {
            titleView.setClickable(false);
            // Growing: resize the window first; shrinking: resize it once the animation ends
            final boolean growing = targetHeight - currentHeight > 0;
            // For example, going from collapsed to expanded grows the window to its full size at
            // once so the root has room to animate up. Shrinking animates inside the large window
            // first and resizes the window only at the end.
            if (growing) {
                setWindowHeight(targetHeight);
            }
            final ViewGroup.LayoutParams params = rootView.getLayoutParams();
            final int finalTargetHeight = targetHeight;
            ValueAnimator animator = ValueAnimator.ofInt(currentHeight, targetHeight);
            animator.setDuration(350).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    params.height = (int) valueAnimator.getAnimatedValue();
                    rootView.requestLayout();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    titleView.setClickable(true);
                    // After a shrink the dialog is back on an input page, so the keyboard is
                    // forced up for the search field.
                    if (!growing) {
                        setWindowHeight(finalTargetHeight);
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED);
                        }
                    }
                }
            });
            animator.start();
        }
    }

    /**
     * Does nothing without a window or when the height already matches. Otherwise it pins the
     * window to the top at full width, inset by edgePadding on each side and offset by edgePadding
     * from the top.
     */
    private void setWindowHeight(int height) {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (layoutParams.height == height) {
            return;
        }
        window.getDecorView().setPadding(edgePadding, 0, edgePadding, 0);
        window.setGravity(Gravity.TOP);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = height;
        layoutParams.y = edgePadding;
        window.setAttributes(layoutParams);
    }

    /**
     * Restores the helper's context if it was cleared, loads the URL, then moves the helper's
     * current web view into webContainer. The view is detached from any old parent first because
     * Android refuses to add a view that still has a parent.
     */
    private void loadUrl(String url) {

        if (webViewHelper.getContext() == null) {
            webViewHelper.setContext(context);
        }
        webViewHelper.loadUrl(url);

        webView = webViewHelper.ensureCurrentWebView();

        removeWebViewFromParent();
        webContainer.removeAllViews();
        webContainer.addView(webView);
    }

    /**
     * Takes the default engine's template and replaces its search-terms placeholder with the term
     * URL-encoded in the engine's charset. For example, "red shoes" in UTF-8 becomes "red+shoes".
     * If the charset is unsupported, the placeholder is replaced by an empty string.
     */
    private String buildSearchUrl(String content) {
        String url;
        SearchEngine engine = SearchEngineManager.getInstance().getDefaultEngine();
        url = engine.getSearchUrlTemplate();
        // 使用百度的移动版地址
        if (url.contains("www.baidu.com")) {
            // String.replace swaps every "www" in the template, not only the host prefix.
            url = url.replace("www", "m");
        }
        String res = "";
        try {
            res = URLEncoder.encode(content, engine.getEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url.replace(SearchEngineManager.getInstance().getSearchTermsPlaceholder(), res);
    }

    /**
     * Events from the two matching groups go to handleEvent, and every other event yields null.
     */
    @Override
    public Object dispatch(int event, Object... args) {
        Object result = null;

        // The upper 16 bits select the event group
        switch (event & 0xFFFF0000) {
            case 65601536:
                result = handleEvent(event, args);
                break;
            case 65667072:
                result = handleEvent(event, args);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns null once the helper has been handed to the tab list. Progress is read once before
     * the switch, and the events that report it all use this value.
     */
    private Object handleEvent(int event, final Object[] args) {
        if (webViewHelper == null) {
            return null;
        }
        final int progress = webViewHelper.getProgress();
        switch (event) {
            case 65601537:
                progressView.setProgress(0);
                return true;
            case 65601538:
                progressView.setProgress(-1);
                return true;
            case 65601544:
                progressView.setProgress(progress);
                return true;
            case 65667073:
            case 65667074:
                progressView.setProgress(progress);
                return true;
            case 65601539:
                // Records the visit on a new thread, with arguments taken by position from args[1]
                // to args[5]. Callers must pass exactly these types, or the casts throw.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        BrowserDataAccess.recordVisit((ContentResolver) args[1], (String) args[2], (String) args[3],
                                (String) args[4], (boolean) args[5]);
                    }
                }).start();
                return true;

            case 65667076: {
                BrowserConsole browserConsole = BrowserConsole.getInstance(context);
                if (browserConsole != null) {
                    browserConsole.showFileChooser((ValueCallback) args[1], (WebChromeClient.FileChooserParams) args[2]);
                }
                return true;
            }
            case 65667077: {
                // Runs the reset path first, moving the page into the tab list, before asking
                // BrowserConsole to enter full-screen video. This case returns null rather than
                // true.
                onClick(resetButton);
                BrowserConsole browserConsole = BrowserConsole.getInstance(context);
                if (browserConsole != null) {
                    browserConsole.enterFullScreenVideo((View) args[1], (int) args[2], (WebChromeClient.CustomViewCallback) args[3]);
                }
                break;
            }
            // Steps the page back, then closes the dialog.
            case 65667084:
                if (webViewHelper != null) {
                    webViewHelper.goBack();
                }
                dismiss();
                return null;
            default:
                break;
        }
        return null;
    }

    /**
     * Cancel returns to the web page without reloading it. Delete clears stored history and
     * reloads, which leads to the prompt page. Close dismisses and reloads history, so the next
     * show opens on an input page.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fast_search_input_cancel:
                AppUtils.hideSoftInput(context, searchEditText);
                switchPage(STATE_WEB);
                break;
            case R.id.fast_search_et_clean:
                searchEditText.setText("");
                break;
            case R.id.fast_search_page2_delete:
                BrowserDataAccess.clearSearchHistory(context);
                loadHistory();
                break;
            case R.id.fast_search_page4_title:
                // Set before switchPage so the cancel button is shown on the suggestion page,
                // which lets the user return to the untouched web page.
                cancelVisible = true;
                switchPage(STATE_SUGGESTION);
                String title = titleView.getText().toString();
                searchEditText.setText(title);
                searchEditText.selectAll();
                if (AppUtils.isNetworkAvailable(context)) {
                    AutocompleteController.getInstance().startQuery(title, true);
                }
                break;
            case R.id.fast_search_page4_reload:
                webViewHelper.reload();
                break;
            case R.id.fast_search_page4_close:
                StatsHelper.logEvent("key_fast_close");
                dismiss();
                loadHistory();
                break;
            // Acts only when a page has both a URL and a title, and stops at 15 open tabs. It
            // requires the context to be an Activity.
            case R.id.fast_search_page4_reset:
                if (!TextUtils.isEmpty(webViewHelper.getCurrentUrl()) && !TextUtils.isEmpty(webViewHelper.getTitle())) {
                    StatsHelper.logEvent("key_fast_max_windows");
                    if (TabManager.getInstance(context).getTabCount() >= 15) {
                        ToastUtils.getInstance().show(context, R.string.tabs_is_max);
                        return;
                    }
                    BrowserUiController controller = BrowserUiController.getInstance((Activity) context);
                    if (controller == null) {
                        break;
                    }
                    // The dialog is dismissed, which also pauses the page. The web view is then
                    // detached and given to the helper, and the helper is passed to TabManager as
                    // the pending tab. Both references are dropped so that showWithQuery builds a
                    // new helper.
                    pendingWindowMove = true;
                    dismiss();
                    removeWebViewFromParent();
                    if (webViewHelper.getContext() == null) {
                        webViewHelper.setContext(context);
                    }
                    webViewHelper.addWebView(webView);
                    TabManager.getInstance(context).setPendingTab(webViewHelper);
                    controller.markTabLongPressed();
                    controller.showTabView();
                    webViewHelper = null;
                    webView = null;
                    loadHistory();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requires webView to be non-null, which holds once loadUrl has run.
     */
    private void removeWebViewFromParent() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
    }

    /**
     * Counts ASCII characters as 1 and every other char as 2, and null or empty text as 0. For
     * example, "café" gives 3 + 2 = 5. Width is counted per UTF-16 char, so a surrogate pair
     * counts 4.
     */
    private int measureWidth(String text) {
        int length = 0;
        if (!TextUtils.isEmpty(text)) {
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c < 128) {
                    length++;
                } else {
                    length += 2;
                }
            }
        }
        return length;
    }
}
