/*
 * Reuses its parent's ten-day history window and conversion, but sorts by the created column,
 * descending, instead of by visit.
 */
package com.melsavio.browser_lite.view.ntp;

import com.melsavio.browser_lite.model.HistoryItem;

import java.util.List;

public class RecentFragment extends FrequentFragment {
    @Override
    protected List<HistoryItem> queryItems() {
        long now = System.currentTimeMillis();
        long tenDaysAgo = now - 10 * 24 * 60 * 60 * 1000;
        return queryHistory(getContext(), tenDaysAgo, "created");
    }
}
