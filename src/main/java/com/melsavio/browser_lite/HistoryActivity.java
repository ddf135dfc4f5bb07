/*
 * Shows the browsing history through a CursorLoader (id 1) on the history-group content URI, with
 * a search panel that filters the same adapter. onCreate wires the views, creates the adapter and
 * starts the loader, and onCursorLoaded swaps each new cursor in, toggles the empty view and
 * applies day or night colors once the list has laid out. Typing runs the adapter's asynchronous
 * filter, whose match count comes back through onFilterComplete to fill the result line, while
 * clearing the text or removing entries restarts the loader to reload the full list. The search
 * panel's visibility is the shared flag that the text and removal callbacks check to know whether
 * search mode is on.
 */
package com.melsavio.browser_lite;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavio.browser_lite.adapter.HistoryAdapter;
import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.BrowsingDataRemover;

/**
 * The activity is its own listener for the loader, the search text, clicks, filter results,
 * removals reported by the adapter and the clear-all dialog's callback.
 */
public class HistoryActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks,
        TextWatcher,
        View.OnClickListener,
        Filter.FilterListener,
        HistoryAdapter.HistoryRemovedListener,
        BrowsingDataRemover.OnRemoveCallback {
    private ListView listView;
    private HistoryAdapter adapter;
    private View emptyView;
    private View searchPanel;
    private EditText searchInput;
    private View clearButton;
    private TextView resultText;

    /**
     * LoaderCallbacks is implemented raw, so this receives untyped arguments and casts them before
     * handing off to onCursorLoaded; the cast holds for the CursorLoader that onCreateLoader
     * returns.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        initViews();
        initContent();
    }

    /**
     * Uses the platform list and empty ids; setting both a zero divider height and a null divider
     * leaves the rows without separators.
     */
    private void initViews() {
        listView = findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        emptyView = findViewById(android.R.id.empty);

        searchPanel = findViewById(R.id.search_panel);
        searchInput = findViewById(R.id.search_key);
        clearButton = findViewById(R.id.search_clear);
        resultText = findViewById(R.id.search_result);

        findViewById(R.id.btn_clear).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.search_back).setOnClickListener(this);
    }

    private void initContent() {
        adapter = new HistoryAdapter(this);
        listView.setAdapter(adapter);
        // Loader id 1 must match the case in onCursorLoaded and the id that resetSearch restarts;
        // initLoader reuses a loader that already has this id instead of creating another.
        getLoaderManager().initLoader(1, null, this);

        // The text and removal listeners are attached only after the adapter exists, because
        // afterTextChanged and onRemoved call adapter.getFilter().
        searchInput.addTextChangedListener(this);
        clearButton.setOnClickListener(this);
        adapter.setListener(this);
    }

    /**
     * Colors follow the static AppUtils.isNightMode flag; the search panel is recolored only in
     * night mode and otherwise keeps its layout color. Only rows currently attached to the list
     * are restyled, since getChildCount covers attached child views alone.
     */
    private void applyTheme() {
        int nightBgColor = getResources().getColor(R.color.nativepage_bg_color_night);
        int nightTabColor = getResources().getColor(R.color.native_page_tab_night_bg);
        int normalTabBgColor = getResources().getColor(R.color.native_page_tab_blue_bg);

        findViewById(R.id.btn_container).setBackgroundColor(AppUtils.isNightMode ? nightTabColor : normalTabBgColor);
        if (AppUtils.isNightMode) {
            findViewById(R.id.search_panel).setBackgroundColor(nightTabColor);
        }

        listView.setBackgroundColor(AppUtils.isNightMode ? nightBgColor : Color.WHITE);
        if (adapter != null) {
            int nCount = listView.getChildCount();
            for (int i = 0; i < nCount; i++) {
                View child = listView.getChildAt(i);
                if (child != null) {
                    HistoryAdapter.applyDarkStyle(child, AppUtils.isNightMode);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // On search_back the order matters: clearing the text while the panel is still visible
        // makes afterTextChanged call resetSearch, which reloads the full list, before
        // toggleSearchMode(false) hides the panel. When btn_search is pressed the panel is still
        // hidden, so clearing the text there does not trigger a reload.
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.btn_clear:
                StatsHelper.logEvent("key_history_remove_all");
                BrowsingDataRemover.show(this, this);
                break;
            case R.id.btn_search:
                // 每次点击搜索按钮，清空之前的查询关键字
                searchInput.setText("");
                StatsHelper.logEvent("key_history_search");
                toggleSearchMode(true);
                break;
            case R.id.search_back:
                searchInput.setText("");
                toggleSearchMode(false);
                break;
            case R.id.search_clear:
                searchInput.setText("");
                break;
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Acts only while the panel is not GONE, so text changes made outside search mode do nothing.
     * The text is trimmed, so whitespace-only input counts as empty and resets the list instead of
     * filtering.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (searchPanel.getVisibility() != View.GONE) {
            if (s.toString().trim().length() == 0) {
                resetSearch();
            } else {
                adapter.getFilter().filter(s.toString().trim(), this);
            }
        }
    }

    /**
     * Receives the count from the filter started in afterTextChanged or onRemoved. For example, 3
     * matches for "news" fills history_result with 3 and "news"; zero matches shows
     * history_not_found. Both the result line and the clear button become visible here.
     */
    @Override
    public void onFilterComplete(int count) {
        resultText.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        if (count > 0) {
            resultText.setText(
                    getResources().getString(
                            R.string.history_result,
                            count,
                            searchInput.getText().toString().trim()
                    ));
        } else {
            resultText.setText(getResources().getString(R.string.history_not_found));
        }
    }

    /**
     * While search mode is visible, hides the result line and clear button and reloads the whole
     * list through resetSearch.
     */
    @Override
    public void onRemove() {
        if (searchPanel.getVisibility() == View.VISIBLE) {
            resetSearch();
        }
    }

    /**
     * With a query, the filter is run again so the list and the count reflect the removal; with no
     * query, the list is reloaded only when search mode is visible.
     */
    @Override
    public void onRemoved() {
        String query = searchInput.getText().toString().trim();
        if (query.length() == 0) {
            if (searchPanel.getVisibility() == View.VISIBLE) {
                resetSearch();
            }
        } else {
            adapter.getFilter().filter(query, this);
        }
    }

    /**
     * Created lazily on the first resetSearch and bound to the thread that calls it.
     */
    private Handler handler = null;

    /**
     * Shows the panel with the result line and clear button hidden, posts a scroll to the first
     * row 100 ms later, and restarts loader 1 so a fresh unfiltered cursor arrives through
     * onCursorLoaded.
     */
    private void resetSearch() {
        showSearchPanel();

        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(0);
            }
        }, 100);

        // 重新load 历史列表
        getLoaderManager().restartLoader(1, null, this);
    }

    /**
     * Entering search hides the back button, title, search button and clear-all button; leaving
     * shows them again. The search field is made focusable and requested focus in both directions.
     */
    private void toggleSearchMode(boolean on) {
        if (on) {
            showSearchPanel();
        } else {
            searchPanel.setVisibility(View.GONE);
        }

        findViewById(R.id.back).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.title).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_search).setVisibility(on ? View.GONE : View.VISIBLE);
        findViewById(R.id.btn_clear).setVisibility(on ? View.GONE : View.VISIBLE);

        findViewById(R.id.search_key).setFocusable(true);
        findViewById(R.id.search_key).setFocusableInTouchMode(true);
        findViewById(R.id.search_key).requestFocus();
        // toggleSoftInput flips the keyboard state, so it shows it when entering search. Leaving
        // hides it, whether or not the user closed it already.
        InputMethodManager inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (on) {
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.search_key).getWindowToken(), 0);
        }
    }

    /**
     * The result line and clear button stay hidden until onFilterComplete shows them.
     */
    private void showSearchPanel() {
        searchPanel.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order ask the provider for all columns and rows in
        // its default order.
        return new CursorLoader(this, BrowserContract.HistoryGroup.contentUri, null, null, null, null);
    }

    /**
     * Each load adds a one-shot global layout listener that applies the theme once and then
     * removes itself. A null or empty cursor registers and shows the empty view; any rows hide it.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(data);
                // 等到布局完成后再applyTheme
                listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        applyTheme();
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
                if (data == null || data.getCount() == 0) {
                    listView.setEmptyView(emptyView);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passing null makes the adapter stop using the cursor the loader is releasing.
        adapter.swapCursor(null);
    }
}
