/*
 * Holds one autocomplete suggestion: display text, description, url, inline filling text,
 * relevance, type and the input text it was made for. The fields are package-visible, so the
 * package's providers and the controller set url, relevance, description and fillingText directly.
 */
package com.melsavio.browser_lite.autocomplete;

public class AutocompleteMatch {
    String displayText;
    String description;
    String url;
    String fillingText;
    int relevance;
    SuggestionType type;
    String inputText;

    /**
     * The first argument is stored as inputText; createMatch passes the input's original text
     * here.
     */
    public AutocompleteMatch(String input, SuggestionType type) {
        this.inputText = input;
        this.type = type;
    }

    public String getInputText() {
        return inputText;
    }

    public SuggestionType getType() {
        return type;
    }

    public String getDisplayText() {
        return displayText;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getUrl() {
        return url;
    }

    public String getFillingText() {
        return fillingText;
    }

    public int getRelevance() {
        return relevance;
    }

    /**
     * The three SEARCH_ types count as searches; the controller dedupes those by display text
     * before its url-based passes.
     */
    public boolean isSearchType() {
        return type == SuggestionType.SEARCH_HISTORY || type == SuggestionType.SEARCH_KEYWORD
                || type == SuggestionType.SEARCH_SUGGEST;
    }

    @Override
    public String toString() {
        String mMessage = "[" +
                "type: " + type.toString() +
                " url: " + url +
                " displayText: " + displayText +
                " fillingText: " + fillingText +
                "]";
        return mMessage;
    }
}
