/*
 * Produces at most one match, synchronously in start. The trimmed text is passed to
 * UrlUtils.fixScheme; a non-null result becomes a url match at the fixed relevance, while null
 * yields no match.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One match that opens the typed text itself when it is a web address. Its url is the text with
 * a scheme (as fixScheme gives it), so for input typed with its scheme the url equals the
 * normalized input and AutocompleteController drops the search match for the same text.
 */
public final class TypedUrlSuggestions extends AutocompleteProvider {

    /**
     * Above the search match of SearchKeywordSuggestions (1000), so a typed address opens as an address.
     */
    private static final int TYPED_URL_RELEVANCE = 1200;

    public TypedUrlSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        this.input = input;
        // Clearing in place also empties any list earlier handed out by getMatches.
        this.matches.clear();
        this.done = false;

        // Trimming only affects the url check, and the match keeps the untrimmed original text.
        String text = this.input.getOriginalText().trim();
        // Blank or whitespace-only input gives no match.
        if (!TextUtils.isEmpty(text)) {
            String url = UrlUtils.fixScheme(text);
            if (url != null) {
                // No display text: the row shows the url, and choosing it opens the url as it is.
                AutocompleteMatch match = new AutocompleteMatch(this.input.getOriginalText(), getType());
                match.url = url;
                match.relevance = TYPED_URL_RELEVANCE;
                matches.add(match);
            }
        }
        this.done = true;
    }

    @Override
    public void stop() {
        // Nothing is left running after start, so stop only sets the flag.
        done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Everything happens synchronously in start.
        return false;
    }
}
