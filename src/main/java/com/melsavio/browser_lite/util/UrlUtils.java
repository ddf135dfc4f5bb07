package com.melsavio.browser_lite.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {
    private static final Pattern FILE_NAME = Pattern.compile(
            "(?:attachment|inline)?\\s*;?\\s*filename\\s*=\\s*(\"?)([^\";]*)\\1\\s*(?:;.*)?$",
            Pattern.CASE_INSENSITIVE);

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
            String name = m.group(2).trim();
            return name.isEmpty() ? null : name;
        }
        return null;
    }
}
