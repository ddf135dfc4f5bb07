package com.melsavio.browser_lite.util;

public class UrlHelper {

    /**
     * The url's host; with stripWww a leading "www." is dropped.
     */
    public static String getHost(String url, boolean stripWww) {
        String host = UrlUtils.getHost(url);
        if (stripWww && host.startsWith("www.")) {
            host = host.substring(4);
        }
        return host;
    }
}
