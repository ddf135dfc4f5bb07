package com.melsavio.browser_lite;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix (robolectric.properties): Robolectric's own ViewAnimator shadow keeps a displayed-child
 * index that does not wrap as Android's does (a flipper told to show child 1 of 1 then shows
 * nothing). This shadow leaves ViewAnimator's real code in place, as on a device; a tab's page
 * flipper relies on it.
 */
@Implements(ViewAnimator.class)
public class AndroidViewAnimator extends ShadowViewGroup {
}
