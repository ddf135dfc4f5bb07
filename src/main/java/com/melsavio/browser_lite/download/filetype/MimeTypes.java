/*
 * Maps file extensions to a category using a properties file in the raw resources. init reads each
 * entry as "category|mimeType|icon" and builds a map keyed by extension. getFileType loads that
 * map on first use, then looks up a file name's extension and returns the category's enum name.
 * For example, "Photo.PNG" becomes extension "png", and if that maps to IMAGE, the result is
 * "IMAGE".
 */
package com.melsavio.browser_lite.download.filetype;

import android.content.Context;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class MimeTypes {
    /**
     * Volatile so a map published by init is seen by threads that read it without taking the lock.
     */
    private static volatile Map<String, MimeTypeInfo> mimeTypeInfos;

    /**
     * Synchronized together with the null check, so concurrent first calls parse the file only
     * once.
     */
    public static synchronized void init(Context context) {
        if (mimeTypeInfos == null) {
            try {
                Properties mimeTypesProps = new Properties();
                try (InputStream in = context.getResources().openRawResource(R.raw.mime_types)) {
                    mimeTypesProps.load(in);
                }

                // Entries are collected in a local map and published only when complete, so
                // readers never see a half-filled map.
                Map<String, MimeTypeInfo> infos = new HashMap<>(mimeTypesProps.size());

                Enumeration<Object> keys = mimeTypesProps.keys();
                while (keys.hasMoreElements()) {
                    try {
                        String key = (String) keys.nextElement();
                        String value = mimeTypesProps.getProperty(key);
                        // For example, the value " IMAGE | image/png | image " gives category
                        // IMAGE, mimeType "image/png" and drawable "filetype_image".
                        String[] rawInfo = value.split("\\|");
                        MimeTypeInfo info = new MimeTypeInfo();
                        // valueOf throws for a name that is not in FileCategory, and a value with
                        // fewer than three parts throws on indexing. Either way, only that entry
                        // is logged and skipped.
                        info.category = FileCategory.valueOf(rawInfo[0].trim());
                        info.mimeType = rawInfo[1].trim();
                        info.drawable = "filetype_" + rawInfo[2].trim();
                        // Keys are stored as written in the file. Lookups lowercase the extension,
                        // so an uppercase key is never matched.
                        infos.put(key, info);
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
                mimeTypeInfos = infos;
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
    }

    public static String getFileType(String fileName, Context context) {
        String extension = FileExtensions.getExtension(fileName);
        // No usable extension gives "filetype_file", a string that is not a category name.
        if (extension == null) {
            return "filetype_file";
        }
        if (mimeTypeInfos == null) {
            init(context);
        }
        // The ROOT locale keeps lowercasing independent of the device language.
        MimeTypeInfo info = mimeTypeInfos.get(extension.toLowerCase(Locale.ROOT));
        if (info == null) {
            return "filetype_file";
        }
        // Returns the enum name, such as "IMAGE", which FileIcons.getFileIconRes compares against.
        return info.category.name();
    }

    /**
     * Holds one parsed entry. getFileType reads only category from it.
     */
    private static class MimeTypeInfo {
        public FileCategory category;
        public String mimeType;
        public String drawable;

        MimeTypeInfo() {
        }

        /**
         * Combines the same three fields that equals compares, so equal entries get equal hash
         * codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + (category == null ? 0 : category.hashCode());
            result = prime * result
                    + (drawable == null ? 0 : drawable.hashCode());
            result = prime * result
                    + (mimeType == null ? 0 : mimeType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MimeTypeInfo other = (MimeTypeInfo) obj;
            if (category != other.category)
                return false;
            if (drawable == null) {
                if (other.drawable != null)
                    return false;
            } else if (!drawable.equals(other.drawable))
                return false;
            if (mimeType == null) {
                if (other.mimeType != null)
                    return false;
            } else if (!mimeType.equals(other.mimeType))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "MimeTypeInfo [mCategory=" + category
                    + ", mMimeType=" + mimeType
                    + ", mDrawable=" + drawable + "]";
        }
    }

    /**
     * The first field of each entry in the raw resource must be one of these names exactly,
     * including case.
     */
    public enum FileCategory {
        NONE, SYSTEM, APP, BINARY, TEXT, DOCUMENT, EBOOK, MAIL, COMPRESS, EXEC, DATABASE, FONT, IMAGE, AUDIO, VIDEO, SECURITY, BT, FOLDER, WINDOWS_EXEC, SH,
        PACKAGE, COMPOUNDFILE, ENGINEERINGFILE, OFFICEFILE, DEVELOPMENTFILE, SUBTITLEFILE, MIRROR
    }
}
