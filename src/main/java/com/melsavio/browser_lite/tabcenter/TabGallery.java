/*
 * Declares what a tab-switcher view offers: scrolling to, selecting, adding and closing tabs,
 * closing all tabs, refreshing, controlling its animations, and exposing its TabCenterListener
 * adapter.
 */
package com.melsavio.browser_lite.tabcenter;

import android.view.View;

public interface TabGallery {

    void scrollToTab(int tabIndex);

    boolean closeAllTabs();

    void closeTab(int position);

    void showAddedTab(int position);

    View getTabSelectedView();

    void setTabSelection(int position);

    long getAnimationDuration();

    int getTabSelectedItemPosition();

    void refresh();

    void setInOutAnimFlag(boolean f);

    boolean isClosingAll();

    void setEnterAnimationEnabled(boolean enterAnimationEnabled);

    TabCenterListener getTabAdapter();
}
