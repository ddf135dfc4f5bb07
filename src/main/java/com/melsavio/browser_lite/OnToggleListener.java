/*
 * Single-method callback that receives a new on or off state.
 */
package com.melsavio.browser_lite;

public interface OnToggleListener {
    void onToggle(boolean isOn);
}
