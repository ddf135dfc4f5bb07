/*
 * Returns a file name's extension, treating a few two-part archive suffixes as a single extension.
 */
package com.melsavio.browser_lite.download.filetype;

import android.text.TextUtils;

public class FileExtensions {
    private static final String[] compoundExtensions = {"tar.gz", "tar.bz2", "tar.lzma"};

    public static String getExtension(String fileName) {
        String extension = null;

        if (!TextUtils.isEmpty(fileName)) {
            int index = fileName.lastIndexOf('.');
            // A name with no dot, or whose only dot is its first character (".profile"), gives
            // null.
            if (index != -1 && index != 0) {
                for (int i = 0, l = compoundExtensions.length; i < l; i++) {
                    // "a.tar.gz" gives "tar.gz" rather than "gz".
                    if (fileName.endsWith("." + compoundExtensions[i])) {
                        return compoundExtensions[i];
                    }
                }
                // Case is kept ("X.JPG" gives "JPG"). A trailing dot gives "".
                extension = fileName.substring(index + 1);
            }
        }

        return extension;
    }
}
