/*
 * Immutable pair of an on/off flag and a count, both set once in the constructor.
 */
package com.melsavio.browser_lite.model;

public class ToggleState {
    private boolean enabled;
    private int count;

    public ToggleState(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public int getCount() {
        return this.count;
    }
}
