/*
 * Holds one engine's settings read-only, and the constructor fills in two defaults. Only the
 * suggest url is worked out again on each read, from the current server setting.
 */
package com.melsavio.browser_lite.search;

import android.text.TextUtils;

import com.melsavio.stubs.ServerSetting;

import java.util.regex.Pattern;

/**
 * One search engine of the asset "prepopulated_engines". Its urls hold "{searchTerms}" where the
 * encoded query goes; the suggest url's "{suggestServer}" is the suggestion server's address,
 * filled in from the server setting when the url is asked for.
 */
public class SearchEngine {
    private static final String SERVER_PLACEHOLDER = "{suggestServer}";

    private final String name;
    private final String keyword;
    private final String faviconUrl;
    private final String searchUrl;
    private final String suggestUrl;
    private final String encoding;
    private final Pattern searchUrlPattern;

    public SearchEngine(String name, String keyword, String faviconUrl, String searchUrl,
                        String suggestUrl, String encoding, String pattern) {
        this.name = name;
        this.keyword = keyword;
        this.faviconUrl = faviconUrl;
        this.searchUrl = searchUrl;
        this.suggestUrl = suggestUrl;
        // A null or empty encoding becomes UTF-8. Without a pattern, the fallback holds the empty
        // lookahead (?!), which never matches, so no url is recognized as this engine's result.
        this.encoding = TextUtils.isEmpty(encoding) ? "UTF-8" : encoding;
        // group 2 of the pattern is the encoded query of a search result url
        this.searchUrlPattern = Pattern.compile(TextUtils.isEmpty(pattern) ? "^(\\w+):(?!)(.*)" : pattern);
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return keyword;
    }

    public String getSearchUrlTemplate() {
        return searchUrl;
    }

    /**
     * The suggestion url template, or "" when the engine has none.
     */
    public String getSuggestUrl() {
        if (TextUtils.isEmpty(suggestUrl)) {
            return "";
        }
        // Done on every call, so a later change of the server setting is picked up; replace swaps
        // every occurrence.
        return suggestUrl.replace(SERVER_PLACEHOLDER, ServerSetting.get());
    }

    public String getEncoding() {
        return encoding;
    }

    public Pattern getSearchUrlPattern() {
        return searchUrlPattern;
    }
}
