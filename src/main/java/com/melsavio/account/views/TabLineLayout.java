/*
 * Builds its own two children in code, a text that takes the height left over and an
 * accent-coloured line of fixed height beneath it, and switches both through setTabSelected. The
 * public selected field mirrors the last state set there; writing the field directly changes
 * nothing on screen.
 */
package com.melsavio.account.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

/**
 * A tab: a text over a line. The selected tab shows its line and the accent text colour.
 */
public class TabLineLayout extends LinearLayout {
    public boolean selected;

    private final TextView textView;
    private final View line;

    public TabLineLayout(Context context) {
        this(context, null);
    }

    public TabLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // Height 0 with weight 1 lets the text fill whatever height the line leaves.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        line = new View(context);
        line.setBackgroundColor(getResources().getColor(R.color.tab_line_selected));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.tab_line_height)));
        // Starting unselected sets the text colour and line visibility before the first draw.
        setTabSelected(false);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTabSelected(boolean selected) {
        this.selected = selected;
        // INVISIBLE rather than GONE keeps the line's space, so the text does not shift when the
        // selection changes.
        line.setVisibility(selected ? VISIBLE : INVISIBLE);
        textView.setTextColor(getResources().getColor(selected ? R.color.tab_line_selected : R.color.tab_line_text));
    }
}
