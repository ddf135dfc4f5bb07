/*
 * URL string helpers for the browser: host extraction, site keys for ad marks and favicons,
 * classification of urls and of typed input, and the file name from a Content-Disposition header.
 * All of them work on plain strings without java.net parsing, so odd input gives "", false or null
 * rather than an exception. normalizeUrl delegates to the UrlUtils of the autocomplete package.
 */
package com.melsavio.browser_lite.util;

import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL helpers. A site is keyed by its lower-case host everywhere: ad marks are saved and looked up
 * under getHost(url); favicons are saved under normalizeUrl(url, false) and found through
 * getUrlKey, which takes the host of either form.
 */
public class UrlUtils {
    /**
     * Group 1 captures an optional opening quote, and the backreference \1 requires the same quote
     * at the end. Group 2 is the name, which runs up to a quote or semicolon. Parameters after a
     * further ';' are allowed.
     */
    private static final Pattern FILE_NAME = Pattern.compile(
            "(?:attachment|inline)?\\s*;?\\s*filename\\s*=\\s*(\"?)([^\";]*)\\1\\s*(?:;.*)?$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The lower-case host of a url, a url without scheme or a bare host; "" when it has none
     * (e.g. "about:blank"). "http://User@WWW.Example.com:8080/a?b" gives "www.example.com".
     */
    public static String getHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String s = url.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        } else {
            int colon = s.indexOf(':');
            if (colon >= 0 && (colon + 1 >= s.length() || !Character.isDigit(s.charAt(colon + 1)))) {
                // a scheme without authority, such as about:, javascript: or mailto:
                return "";
            }
        }
        int end = s.length();
        // The authority ends at the first of '/', '?' or '#'. For example, "a.com?x=/y" stops at
        // the '?', not at the later '/'.
        for (char c : new char[]{'/', '?', '#'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        s = s.substring(0, end);
        // lastIndexOf drops all user info, even user info that itself contains an '@'.
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            s = s.substring(at + 1);
        }
        int port = s.indexOf(':');
        if (port >= 0) {
            s = s.substring(0, port);
        }
        // Locale.ENGLISH avoids locale-specific lower-casing, such as the Turkish dotless i.
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Lower case, without scheme (and without "www." when stripWww).
     */
    public static String normalizeUrl(String url, boolean stripWww) {
        return com.melsavio.browser_lite.autocomplete.UrlUtils.normalizeUrl(url, stripWww);
    }

    /**
     * The key icons are stored and matched by: the host, or with searchAll its last two labels
     * (the site's domain), so "m.example.com" also finds icons of "www.example.com".
     */
    public static String getUrlKey(String url, boolean searchAll) {
        String host = getHost(url);
        if (searchAll) {
            int last = host.lastIndexOf('.');
            // For "m.example.com", last is 9 and prev is 1, so the key is "example.com". A host
            // with fewer than two dots is kept whole. So is a host ending in a digit, such as an
            // IPv4 address.
            int prev = last > 0 ? host.lastIndexOf('.', last - 1) : -1;
            if (prev >= 0 && !Character.isDigit(host.charAt(host.length() - 1))) {
                host = host.substring(prev + 1);
            }
        }
        return host;
    }

    public static boolean isIntentUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ENGLISH);
        // Both prefixes are Android link forms that start an app instead of loading a page.
        return lower.startsWith("intent:") || lower.startsWith("android-app:");
    }

    /**
     * A url with a scheme that a web page cannot show (tel:, mailto:, market:, an app's own
     * scheme), which is dropped instead of being loaded.
     */
    public static boolean isIgnoredScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        int colon = url.indexOf(':');
        // A colon at index 0 or no colon at all means there is no scheme, so the url is not
        // ignored.
        if (colon <= 0) {
            return false;
        }
        String scheme = url.substring(0, colon).toLowerCase(Locale.ENGLISH);
        if (!scheme.matches("[a-z][a-z0-9+.-]*")) {
            return false;
        }
        // Any syntactically valid scheme outside this list of loadable ones counts as ignored.
        return !(scheme.equals("http") || scheme.equals("https") || scheme.equals("file")
                || scheme.equals("about") || scheme.equals("javascript") || scheme.equals("data")
                || scheme.equals("content") || scheme.equals("blob") || scheme.equals("ftp"));
    }

    /**
     * True for the app's own pages: no url, about: pages and the bundled asset pages.
     */
    public static boolean isInternalUrl(String url) {
        return TextUtils.isEmpty(url) || url.startsWith("about:")
                || url.startsWith("file:///android_asset/");
    }

    /**
     * True when the input is a web address rather than search words, with or without an http(s)
     * scheme: "example.com", "https://a.b/c", "127.0.0.1:8080/x".
     */
    public static boolean looksLikeUrl(String input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        String s = input.trim();
        // Any inner space marks the input as search words, so "a.com b" is searched.
        if (s.isEmpty() || s.contains(" ")) {
            return false;
        }
        String lower = s.toLowerCase(Locale.ENGLISH);
        // An explicit http or https prefix is accepted without further checks; otherwise Android's
        // Patterns.WEB_URL must match the whole text.
        return lower.startsWith("http://") || lower.startsWith("https://")
                || Patterns.WEB_URL.matcher(s).matches();
    }

    /**
     * looksLikeUrl for a suggestion text that may be quoted.
     */
    public static boolean isUrl(String text) {
        // Removes every double quote, not only the surrounding ones.
        return text != null && looksLikeUrl(text.replaceAll("\"", ""));
    }

    /**
     * A title or url without scheme and (with stripWww) "www.", trimmed; its first character is
     * what a letter icon shows.
     */
    public static String simplify(String title, boolean stripWww) {
        if (title == null) {
            return "";
        }
        String s = title.trim();
        int scheme = s.indexOf("://");
        if (scheme >= 0) {
            s = s.substring(scheme + 3);
        }
        if (stripWww && s.toLowerCase(Locale.ENGLISH).startsWith("www.")) {
            s = s.substring(4);
        }
        return s.trim();
    }

    /**
     * The file name of a Content-Disposition header, e.g. "attachment; filename=\"a.pdf\"" gives
     * "a.pdf"; null when the header names none.
     */
    public static String extractFileName(String contentDisposition) {
        if (contentDisposition == null) {
            return null;
        }
        Matcher m = FILE_NAME.matcher(contentDisposition);
        if (m.find()) {
            // Group 2 cannot contain quotes or semicolons, and trimming drops spaces before a
            // closing quote or ';'. A name that is empty after trimming counts as no name.
            String name = m.group(2).trim();
            return name.isEmpty() ? null : name;
        }
        return null;
    }
}
