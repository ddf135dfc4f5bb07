/*
 * A Switch with one extra setter that applies a checked state without the visible thumb slide.
 */
package com.melsavio.browser_lite.view.swicthview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * An on/off switch. setChecked moves the thumb with an animation; setCheckedImmediately puts it in
 * place at once, for the state a screen shows when it opens.
 */
public class SwitchButton extends Switch {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedImmediately(boolean checked) {
        // setChecked still notifies the checked-change listener, if one is set, even on this
        // immediate path.
        setChecked(checked);
        // Ends the thumb animation that setChecked may have started.
        jumpDrawablesToCurrentState();
    }
}
