package com.melsavio.browser_lite;

import android.app.Activity;

/**
 * Common base of the app's activities. They use only the platform Activity API.
 */
public class BaseActivity extends Activity {
}
