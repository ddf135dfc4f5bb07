/*
 * Serves one shared WebIconDatabase from getInstance under Robolectric: an anonymous subclass
 * whose overridden open, close, request, retain, release and remove calls all return at once, so
 * app code that works with page icons runs on the host with no icon store behind it.
 */
package com.melsavio.browser_lite;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix (robolectric.properties): a device always has a WebIconDatabase, which Robolectric
 * lacks (getInstance throws). Here it is one that keeps no icons, so its calls do nothing.
 */
@Implements(WebIconDatabase.class)
public class AndroidWebIconDatabase {
    /**
     * Created once when the class loads and returned by every getInstance call, so all callers
     * share this one object.
     */
    private static final WebIconDatabase EMPTY = new WebIconDatabase() {
        @Override
        public void open(String path) {
        }

        @Override
        public void close() {
        }

        @Override
        public void removeAllIcons() {
        }

        @Override
        public void requestIconForPageUrl(String url, IconListener listener) {
        }

        @Override
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
        }

        @Override
        public void retainIconForPageUrl(String url) {
        }

        @Override
        public void releaseIconForPageUrl(String url) {
        }
    };

    @Implementation
    protected static WebIconDatabase getInstance() {
        return EMPTY;
    }
}
