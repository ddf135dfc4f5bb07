/*
 * A DynamicGridView with no changes of its own; both constructors pass their arguments straight to
 * the parent class.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.util.AttributeSet;

import com.melsavio.browser_lite.view.gridview.DynamicGridView;

public class NewTabGridView extends DynamicGridView {

    public NewTabGridView(Context context) {
        super(context);
    }

    public NewTabGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
