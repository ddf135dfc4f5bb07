/*
 * Inflates info_bar, fills its icon, message and buttons from the constructor arguments, and
 * routes every click to one onClick handler. A button press is reported to the listener first and
 * the bar is then closed through InfoBar.close(). The close button only closes the bar. Buttons
 * whose text is empty are hidden and get no listener.
 */
package com.melsavio.browser_lite.view.infobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavio.browser_lite.R;

/**
 * An info bar with a message and two buttons. A press on either button is reported with which one
 * it was, then the bar reports itself closed, as does its close button.
 */
public class TwoButtonInfoBar extends InfoBar implements View.OnClickListener {
    private final InfoBarLayout view;
    private final Button primaryButton;
    private final Button secondaryButton;

    /**
     * iconId is a drawable shown when icon is null (0 for none); linkText, when not empty, is
     * appended to the message.
     */
    public TwoButtonInfoBar(Context context, InfoBarLayout.InfoBarListener listener, int iconId, Bitmap icon,
                            String message, String linkText, String primaryText, String secondaryText) {
        super(context, listener);
        // Inflated with no parent, so the view is not attached here. The owner adds getView() to
        // its own container.
        view = (InfoBarLayout) LayoutInflater.from(context).inflate(R.layout.info_bar, null, false);

        ImageView iconView = view.findViewById(R.id.infobar_icon);
        // The bitmap wins over the resource id, and with neither the icon view is removed from the
        // layout (GONE), not left blank.
        if (icon != null) {
            iconView.setImageBitmap(icon);
        } else if (iconId != 0) {
            iconView.setImageResource(iconId);
        } else {
            iconView.setVisibility(View.GONE);
        }

        TextView messageView = view.findViewById(R.id.infobar_message);
        // linkText is appended as plain text after one space: "Saved" and "Undo" give "Saved
        // Undo". A null or empty linkText leaves the message as it is.
        messageView.setText(TextUtils.isEmpty(linkText) ? message : message + " " + linkText);

        primaryButton = view.findViewById(R.id.infobar_button_primary);
        secondaryButton = view.findViewById(R.id.infobar_button_secondary);
        setupButton(primaryButton, primaryText);
        setupButton(secondaryButton, secondaryText);
        view.findViewById(R.id.infobar_close).setOnClickListener(this);
    }

    private void setupButton(Button button, String text) {
        // Null or empty text hides the button and skips the click listener, so a hidden button can
        // never call onClick.
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(text);
            button.setOnClickListener(this);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {
        // Any other view reaching here is the close button, which skips the button report and only
        // closes.
        if (v == primaryButton || v == secondaryButton) {
            if (listener != null) {
                // The button report comes before close(), so the listener still sees the bar as
                // shown when it handles the press.
                listener.onButtonClicked(this, v == primaryButton);
            }
        }
        close();
    }
}
