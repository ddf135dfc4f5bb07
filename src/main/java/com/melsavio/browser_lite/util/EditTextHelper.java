/*
 * Static helpers that prepare an EditText for URL entry and bring up the soft keyboard for it.
 */
package com.melsavio.browser_lite.util;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class EditTextHelper {

    /**
     * Sets up a URL input field: one line, URL keyboard, "go" action, no full-screen editor.
     */
    public static void configure(Context context, EditText editText) {
        editText.setSingleLine(true);
        // IME_FLAG_NO_EXTRACT_UI keeps the field in place in landscape instead of a full-screen
        // edit box.
        editText.setImeOptions(EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_URI);
    }

    public static void showSoftInput(Context context, EditText editText) {
        // Focus is taken first, so the keyboard request is for this field.
        editText.requestFocus();
        AppUtils.setSoftInputVisible(context, editText, true);
    }
}
