/*
 * Static string helpers that each stand alone: a readable byte size, a digits-only check, an MD5
 * cache key for a url, and a display title derived from a url.
 */
package com.melsavio.browser_lite.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class SizeFormatter {

    /**
     * 1023 gives "1023 B", 1536 gives "1.5 KB", 1048576 gives "1.0 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Divides by 1024 until the size is below 1024 or the unit is TB. For example, 5368709120
        // bytes become 5242880 KB, then 5120 MB, then 5.0 GB. Sizes of 1024 TB and more stay in
        // TB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[unit]);
    }

    /**
     * True for a non-empty run of ASCII digits.
     */
    public static boolean isNumeric(String text) {
        // Null and empty text give false.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * The MD5 of the url as 32 lower-case hex digits, usable as a disk cache key.
     */
    public static String toCacheKey(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.valueOf turns a null url into the text "null", so null still gets a key.
            byte[] hash = digest.digest(String.valueOf(url).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff gives the unsigned byte value, so each byte prints as exactly
                // two hex digits.
                sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Used when MD5 or UTF-8 is unavailable: the string's hash code in hex, which is
            // shorter than 32 digits.
            return Integer.toHexString(String.valueOf(url).hashCode());
        }
    }

    /**
     * The title shown for a page that has none: the url without its scheme, "www." and a
     * trailing slash, e.g. "http://www.example.com/" gives "example.com".
     */
    public static String urlToTitle(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String title = url;
        int scheme = title.indexOf("://");
        if (scheme >= 0) {
            // Only the first "://" counts.
            title = title.substring(scheme + 3);
        }
        if (title.startsWith("www.")) {
            title = title.substring(4);
        }
        if (title.endsWith("/")) {
            title = title.substring(0, title.length() - 1);
        }
        return title;
    }
}
