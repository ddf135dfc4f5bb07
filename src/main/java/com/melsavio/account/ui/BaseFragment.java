/*
 * Declares a FrameLayout subclass with only a context constructor, adding no behaviour of its own.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * An account screen: a view that builds its content when it is attached to the container.
 */
public class BaseFragment extends FrameLayout {
    public BaseFragment(Context context) {
        super(context);
    }
}
