/*
 * Url bar text field that tells a listener when the back key is released, before the input method
 * handles it. Text set from code goes through setOmniboxText, and scrolling to the caret is then
 * held back until the next pre-draw pass. A composing span survives the new text only if the text
 * still starts with the span's prefix, directly followed by its suffix.
 */
package com.melsavio.browser_lite.view.urlbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melsavio.browser_lite.util.AppUtils;

public class UrlField extends EditText {

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of the back key is reported. The event is still passed on, so the input
        // method handles it as usual.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (backKeyListener != null) {
                    backKeyListener.onBackKey();
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    interface OnBackKeyListener {
        public void onBackKey();
    }

    private OnBackKeyListener backKeyListener;

    public UrlField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final SpanHolder composingSpan = new SpanHolder();

    private boolean omniboxTextSet;

    private boolean scrollDeferred;

    public void clearOmniboxFlag() {
        omniboxTextSet = false;
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        return !scrollDeferred && super.bringPointIntoView(offset);
    }

    @Override
    public boolean onPreDraw() {
        boolean result = super.onPreDraw();

        if (scrollDeferred) {
            // The flag is cleared before the call so that bringPointIntoView actually scrolls to
            // the selection start this time.
            scrollDeferred = false;
            bringPointIntoView(getSelectionStart());
            result = true;
        }

        return result;
    }

    public void setOmniboxText(CharSequence text) {
        omniboxTextSet = true;

        // The flag is cleared during setText so that scrolls it triggers are not blocked. It is
        // set again at the end, so scroll requests are held until the next pre-draw.
        scrollDeferred = false;
        try {
            super.setText(text);
        } catch (Exception e) {
            AppUtils.logError(e);
        }


        if (composingSpan != null && composingSpan.prefix != null && composingSpan.suffix != null) {
            if (getText().getSpanStart(composingSpan) < 0) {
                composingSpan.clear();
            } else {
                Editable data = getEditableText();
                final CharSequence prefix = composingSpan.prefix;
                final CharSequence suffix = composingSpan.suffix;
                // Example: with prefix ab and suffix c, the span is kept for abcd. It is cleared
                // for xabc, where the prefix is found at index 1, and for ab, which is too short.
                if (data.length() < prefix.length() + suffix.length()) {
                    composingSpan.clear();
                } else if (TextUtils.indexOf(getText(), prefix) != 0 ||
                        TextUtils.indexOf(getText(), suffix) != prefix.length()) {
                    composingSpan.clear();
                }
            }
        }

        scrollDeferred = true;
    }

    public void setOnKeyPreImeForBackListener(OnBackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    private class SpanHolder {
        private CharSequence suffix;
        private CharSequence prefix;

        public void clear() {
            getText().removeSpan(this);
            suffix = null;
            prefix = null;
        }
    }
}
