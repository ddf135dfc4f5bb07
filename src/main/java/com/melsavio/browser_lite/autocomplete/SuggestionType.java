/*
 * Kinds of autocomplete match; the three SEARCH_ values count as searches.
 */
package com.melsavio.browser_lite.autocomplete;

public enum SuggestionType {
    TYPED_URL,
    HISTORY,
    BOOKMARK,
    SEARCH_SUGGEST,
    SEARCH_KEYWORD,
    SEARCH_HISTORY,
    PREPOPULATED_URL
}
