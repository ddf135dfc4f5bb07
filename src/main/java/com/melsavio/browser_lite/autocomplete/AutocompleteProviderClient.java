package com.melsavio.browser_lite.autocomplete;

import android.content.Context;
import android.os.HandlerThread;

/**
 * An interface which provides references to the data which different autocomplete providers need.
 */
public interface AutocompleteProviderClient {

    /**
     * Signals changed matches; the controller then rebuilds its whole result list from every
     * provider that isDone.
     */
    void onProvidersUpdated();
    /**
     * @return The application context.
     */
    Context getContext();

    /**
     * @return The handler thread on which the providers do their work.
     */
    HandlerThread getThread();
}
