/*
 * Builds the browser's settings screen and binds its controls to stored preferences. Each init
 * method called from onCreate reads a saved value through PrefsUtil to set a control's starting
 * state, then attaches a listener that writes changes back. The default-browser buttons are
 * recomputed in onResume, so changes made in system screens while this one was hidden show up on
 * return. The search-engine radio buttons are filled only from the layout-change callback, which
 * picks one of two fill routines by the root's width. The text-zoom slider previews on a local
 * WebView while dragging and pushes the final value to every open tab on release.
 */
package com.melsavio.browser_lite;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.search.SearchEngine;
import com.melsavio.browser_lite.search.SearchEngineManager;
import com.melsavio.browser_lite.setting.AdmarkActivity;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.DefaultBrowserHelper;
import com.melsavio.browser_lite.util.UpdateChecker;
import com.melsavio.browser_lite.view.BrowsingDataRemover;
import com.melsavio.browser_lite.view.RangeSeekBar;
import com.melsavio.browser_lite.webview.CZWebView;
import com.melsavio.browser_lite.webview.TabController;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens to layout changes of its own root view so that a width change can refill the
 * search-engine list in a wide or narrow arrangement.
 */
public class SettingsActivity extends BaseActivity implements View.OnLayoutChangeListener {

    private RelativeLayout searchEngineContainer;
    private RadioGroup downloadModeGroup;
    private RadioButton defaultDownloadRadio;
    private RadioButton admDownloadRadio;
    private RangeSeekBar webFontSeekBar;
    private WebView testWebView;
    private TextView clearBrowsingDataText;


    private ImageView defaultBrowserInfoImage;
    private View defaultBrowserInfoButton;
    private TextView setDefaultBrowserButton;
    private ImageView removeDefaultBrowserInfoImage;
    private View removeDefaultBrowserInfoButton;
    private View removeDefaultBrowserButton;
    private View checkUpdateView;
    private TextView aboutVersionText;
    /**
     * Root width seen at the last layout pass. It starts at 0, so the first layout with a non-zero
     * width counts as a change, and repeated layouts at the same width are ignored.
     */
    private int lastLayoutWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The callback fires only on a later layout pass. By then initSearchEngines below has
        // assigned searchEngineContainer, which onLayoutChange also checks for null.
        findViewById(R.id.settings_root).addOnLayoutChangeListener(this);

        clearBrowsingDataText = findViewById(R.id.preferences_remove_browsing_data);
        clearBrowsingDataText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The decision about what gets cleared happens inside BrowsingDataRemover, with
                // this activity passed as its host.
                BrowsingDataRemover.show(SettingsActivity.this);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // initDefaultBrowser must run here, before onResume. refreshDefaultBrowserState
        // dereferences the views it looks up and would throw on null fields otherwise.
        initSearchEngines();
        initDownloadSettings();
        initFontSettings();
        initListRows();
        initDefaultBrowser();
        initAbout();
        initGestureSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the system app-settings or default-app screens
        // updates which default-browser button is enabled.
        refreshDefaultBrowserState();
    }

    /**
     * Sets up three rows: two switches backed by boolean preferences, and one navigation row that
     * opens AdmarkActivity and stores nothing.
     */
    private void initListRows() {
        CommonListRow1 quitSwitch = findViewById(R.id.preference_quit_switch);
        quitSwitch.setPadding(0, 0, 0, 0);
        quitSwitch.getTitleView().setTextAppearance(this, R.style.settings_title_text);
        quitSwitch.setTitleText(R.string.setting_quit_browser_title);
        quitSwitch.setSummaryText(R.string.setting_quit_browser_summary);
        // The switch is inflated with no parent and then handed to the row as its right view, so
        // the row decides its placement.
        com.melsavio.browser_lite.view.swicthview.SwitchButton quitSwitchModeView = (com.melsavio.browser_lite.view.swicthview.SwitchButton) getLayoutInflater().inflate(R.layout.swicth_view, null, false);
        quitSwitchModeView.setFocusable(true);
        quitSwitchModeView.setClickable(true);
        quitSwitch.setRightView(quitSwitchModeView);
        quitSwitchModeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(SettingsActivity.this, "quite_close_tab", isChecked);
            }
        });
        // No fallback is passed here, so a missing key gets whatever getBoolean returns. The
        // adblock row below instead passes true explicitly.
        quitSwitchModeView.setChecked(PrefsUtil.getBoolean(this, "quite_close_tab"));


        CommonListRow1 adblockSwitch = findViewById(R.id.preference_adblock);
        adblockSwitch.setPadding(0, 0, 0, 0);
        adblockSwitch.getTitleView().setTextAppearance(this, R.style.settings_title_text);
        adblockSwitch.setTitleText(R.string.setting_adblock);
        adblockSwitch.setSummaryText(R.string.setting_adblock_summary);
        com.melsavio.browser_lite.view.swicthview.SwitchButton adblockSwitchModeView = (com.melsavio.browser_lite.view.swicthview.SwitchButton) getLayoutInflater().inflate(R.layout.swicth_view, null, false);
        adblockSwitchModeView.setFocusable(true);
        adblockSwitchModeView.setClickable(true);
        adblockSwitch.setRightView(adblockSwitchModeView);
        adblockSwitchModeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(SettingsActivity.this, "adbolck_tab", isChecked);
            }
        });
        // Ad blocking counts as on until the user turns it off, because the read falls back to
        // true when the key is absent.
        adblockSwitchModeView.setChecked(PrefsUtil.getBooleanOrDefault(this, "adbolck_tab", true));

        CommonListRow1 admarkRow = findViewById(R.id.preference_admark);
        admarkRow.setPadding(0, 0, 0, 0);
        admarkRow.getTitleView().setTextAppearance(this, R.style.settings_title_text);
        admarkRow.setTitleText(R.string.setting_admark);
        admarkRow.setSummaryText(R.string.setting_admark_summary);

        // The row's right-hand image is built in code rather than inflated, with a 5 dp padding
        // converted to pixels through dpToPx.
        ImageView nextImage = new ImageView(this);
        nextImage.setImageDrawable(getResources().getDrawable(R.drawable.setting_next));
        nextImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int padding = AppUtils.dpToPx(this, 5.0F);
        nextImage.setPadding(padding, padding, padding, padding);
        admarkRow.setRightView(nextImage);
        admarkRow.setFocusable(true);
        admarkRow.setClickable(true);
        // Unlike the switch rows, the whole row is the click target, and a click only starts
        // AdmarkActivity.
        admarkRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingsActivity.this, AdmarkActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Only looks up the container. Its radio buttons are filled later from onLayoutChange, once
     * the root's width is known.
     */
    private void initSearchEngines() {
        searchEngineContainer = findViewById(R.id.preferences_search_engines);
    }

    private void initDownloadSettings() {
        downloadModeGroup = findViewById(R.id.preferences_download_setting);
        defaultDownloadRadio = findViewById(R.id.radio_def);
        admDownloadRadio = findViewById(R.id.radio_adm);
        // The stored flag is checked against installed apps. If findAdmPackage gives an empty
        // name, the helper is treated as absent and the flag is rewritten to false, so this screen
        // does not show a stale selection.
        boolean isAdmSupport = PrefsUtil.getBooleanOrDefault(this, "download_adm_support", false);
        String pkgName = AppUtils.findAdmPackage(this);
        if (isAdmSupport && TextUtils.isEmpty(pkgName)) {
            isAdmSupport = false;
            PrefsUtil.putBoolean(this, "download_adm_support", false);
        }
        // These radios are checked before the group listener is attached below, so restoring the
        // saved choice writes nothing back.
        if (isAdmSupport) {
            admDownloadRadio.setChecked(true);
        } else {
            defaultDownloadRadio.setChecked(true);
        }

        downloadModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_def:
                        PrefsUtil.putBoolean(SettingsActivity.this, "download_adm_support", false);
                        break;
                    case R.id.radio_adm:
                        // The helper's presence is re-checked on each selection. When it is
                        // absent, a toast is shown and the default radio is checked instead, which
                        // re-enters this listener as radio_def and stores false.
                        String pkg = AppUtils.findAdmPackage(SettingsActivity.this);
                        if (TextUtils.isEmpty(pkg)) {
                            Toast.makeText(SettingsActivity.this, R.string.download_adm_invalid, Toast.LENGTH_SHORT).show();
                            defaultDownloadRadio.setChecked(true);
                        } else {
                            PrefsUtil.putBoolean(SettingsActivity.this, "download_adm_support", true);
                        }
                        break;
                }
            }
        });
    }

    public void initGestureSettings() {
        RadioGroup gestureSettingsGroup = findViewById(R.id.preferences_ges_setting);
        RadioButton closeGesButton = findViewById(R.id.radio_close);
        RadioButton edgeGesButton = findViewById(R.id.radio_edge);
        RadioButton quarterGesButton = findViewById(R.id.radio_quarter);
        // The int preference gesture_flip maps to the radios as -1 for radio_close, 1 for
        // radio_edge and 0 for radio_quarter. It falls back to 1, the edge option, when nothing is
        // stored.
        int mode = PrefsUtil.getIntOrDefault(this, "gesture_flip", 1);
        // A stored value other than -1, 0 or 1, such as 2, leaves all three radios unchecked.
        if (mode == -1) {
            closeGesButton.setChecked(true);
        }

        if (mode == 0) {
            quarterGesButton.setChecked(true);
        } else if (mode == 1) {
            edgeGesButton.setChecked(true);
        }

        // The listener is attached after the initial check, so the restore above does not rewrite
        // the preference.
        gestureSettingsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio_close:
                        PrefsUtil.putInt(SettingsActivity.this, "gesture_flip", -1);
                        break;
                    case R.id.radio_edge:
                        PrefsUtil.putInt(SettingsActivity.this, "gesture_flip", 1);
                        break;
                    case R.id.radio_quarter:
                        PrefsUtil.putInt(SettingsActivity.this, "gesture_flip", 0);
                        break;
                }
            }
        });
    }

    private void initFontSettings() {
        testWebView = findViewById(R.id.test_webview);
        // The preview is a minimal HTML page that centers a localized sample string. Only its text
        // zoom changes afterwards.
        String testHtml = "<html><body><div style='text-align: center;'>"
                + getResources().getString(R.string.preferences_font_test_text) + "</div></body></html>";
        testWebView.loadData(testHtml, "text/html; charset=UTF-8", null);

        webFontSeekBar = findViewById(R.id.web_font_seekbar);
        // Text zoom is a percentage, where 100 means unscaled. WebViewSettingsManager reads the
        // same key with the same fallback when it configures new web views.
        int textZoom = PrefsUtil.getIntOrDefault(this, "web_font_size", 100);
        webFontSeekBar.setValue(textZoom);
        testWebView.getSettings().setTextZoom(textZoom);
        // Returning true consumes long presses, so the preview WebView does not act on them.
        testWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webFontSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float minLabelProgres, float maxLabelProgres, boolean cancel) {
                // While dragging, only the label and the preview change. The left thumb value is
                // truncated to an int, so 117.8 becomes 117 and shows as 117%.
                webFontSeekBar.setProgressDescription((int) minLabelProgres + "%");
                testWebView.getSettings().setTextZoom((int) minLabelProgres);
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean cancel) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean cancel) {
                // Saving and applying to tabs wait until release, so open pages are not re-zoomed
                // on every drag step.
                int textZoom = (int) view.getCurrentRange()[0];
                PrefsUtil.putInt(SettingsActivity.this, "web_font_size", textZoom);
                // Every tab's retained web views get the new zoom. The view returned by
                // ensureCurrentWebView is then set as well; if it is already in the list, it
                // simply receives the same value again.
                for (TabController tab : BrowserConsole.getInstance(SettingsActivity.this).getTabManager().getTabs()) {
                    for (CZWebView childWebView : tab.getWebViews()) {
                        if (childWebView != null) {
                            childWebView.getSettings().setTextZoom(textZoom);
                        }
                    }
                    CZWebView tabWebView = tab.ensureCurrentWebView();
                    if (tabWebView != null) {
                        tabWebView.getSettings().setTextZoom(textZoom);
                    }
                }
            }
        });
    }

    private void initDefaultBrowser() {
        removeDefaultBrowserButton = findViewById(R.id.preferences_remove_default_browser);
        removeDefaultBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system settings page for the package of the activity found by
                // findOwnBrowserActivity. With no such activity, the click does nothing.
                ActivityInfo ai = DefaultBrowserHelper.getInstance().findOwnBrowserActivity(SettingsActivity.this);
                if (ai != null) {
                    DefaultBrowserHelper.getInstance().openAppSettings(SettingsActivity.this, ai.packageName);
                }
            }
        });
        removeDefaultBrowserInfoImage = findViewById(R.id.preferences_remove_default_browser_info);
        removeDefaultBrowserInfoButton = findViewById(R.id.preferences_remove_default_browser_info_btn);
        removeDefaultBrowserInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the tip image between GONE and VISIBLE. Any other state, such as
                // INVISIBLE, is treated as shown and becomes GONE on click.
                if (removeDefaultBrowserInfoImage.getVisibility() == View.GONE) {
                    removeDefaultBrowserInfoImage.setVisibility(View.VISIBLE);
                } else {
                    removeDefaultBrowserInfoImage.setVisibility(View.GONE);
                }
            }
        });
        setDefaultBrowserButton = findViewById(R.id.preferences_set_default_browser);
        setDefaultBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestDefaultBrowser is only called when findOwnBrowserActivity returns null.
                // refreshDefaultBrowserState also enables this button only in that same case.
                ActivityInfo ai = DefaultBrowserHelper.getInstance().findOwnBrowserActivity(SettingsActivity.this);
                if (ai == null) {
                    DefaultBrowserHelper.getInstance().requestDefaultBrowser(SettingsActivity.this);
                }
            }
        });
        // Same show and hide toggle as the removal tip above, for the second tip image.
        defaultBrowserInfoImage = findViewById(R.id.preferences_default_browser_info);
        defaultBrowserInfoButton = findViewById(R.id.preferences_default_browser_info_btn);
        defaultBrowserInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (defaultBrowserInfoImage.getVisibility() == View.GONE) {
                    defaultBrowserInfoImage.setVisibility(View.VISIBLE);
                } else {
                    defaultBrowserInfoImage.setVisibility(View.GONE);
                }
            }
        });
    }

    private void refreshDefaultBrowserState() {
        boolean isZh = false;
        try {
            // Any language code starting with zh, for example from zh-CN or zh-TW locales, picks
            // the _cn tip images. If reading the locale throws, the error is logged and the
            // default images are used.
            isZh = Locale.getDefault().getLanguage().toLowerCase().startsWith("zh");
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        removeDefaultBrowserInfoImage.setImageResource(isZh ? R.drawable.default_browser_tip1_cn : R.drawable.default_browser_tip1);
        defaultBrowserInfoImage.setImageResource(isZh ? R.drawable.default_browser_tip2_cn : R.drawable.default_browser_tip2);

        // There are three outcomes. If no activity is found, only the set button is enabled.
        // Otherwise the remove button is enabled and the set button disabled, and the label
        // switches to the already-set text only when isDefaultBrowser is true.
        ActivityInfo ai = DefaultBrowserHelper.getInstance().findOwnBrowserActivity(SettingsActivity.this);
        if (ai == null) {
            removeDefaultBrowserButton.setEnabled(false);
            setDefaultBrowserButton.setEnabled(true);
            setDefaultBrowserButton.setText(R.string.preferences_set_default_browser);
        } else {
            boolean isDefaultBrowser = DefaultBrowserHelper.getInstance().isDefaultBrowser(this, ai);
            if (isDefaultBrowser) {
                removeDefaultBrowserButton.setEnabled(true);
                setDefaultBrowserButton.setEnabled(false);
                setDefaultBrowserButton.setText(R.string.preferences_set_default_browser_already);
            } else {
                removeDefaultBrowserButton.setEnabled(true);
                setDefaultBrowserButton.setEnabled(false);
                setDefaultBrowserButton.setText(R.string.preferences_set_default_browser);
            }
        }
    }

    private void initAbout() {
        aboutVersionText = findViewById(R.id.preferences_about_version);
        checkUpdateView = findViewById(R.id.preferences_settings_check_for_update);
        checkUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new UpdateChecker is created on each click, so nothing carries over between
                // manual checks.
                new UpdateChecker().checkForUpdate(SettingsActivity.this, true);
            }
        });
        // Looks up this app's own package. Any failure, including the checked
        // NameNotFoundException, is logged and leaves the version text as laid out.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionStr = String.format(getString(R.string.preferences_about_version), pInfo.versionName);
            aboutVersionText.setText(versionStr);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }


    /**
     * Wide arrangement: engine i goes to child i. The number shown is therefore the smaller of the
     * engine count and the child count.
     */
    private void populateSearchEngines() {
        SearchEngine defaultEngine = null;
        // Every child is first reset to hidden, unchecked and untagged, so a refill after a width
        // change leaves no buttons from the other arrangement visible. Each child is cast to
        // RadioButton, so the container must hold only radio buttons.
        for (int i = 0; i < searchEngineContainer.getChildCount(); i++) {
            RadioButton rb = (RadioButton) searchEngineContainer.getChildAt(i);
            rb.setVisibility(View.GONE);
            rb.setChecked(false);
            rb.setTag(null);
        }

        ArrayList<SearchEngine> engines = SearchEngineManager.getInstance().getEngines();
        if (engines != null) {
            defaultEngine = SearchEngineManager.getInstance().getDefaultEngine();
            // A null engine entry is skipped but still uses up its index, leaving that child
            // hidden.
            for (int i = 0; i < engines.size() && i < searchEngineContainer.getChildCount(); i++) {
                SearchEngine engine = engines.get(i);
                if (engine == null) {
                    continue;
                }
                // Label format: an engine named Web with key w is shown as "Web ( w )".
                String shortName = String.format("%1$s ( %2$s )", engine.getName(), engine.getKey());
                RadioButton rb = (RadioButton) searchEngineContainer.getChildAt(i);
                rb.setVisibility(View.VISIBLE);
                rb.setText(shortName);
                // The key stored as the tag is how the listener later finds the previously
                // selected button through findViewWithTag.
                rb.setTag(engine.getKey());
                // On the first fill no listener is attached yet. On later fills, the listener from
                // the earlier pass fires, but it finds the tag equal to the default key and
                // changes nothing.
                rb.setChecked(TextUtils.equals(defaultEngine.getKey(), engine.getKey()));
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The container is a RelativeLayout rather than a RadioGroup, so single
                        // selection is kept by hand. On check, the new key becomes the default,
                        // and the button tagged with the old default key is unchecked.
                        if (isChecked) {
                            SearchEngine defaultEngine = SearchEngineManager.getInstance().getDefaultEngine();
                            String tag = (String) buttonView.getTag();
                            if (!TextUtils.equals(defaultEngine.getKey(), tag)) {
                                SearchEngineManager.getInstance().setDefaultEngine(tag);
                                // findViewWithTag matches tags with equals, so this finds the
                                // button that carries the old default's key.
                                RadioButton previousChecked = searchEngineContainer.findViewWithTag(defaultEngine.getKey());
                                if (previousChecked != null) {
                                    previousChecked.setChecked(false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Narrow arrangement: engine i goes to child i*2, and odd children stay hidden. With 6
     * children, at most 3 engines show, at children 0, 2 and 4.
     */
    private void populateSearchEnginesPaired() {
        SearchEngine defaultEngine = null;
        for (int i = 0; i < searchEngineContainer.getChildCount(); i++) {
            RadioButton rb = (RadioButton) searchEngineContainer.getChildAt(i);
            rb.setVisibility(View.GONE);
            rb.setChecked(false);
            rb.setTag(null);
        }

        ArrayList<SearchEngine> engines = SearchEngineManager.getInstance().getEngines();
        if (engines != null) {
            defaultEngine = SearchEngineManager.getInstance().getDefaultEngine();
            // The bound i*2 < childCount keeps the index in range. With 5 children, i can still
            // reach 2 and use child 4.
            for (int i = 0; i < engines.size() && i * 2 < searchEngineContainer.getChildCount(); i++) {
                SearchEngine engine = engines.get(i);
                if (engine == null) {
                    continue;
                }
                String shortName = String.format("%1$s ( %2$s )", engine.getName(), engine.getKey());
                RadioButton rb = (RadioButton) searchEngineContainer.getChildAt(i * 2);
                rb.setVisibility(View.VISIBLE);
                rb.setText(shortName);
                rb.setTag(engine.getKey());
                rb.setChecked(TextUtils.equals(defaultEngine.getKey(), engine.getKey()));
                rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            SearchEngine defaultEngine = SearchEngineManager.getInstance().getDefaultEngine();
                            String tag = (String) buttonView.getTag();
                            if (!TextUtils.equals(defaultEngine.getKey(), tag)) {
                                SearchEngineManager.getInstance().setDefaultEngine(tag);
                                RadioButton previousChecked = searchEngineContainer.findViewWithTag(defaultEngine.getKey());
                                if (previousChecked != null) {
                                    previousChecked.setChecked(false);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (searchEngineContainer != null) {
            // Only a change in width triggers a refill. Height-only changes and repeated layouts
            // at the same width are ignored.
            int width = right - left;
            if (width != lastLayoutWidth) {
                lastLayoutWidth = width;
                // The refill is posted to BrowserUiController's content root instead of running
                // inside this layout callback. If the controller or its root is unavailable,
                // nothing is filled, and because lastLayoutWidth is already updated, the same
                // width does not try again.
                BrowserUiController ui = BrowserUiController.getInstance(this);
                if (ui != null && ui.getContentRoot() != null) {
                    ui.getContentRoot().post(new Runnable() {
                        @Override
                        public void run() {
                            // Wide layouts fill every child; narrow ones only every second child
                            if (width > AppUtils.dpToPx(SettingsActivity.this, 540.0F)) {
                                populateSearchEngines();
                            } else {
                                populateSearchEnginesPaired();
                            }
                        }
                    });
                }
            }
        }
    }

}
