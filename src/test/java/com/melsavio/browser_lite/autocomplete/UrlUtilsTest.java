/*
 * Checks, under Robolectric, that the app's string resources load and how UrlUtils.fixScheme
 * treats typed text: a bare host and path gets http, a scheme with one slash is repaired to two,
 * and text containing a space or a scheme with no host yields null.
 */
package com.melsavio.browser_lite.autocomplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.melsavio.browser_lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void typedTextBecomesUrlOrNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Browser Lite", context.getString(R.string.app_name));
        assertEquals("http://example.com/a", UrlUtils.fixScheme("example.com/a"));
        assertEquals("https://example.com", UrlUtils.fixScheme("https:/example.com"));
        assertNull(UrlUtils.fixScheme("two words"));
        assertNull(UrlUtils.fixScheme("http://"));
    }
}
