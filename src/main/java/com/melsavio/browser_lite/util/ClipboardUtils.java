/*
 * Two unrelated static helpers: one puts plain text on the system clipboard, the other reads a
 * stored int preference as a pending flag.
 */
package com.melsavio.browser_lite.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.melsavio.browser_lite.prefs.PrefsUtil;

public class ClipboardUtils {

    public static final void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The fixed first argument is only the clip's label, and the text is its content.
            // Nothing happens without a clipboard service.
            ClipData clip = ClipData.newPlainText("Copy from Startdust Browser", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    public static boolean isRedPointPending(Context context) {
        // Pending only while the stored value is exactly -1; any other value written elsewhere
        // clears it.
        int state = PrefsUtil.getInt(context, "show_custom_red_point");
        return state == -1;
    }

}
