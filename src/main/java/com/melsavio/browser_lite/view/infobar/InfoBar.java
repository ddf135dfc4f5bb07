/*
 * Gives each bar an id, stores its context and listener for subclasses, and reports the bar
 * closed. Subclasses build the view; close() hands the bar to the listener, which does the
 * removing.
 */
package com.melsavio.browser_lite.view.infobar;

import android.content.Context;
import android.view.View;

/**
 * A bar shown at the bottom of the page. Each bar gets its own id, never 0, so a caller can tell
 * whether the bar it showed is still the current one.
 */
public abstract class InfoBar {
    /**
     * Counter shared by every bar in the process. It starts at 1 and only increases, so ids run 1,
     * 2, 3 and a 0 held by a caller always means no bar.
     */
    private static int nextId = 1;

    private final int id;
    protected final Context context;
    protected final InfoBarLayout.InfoBarListener listener;

    protected InfoBar(Context context, InfoBarLayout.InfoBarListener listener) {
        // The id is taken before anything else, so even a subclass whose view setup fails has used
        // up an id.
        this.id = nextId++;
        this.context = context;
        this.listener = listener;
    }

    public int getId() {
        return id;
    }

    public abstract View getView();

    /**
     * Reports the bar as closed; the listener removes it.
     */
    protected void close() {
        // With no listener, closing does nothing and the bar stays wherever it was added.
        if (listener != null) {
            listener.onInfoBarClosed(this);
        }
    }
}
