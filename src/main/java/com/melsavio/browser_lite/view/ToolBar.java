/*
 * The bottom toolbar: back, forward, home, tools and a new-tab-page button, with a wrench menu and
 * a red-dot badge. init() looks up the buttons, sends their clicks to onClick(), creates the menu
 * and applies the home theme. onClick() first closes a visible find bar, then routes each button
 * through the shared UI controller and the console, mostly as console commands. Other methods
 * adjust the back button's state and icon, switch the new-tab-page layout, and show or hide the
 * menu.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.browser_lite.util.ClipboardUtils;
import com.melsavio.browser_lite.view.toolbar.WrenchMenu;

public class ToolBar extends LinearLayout implements View.OnClickListener {

    private BrowserConsole console = null;

    private ImageButton backButton = null;
    private ImageButton forwardButton = null;
    private View homeButton = null;
    private ImageButton toolsButton = null;
    private View ntpCompleteView = null;
    private WrenchMenu wrenchMenu;
    private ImageView redDot;

    /**
     * A flag only set through setShow(); it is not tied to the view's own visibility.
     */
    private boolean visible = true;

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init() {
        console = BrowserConsole.getInstance(getContext());

        backButton = findViewById(R.id.nav_back);
        forwardButton = findViewById(R.id.nav_forward);
        homeButton = findViewById(R.id.home);
        toolsButton = findViewById(R.id.tools);
        ntpCompleteView = findViewById(R.id.ntp_complete_view);
        redDot = findViewById(R.id.img_red_point);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
        toolsButton.setOnClickListener(this);
        ntpCompleteView.setOnClickListener(this);

        // The menu is created here as well as lazily in toggleMenu(), so getWrenchMenu() returns a
        // menu after init().
        ensureMenu();

        applyTheme(HomeTheme.getInstance(getContext()), false);

        updateRedDot();
    }

    /**
     * toggle visibility of menu.
     */
    public void toggleMenu() {
        ensureMenu();
        if (wrenchMenu.isVisible()) {
            wrenchMenu.hide(true);
        } else {
            // The menu's bottom view is hidden only while the current tab is "about:blank".
            boolean showBottomView = TextUtils.equals(BrowserConsole.getInstance(getContext()).getCurrentTabUrl(), "about:blank") ?
                    false : true;
            wrenchMenu.show(this, toolsButton, showBottomView);
        }
    }

    /**
     * ensure menu has been created.
     */
    private void ensureMenu() {
        // A ViewStub replaces itself in the layout when inflated and can't be found again, so this
        // guard makes sure the stub is inflated only once.
        if (wrenchMenu == null) {
            ViewStub v = BrowserUiController.getInstance((Activity) getContext()).getContentRoot().findViewById(R.id.toolbar_menu_layout);
            View menuPanel = v.inflate();
            // The inflated panel starts hidden; show() and hide() on the menu handle it from then
            // on.
            menuPanel.setVisibility(View.GONE);
            wrenchMenu = new WrenchMenu(getContext());
            wrenchMenu.bindView(menuPanel);
        }
    }

    public WrenchMenu getWrenchMenu() {
        return wrenchMenu;
    }

    public void updateRedDot() {
        boolean redPointPending = ClipboardUtils.isRedPointPending(getContext());
        // The badge shows only while the clipboard helper reports a pending red point.
        redDot.setVisibility(redPointPending ? VISIBLE : GONE);
    }

    public void updateNavButtons(boolean canGoBack, boolean canGoForward, boolean isTabSingle, boolean isNTP) {
        // Back stays enabled for a lone tab even with no history; in that case the icon below
        // becomes a tab-close icon.
        if (canGoBack || isTabSingle) {
            backButton.setEnabled(true);
        } else {
            backButton.setEnabled(false);
        }
        if (canGoForward) {
            forwardButton.setEnabled(true);
        } else {
            forwardButton.setEnabled(false);
        }

        if (!canGoBack && isTabSingle) {
            backButton.setImageResource(R.drawable.toolbar_tab_close);
        } else {
            String url = BrowserConsole.getInstance(getContext()).getCurrentTabUrl();
            // The "custom_home_color" preference defaults to true, and it only picks between the
            // two back icons when the URL is "about:blank"; any other page always gets the
            // standard selector.
            boolean isDarkMode = PrefsUtil.getBooleanOrDefault(getContext(), "custom_home_color", true);
            if (TextUtils.equals(url, "about:blank")) {
                backButton.setImageResource(isDarkMode ? R.drawable.toolbar_back_selector : R.drawable.toolbar_back_selector_white);
            } else {
                backButton.setImageResource(R.drawable.toolbar_back_selector);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any button press first closes a visible find bar.
        if (null != BrowserUiController.getInstance((Activity) getContext()).getFindBar() &&
                BrowserUiController.getInstance((Activity) getContext()).getFindBar().getVisibility() == VISIBLE) {
            BrowserUiController.getInstance((Activity) getContext()).getFindBar().close();
        }
        switch (v.getId()) {
            case R.id.nav_back:
                // Back first gives the URL bar a chance to consume the press. Otherwise it logs
                // the tap, dismisses the menu, and issues the console command only when there was
                // no console to hide.
                if (!BrowserUiController.getInstance((Activity) getContext()).getUrlBar().consumeBackPress()) {
                    StatsHelper.logEvent("key_toolbar_back");
                    BrowserUiController.getInstance((Activity) getContext()).dismissToolBarMenu();
                    if (!BrowserUiController.getInstance((Activity) getContext()).hideConsole()) {
                        console.executeCommand(65798145, new Object[0]);
                    }
                }
                break;
            case R.id.nav_forward:
                // Unlike back, forward goes on to the console step even when a search view was dismissed.
                BrowserUiController.getInstance((Activity) getContext()).getUrlBar().dismissSearchView();
                StatsHelper.logEvent("key_toolbar_forward");
                BrowserUiController.getInstance((Activity) getContext()).dismissToolBarMenu();
                if (!BrowserUiController.getInstance((Activity) getContext()).hideConsole()) {
                    console.executeCommand(65798146, new Object[0]);
                }
                break;
            case R.id.home:
                BrowserUiController.getInstance((Activity) getContext()).dismissToolBarMenu();
                // Home hides the console and then always issues its console command, unlike back
                // and forward.
                BrowserUiController.getInstance((Activity) getContext()).hideConsole();
                console.executeCommand(65798147, new Object[0]);
                break;
            case R.id.tab_center_layout:
                StatsHelper.logEvent("key_toolbar_tab");
                BrowserUiController.getInstance((Activity) getContext()).dismissToolBarMenu();
                // When the tab overview is already showing, this button hides the console instead
                // of issuing the command.
                if (!BrowserUiController.getInstance((Activity) getContext()).isTabOverviewShowing()) {
                    console.executeCommand(65798148, new Object[0]);
                } else {
                    BrowserUiController.getInstance((Activity) getContext()).hideConsole();
                }
                break;
            case R.id.tools:
                StatsHelper.logEvent("key_toolbar_menu");
                // While the tab overview is showing, the tools button hides the console rather
                // than opening the menu.
                if (BrowserUiController.getInstance((Activity) getContext()).isTabOverviewShowing()) {
                    BrowserUiController.getInstance((Activity) getContext()).hideConsole();
                } else {
                    this.toggleMenu();
                }
                break;
            case R.id.ntp_complete_view:
                // Brings the browser chrome back into view.
                BrowserUiController.getInstance((Activity) getContext()).setChromeHidden(false);
                break;
        }
    }

    public void setNtpMode(boolean isNtp) {
        int c = getChildCount();
        for (int i = 0; i < c; i++) {
            View v = getChildAt(i);
            // In new-tab-page mode only the completion view is shown and every other child is
            // hidden; outside it the reverse holds.
            if (v == ntpCompleteView) {
                v.setVisibility(isNtp ? VISIBLE : GONE);
            } else {
                v.setVisibility(isNtp ? GONE : VISIBLE);
            }
        }
    }

    /**
     * Returns true only if a visible menu was hidden. It differs from hideMenu() only in passing
     * true to hide().
     */
    public boolean dismissMenu() {
        boolean ret = false;
        if (null != wrenchMenu && wrenchMenu.isVisible()) {
            wrenchMenu.hide(true);
            ret = true;
        }
        return ret;
    }

    public boolean hideMenu() {
        boolean isVisible = false;
        if (wrenchMenu != null && wrenchMenu.isVisible()) {
            wrenchMenu.hide(false);
            isVisible = true;
        }
        return isVisible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setShow(boolean show) {
        this.visible = show;
    }

    public void applyTheme(HomeTheme theme, boolean isCustomSetting) {
        // A custom setting uses fixed toolbar resources; otherwise the background and the three
        // button icons come from the given theme.
        if (isCustomSetting) {
            setBackgroundResource(R.color.urlbar_toolbar_bg);
            backButton.setImageResource(R.drawable.toolbar_back_selector);
            forwardButton.setImageResource(R.drawable.toolbar_forward_selector);
            toolsButton.setImageResource(R.drawable.toolbar_tools_selector);
        } else {
            setBackgroundResource(theme.toolbarColor);
            backButton.setImageResource(theme.backButtonIcon);
            forwardButton.setImageResource(theme.forwardButtonIcon);
            toolsButton.setImageResource(theme.toolsButtonIcon);
        }
    }
}
