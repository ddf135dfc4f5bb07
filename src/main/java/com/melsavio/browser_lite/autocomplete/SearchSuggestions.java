/*
 * Turns each new input into a queued request. start posts the input as message 1, which fetches
 * suggestions over HTTP and sends them back as message 2 together with the input they were for.
 * Message 2 keeps them only when that input is still the current one; it then converts them to
 * scored matches, marks the provider done and notifies the client. The input field is the shared
 * state both steps compare against, and start replaces it before queueing.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Online search suggestions from the default engine's suggest url. The request runs on the worker
 * thread; results come back to the thread that built the provider and are kept only when they
 * belong to the latest input. The reply is JSON: {"query":"...","suggestions":["...", ...]}.
 */
public final class SearchSuggestions extends SearchBasedProvider {

    /**
     * Milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 5000;

    /**
     * The suggestion texts together with the input they were asked for.
     */
    private static final class QueryResults {
        ArrayList<String> suggestions;
        /**
         * Compared by reference to the current input when message 2 arrives.
         */
        AutocompleteInput query;
    }

    public SearchSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        this.matches.clear();
        this.done = false;

        // Empty input sends no request and finishes at once with no matches.
        if (TextUtils.isEmpty(this.input.getNormalizedText())) {
            this.done = true;
            return;
        }

        // A request still waiting for an older input is dropped.
        handler.removeMessages(1);
        handler.sendMessage(handler.obtainMessage(1, this.input));
    }

    @Override
    public void stop() {
        done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                QueryResults results = new QueryResults();
                results.query = (AutocompleteInput) msg.obj;
                // The request blocks this handler until it completes or times out, and the typed
                // text is trimmed before sending.
                results.suggestions = fetch(results.query.getOriginalText().trim());
                callbackHandler.sendMessage(callbackHandler.obtainMessage(2, results));
                return true;
            }
            case 2: {
                QueryResults results = (QueryResults) msg.obj;
                // This is a reference comparison: a reply for an earlier input object is dropped
                // even if its text is the same, and done then stays false.
                if (results.query == input) {
                    this.matches.clear();
                    int relevance = 600;
                    // Scores count down from 599 in reply order. A suggestion for which
                    // createMatch gives null uses up a score but takes no slot.
                    for (String suggestion : results.suggestions) {
                        AutocompleteMatch match = createMatch(suggestion, --relevance);
                        if (match != null) {
                            matches.add(match);
                        }
                        if (matches.size() >= maxResults) {
                            break;
                        }
                    }
                    done = true;
                    // An empty reply marks done without notifying the client.
                    if (client != null && !this.matches.isEmpty()) {
                        client.onProvidersUpdated();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the default engine's suggest url for the query; an engine without one, a failed request
     * or a bad reply gives no suggestions.
     */
    private ArrayList<String> fetch(String query) {
        ArrayList<String> suggestions = new ArrayList<>();
        SearchEngine engine = SearchEngineManager.getInstance().getDefaultEngine();
        if (engine == null || TextUtils.isEmpty(engine.getSuggestUrl()) || TextUtils.isEmpty(query)) {
            return suggestions;
        }
        HttpURLConnection connection = null;
        try {
            // The placeholder is replaced by the query encoded in the engine's charset. An
            // unsupported charset throws and gives an empty list.
            String url = engine.getSuggestUrl().replace(SearchEngineManager.getInstance().getSearchTermsPlaceholder(),
                    URLEncoder.encode(query, engine.getEncoding()));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return suggestions;
            }
            String reply = FileUtils.readStream(connection.getInputStream());
            // A reply that is not a JSON object throws into the catch, and a missing suggestions
            // key leaves the list empty.
            JSONArray array = new JSONObject(reply).optJSONArray("suggestions");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    String text = array.optString(i);
                    // Empty entries are skipped.
                    if (!TextUtils.isEmpty(text)) {
                        suggestions.add(text);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return suggestions;
    }
}
