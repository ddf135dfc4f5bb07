/*
 * Flags unsynced local edits in the default shared preferences and passes each edit on to the
 * change listeners, but only while loggedIn is set. BookmarkManager calls onBookmarkChanged after
 * each user edit once getInstance has registered this instance. LocalBookmarkStore switches
 * loggedIn on login and logout, reads the flag and clears it.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the user's edits of the bookmark tree. While an account is logged in, each edit marks
 * the local bookmarks as changed (read back by LocalBookmarkStore.hasLocalChanges) and wakes the
 * listeners, which schedule a sync.
 */
public class BookmarkObserver {

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * The key is shared with LocalBookmarkStore, which reads, sets and clears the same preference.
     */
    static final String PREF_LOCAL_CHANGES = "bookmark_local_changes";

    private static BookmarkObserver instance;

    private final Context context;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts false in every new instance, so no edit is flagged until setLoggedIn(true).
     */
    private boolean loggedIn;

    private BookmarkObserver(Context context) {
        this.context = context;
    }

    public static synchronized BookmarkObserver getInstance(Context context, BookmarkManager manager) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new BookmarkObserver(app);
            // Registration happens only when a new instance is made, so later calls with another
            // manager do not register it there.
            manager.addObserver(instance);
        }
        return instance;
    }

    public void addListener(ChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    void onBookmarkChanged() {
        if (!loggedIn) {
            return;
        }
        // The flag is written before listeners run, so a sync they schedule can already see it.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREF_LOCAL_CHANGES, true).apply();
        for (ChangeListener listener : listeners) {
            listener.onChanged();
        }
    }
}
