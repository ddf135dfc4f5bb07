/*
 * Keeps one manager per application context and a change flag stored in the default
 * SharedPreferences under ntp_local_changes, so the flag outlives the process. markChanged sets it
 * from three places: the content observer while enabled, a successful removeBookmark, and refresh.
 * hasChanges reads the flag and clearChanges resets it. Listeners are told only from refresh, and
 * only once for each setNeedRefresh(true).
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.database.ContentObserver;
import android.preference.PreferenceManager;

import com.melsavio.browser_lite.db.BrowserContract;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks changes of the new-tab page store (BookmarkStore, the ntp table) for sync. Once enabled,
 * every change of the store marks it changed until the next upload clears it. refresh() tells the
 * listeners to reload the page after setNeedRefresh(true).
 */
public class NewTabBookmarkManager {

    public interface BookmarkListener {
        void onChanged();
    }

    static final String PREF_NTP_CHANGES = "ntp_local_changes";

    private static NewTabBookmarkManager instance;

    private final Context context;
    private final List<BookmarkListener> listeners = new CopyOnWriteArrayList<>();
    private boolean enabled;
    private boolean needRefresh;

    /**
     * Built with a null Handler, so onChange is not posted to the main thread; all it does is
     * write the preference.
     */
    private final ContentObserver storeObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            markChanged();
        }
    };

    private NewTabBookmarkManager(Context context) {
        this.context = context;
    }

    public static synchronized NewTabBookmarkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance.
        if (instance == null || instance.context != app) {
            instance = new NewTabBookmarkManager(app);
        }
        return instance;
    }

    public void setEnabled(boolean enabled) {
        // Keeps the same observer from being registered twice, or unregistered when it was never
        // registered.
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            // With false, only changes on the ntp URI itself notify, not changes on URIs below it.
            context.getContentResolver().registerContentObserver(BrowserContract.NewTab.contentUri,
                    false, storeObserver);
        } else {
            context.getContentResolver().unregisterContentObserver(storeObserver);
        }
    }

    public void addListener(BookmarkListener listener) {
        // Duplicates are ignored. The copy-on-write list lets a listener add or remove listeners
        // while refresh is iterating.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BookmarkListener listener) {
        listeners.remove(listener);
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void refresh() {
        if (!needRefresh) {
            return;
        }
        // Cleared before the listeners run, so a listener that calls refresh again returns at
        // once.
        needRefresh = false;
        markChanged();
        for (BookmarkListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void removeBookmark(BookmarkStore.BookmarkItem item) {
        if (BookmarkStore.deleteBookmark(context, item)) {
            markChanged();
        }
    }

    public boolean hasChanges() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_NTP_CHANGES, false);
    }

    public void clearChanges() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_NTP_CHANGES, false).apply();
    }

    private void markChanged() {
        // apply writes in the background, but the in-memory preferences change at once, so a
        // hasChanges call right after already sees true.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_NTP_CHANGES, true).apply();
    }
}
