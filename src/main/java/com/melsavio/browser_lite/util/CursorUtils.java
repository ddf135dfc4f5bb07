/*
 * Helpers for database queries: closing a cursor without throwing, and merging a selection clause
 * and its argument array with an extra filter so both stay aligned.
 */
package com.melsavio.browser_lite.util;

import android.database.Cursor;
import android.text.TextUtils;

/**
 * 数据库工具类
 */
public class CursorUtils {

    public static void closeQuietly(Cursor cursor) {
        try {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception ex) {
            AppUtils.logError(ex);
        }
    }

    /**
     * An empty selection returns newItem unchanged, and an empty newItem returns selection.
     * Otherwise both are parenthesised and ANDed, e.g. "a=?" and "b=?" become "(a=?) AND (b=?)".
     */
    public static String combineSelection(String selection, String newItem) {
        if (!TextUtils.isEmpty(selection)) {
            if (TextUtils.isEmpty(newItem)) {
                newItem = selection;
            } else {
                newItem = "(" + selection + ") AND (" + newItem + ")";
            }
        }

        return newItem;
    }

    /**
     * args1 comes first, matching combineSelection's clause order, so placeholders line up. A null
     * or empty args1 returns newItems itself, and newItems must not be null otherwise.
     */
    public static String[] concatArrays(String[] args1, String[] newItems) {
        String[] selectArgs = newItems;

        if (null != args1 && args1.length > 0) {
            selectArgs = new String[args1.length + newItems.length];
            System.arraycopy(args1, 0, selectArgs, 0, args1.length);
            System.arraycopy(newItems, 0, selectArgs, args1.length, newItems.length);
        }

        return selectArgs;
    }

}
