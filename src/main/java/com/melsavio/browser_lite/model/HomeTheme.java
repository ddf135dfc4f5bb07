/*
 * Holds the home screen's look as resource ids: colours and the url bar drawable for the
 * background, plus grid text colour and toolbar button selectors. A single shared instance reads
 * two preferences when first built. Callers can then call applyBackground or applyButtonIcons to
 * switch the fields and read the public fields afterwards. The values are resource ids, not
 * resolved colours or drawables.
 */
package com.melsavio.browser_lite.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;

public class HomeTheme {
    public Drawable background;

    public int backgroundColor;
    public int toolbarColor;
    public int urlBarBackground;
    public int urlBarTopLineColor;

    public int gridTextColor;
    public int backButtonIcon;
    public int forwardButtonIcon;
    public int toolsButtonIcon;
    public int tabsButtonIcon;

    private static HomeTheme instance = null;

    public static HomeTheme getInstance(Context context){
        if (instance == null){
            synchronized (HomeTheme.class){
                if (instance == null){
                    instance = new HomeTheme(context);
                }
            }
        }
        return instance;
    }

    private HomeTheme(Context context){
        boolean isCustomBg = PrefsUtil.getBooleanOrDefault(context,"custom_home_background",
                false);
        applyBackground(isCustomBg);

        // custom_home_color defaults to true and is passed inverted. So by default isCustomColor
        // is true, isLight is false, and the non-white icon set is used.
        boolean isCustomColor = PrefsUtil.getBooleanOrDefault(context,"custom_home_color",
                true);
        applyButtonIcons(!isCustomColor);

    }

    public void applyBackground(boolean isCustomBg){
        // The custom branch makes the background, toolbar and top line transparent and leaves the
        // background drawable as it was. Only the default branch clears it to null.
        if (isCustomBg){
            backgroundColor = R.color.transparent;
            toolbarColor = R.color.transparent;
            urlBarBackground = R.drawable.url_et_bg_custom;
            urlBarTopLineColor = R.color.transparent;
        }else {
            background = null;
            backgroundColor = R.color.root_bg;
            toolbarColor = R.color.urlbar_toolbar_bg;
            urlBarBackground = R.drawable.url_et_bg_default;
            urlBarTopLineColor = R.color.urlbar_top_line_color;
        }
    }

    /**
     * A true isLight selects the white icon selectors and white grid text. Otherwise the default
     * selectors and grid text colour are used.
     */
    public void applyButtonIcons(boolean isLight){
        if (isLight){
            gridTextColor = R.color.white;
            backButtonIcon = R.drawable.toolbar_back_selector_white;
            forwardButtonIcon = R.drawable.toolbar_forward_selector_white;
            toolsButtonIcon = R.drawable.toolbar_tools_selector_white;
            tabsButtonIcon = R.drawable.toolbar_tabs_selector_white;
        }else {
            gridTextColor = R.color.home_grid_item_text_color;
            backButtonIcon = R.drawable.toolbar_back_selector;
            forwardButtonIcon = R.drawable.toolbar_forward_selector;
            toolsButtonIcon = R.drawable.toolbar_tools_selector;
            tabsButtonIcon = R.drawable.toolbar_tabs_selector;
        }
    }
}
