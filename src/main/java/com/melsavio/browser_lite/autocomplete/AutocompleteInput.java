package com.melsavio.browser_lite.autocomplete;

import java.util.Locale;

/**
 * A simple model class for storing user input from the urlbar to send to providers.
 */
public class AutocompleteInput {

    private final String originalText;
    private final String normalizedText;
    private final boolean preventInline;

    public AutocompleteInput(String text, boolean preventInline){
        this.originalText = text == null ? "" : text;
        // Locale.ENGLISH keeps case mapping independent of the device locale. A null text becomes
        // "" in both fields.
        this.normalizedText = text == null ? "" : text.toLowerCase(Locale.ENGLISH).trim();
        this.preventInline = preventInline;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getNormalizedText() {
        return normalizedText;
    }

    public boolean isPreventInline(){
        return preventInline;
    }
}
