/*
 * Reads the app's own versionName from the package manager and writes it into the about_version
 * text through the preferences_about_version format string.
 */
package com.melsavio.browser_lite;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version. Opened from the wrench menu's "about" item.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionText = findViewById(R.id.about_version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The format string takes the version name as its argument; if the lookup throws, the
            // text keeps what the layout gave it.
            versionText.setText(String.format(getString(R.string.preferences_about_version), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always installed
        }
    }
}
