/*
 * Pulls the search term out of a results-page URL and returns it only when the page title matches
 * it. The first query key found has its value taken up to the next "&" and URL-decoded. The term
 * is accepted if the title equals it, or starts with it followed by " -", "_" or a non-breaking
 * space and "-".
 */
package com.melsavio.browser_lite.util;

import android.text.TextUtils;

import java.net.URLDecoder;

public class SearchKeywordExtractor {

    private static String extractKeyword(String data) {
        if (data != null) {
            String query = null;
            // Keys are tried in this fixed order and the first one present wins. The "?" forms are
            // escaped because valueAfter splits with a regex.
            if (data.contains("&word=")) {
                query = "&word=";
            } else if (data.contains("?q=")) {
                query = "\\?q=";
            } else if (data.contains("&q=")) {
                query = "&q=";
            } else if (data.contains("&keyword=")) {
                query = "&keyword=";
            } else if (data.contains("&p=")) {
                query = "&p=";
            } else if (data.contains("?word=")) {
                query = "\\?word=";
            }
            try {
                return TextUtils.isEmpty(data) || TextUtils.isEmpty(query)
                        ? null
                        : URLDecoder.decode(valueAfter(data, query), "UTF-8");
            } catch (Exception error) {
                error.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the text after the first match, up to the first "&". For example,
     * "s?q=hello%20world&hl=en" with key "\\?q=" gives "hello%20world", which decodes to "hello
     * world".
     */
    private static String valueAfter(String data, String key) {
        String tmp = data.split(key, 2)[1];
        if (tmp.contains("&")) {
            return tmp.substring(0, tmp.indexOf("&"));
        } else {
            return tmp;
        }
    }

    public static String extract(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String keyword = extractKeyword(url);
        if (keyword == null) {
            return null;
        } else if (TextUtils.equals(keyword, title)) {
            return keyword;
        } else if (title.length()-2 > keyword.length() && title.startsWith(keyword)) {
            String differ = (String) title.subSequence(keyword.length(), keyword.length()+2);
            if (differ.startsWith(" -") || differ.startsWith("_") || differ.startsWith("\u00A0-")) {
                return keyword;
            }
        }
        return null;
    }

}
