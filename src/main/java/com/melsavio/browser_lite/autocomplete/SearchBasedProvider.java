package com.melsavio.browser_lite.autocomplete;

import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class SearchBasedProvider extends AutocompleteProvider {

    public SearchBasedProvider(SuggestionType type, AutocompleteProviderClient client) {
        super(type, client);
    }

    /**
     * Creates an autocomplete match for a search query given a string and relevance score, filling in
     * the appropriate url and title fields based on the string as well as the engine which is default
     * at the moment the method is called.
     *
     * @return The match, or null if the query can't be encoded.
     */
    public AutocompleteMatch createMatch(String query, int score){
        SearchEngineManager manager = SearchEngineManager.getInstance();
        SearchEngine defaultEngine = manager.getDefaultEngine();
        String template = defaultEngine.getSearchUrlTemplate();
        String title = defaultEngine.getName();

        // Reads the input field, so this must run after the provider has an input. The default
        // engine is read again on every call.
        AutocompleteMatch match = new AutocompleteMatch(input.getOriginalText(), getType());
        match.setDisplayText(query);
        match.description = title;
        match.relevance = score;

        try {
            // Encoded in the engine's own charset, where URLEncoder turns "a b" into "a+b". Every
            // placeholder in the template is replaced, and callers must handle a null return.
            String encodedQuery = URLEncoder.encode(query, defaultEngine.getEncoding());
            match.url = template.replace(SearchEngineManager.getInstance().getSearchTermsPlaceholder(), encodedQuery);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            match= null;
        }

        return match;
    }
}
