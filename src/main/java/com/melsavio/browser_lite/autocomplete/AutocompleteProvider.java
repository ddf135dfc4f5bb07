/*
 * Base for autocomplete providers: each keeps a match list and a done flag that the controller
 * reads, and gets messages through two handlers that both call back into the provider.
 */
package com.melsavio.browser_lite.autocomplete;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

/**
 * An abstract class representing a provider of autocomplete suggestions.
 */
public abstract class AutocompleteProvider implements Handler.Callback{

    /**
     * Static, so the same limit is shared by every provider.
     */
    protected static int maxResults = 5;

    protected final SuggestionType type;
    protected final AutocompleteProviderClient client;
    protected final ArrayList<AutocompleteMatch> matches;
    protected AutocompleteInput input;

    protected boolean done;

    protected final Context context;
    protected final Handler handler;
    protected final Handler callbackHandler;

    public AutocompleteProvider(SuggestionType type, AutocompleteProviderClient client){
        this.type = type;
        this.client = client;
        matches = new ArrayList<>();
        context = this.client.getContext();
        handler = new Handler(this.client.getThread().getLooper(), this);
        // Uses the looper of the thread that builds the provider, whereas handler runs on the
        // controller's background thread.
        callbackHandler = new Handler(this);
    }

    public boolean isDone() {
        return done;
    }

    public ArrayList<AutocompleteMatch> getMatches() {
        return matches;
    }

    public SuggestionType getType(){
        return type;
    }

    public abstract void stop();

    public abstract void start(AutocompleteInput input);

}
