/*
 * Offers exactly one match for any non-empty input, built from the untrimmed typed text by the
 * inherited createMatch at relevance 1000. All the work happens synchronously in start, without
 * the message queue.
 */
package com.melsavio.browser_lite.autocomplete;

import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 直接访问输入的URL的一条匹配
 */
public final class SearchKeywordSuggestions extends SearchBasedProvider {


    public SearchKeywordSuggestions(SuggestionType suggestionType, AutocompleteProviderClient client) {
        super(suggestionType, client);
    }

    @Override
    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    @Override
    public void start(AutocompleteInput input) {
        // matches is cleared in place, so a list obtained earlier from getMatches is emptied too.
        this.input = input;
        this.matches.clear();
        this.done = false;

        // Empty input yields no match.
        if (TextUtils.isEmpty(this.input.getNormalizedText())) {
            this.done = true;
            return;
        }

        // One match for the typed text itself, at a fixed relevance of 1000. If createMatch
        // returns null, there is no match.
        AutocompleteMatch match = this.createMatch(this.input.getOriginalText(), 1000);
        if (match != null) {
            this.matches.add(match);
        }
        this.done = true;
    }

    @Override
    public void stop() {
        // With no pending work, stop only marks the provider finished.
        done = true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // No messages are used. All the work happens synchronously in start.
        return false;
    }
}
