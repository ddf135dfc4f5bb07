/*
 * Writes rule files into CloudFileManager's directory, where fetched rule files are kept, then
 * makes AdBlockHelper load them and checks its lookups. Host rules are checked through isAdUrl,
 * and element rules through hasDivRule and the JavaScript that buildDivScript builds.
 */
package com.melsavio.browser_lite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melsavio.cloudfile.CloudFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The ad-block rules: listed hosts and their sub-hosts are blocked, element rules are read per host. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Puts a rule file where a fetched one is kept. */
    private void fetched(String name, String content) throws IOException {
        // The helper loads from this directory, so it has to exist before the file is written.
        File dir = CloudFileManager.getDir();
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, name))) {
            w.write(content);
        }
    }

    @Test
    public void aListedHostAndItsSubHostsAreAds() throws Exception {
        fetched("adblock_hosts", "ads.example.com\ntracker.example.net\n");
        // The list must be loaded before isAdUrl is asked; each test loads what it wrote.
        AdBlockHelper.loadHostList(context);
        assertTrue(AdBlockHelper.isAdUrl("http://ads.example.com/banner.js"));
        assertTrue(AdBlockHelper.isAdUrl("https://img.cdn.ads.example.com/a.png"));
        assertFalse(AdBlockHelper.isAdUrl("http://example.com/"));
        // Matching is on whole host labels, so myads.example.com does not match ads.example.com.
        assertFalse(AdBlockHelper.isAdUrl("http://myads.example.com/"));
        // A listed host only matches at the end of the URL's host, not somewhere in its middle.
        assertFalse(AdBlockHelper.isAdUrl("http://tracker.example.net.other.org/"));
    }

    @Test
    public void elementRulesAreReadPerHostAndReportTheirHits() throws Exception {
        fetched("adblock_general_div", "news.example.com|.banner,#top\nno separator line\nshop.example.com|`.list&x\n");
        // The line with no separator is skipped, and the lines around it still load.
        AdBlockHelper.loadDivRules(context);
        assertTrue(AdBlockHelper.hasDivRule("http://news.example.com/today"));
        // A bare host is accepted as well as a full URL.
        assertTrue(AdBlockHelper.hasDivRule("news.example.com"));
        assertFalse(AdBlockHelper.hasDivRule("http://example.com/"));

        String script = AdBlockHelper.buildDivScript("http://news.example.com/today");
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("getElementsByClassName(\"banner\")"));
        assertTrue(script.contains("getElementById(\"top\")"));
        assertTrue(script.contains("melsavio.callCzAndroid(\"news.example.com|.banner\")"));
        // every hit calls the function that reports it
        Matcher defined = Pattern.compile("function (\\w+)\\(\\)\\{melsavio\\.callCzAndroid\\([^)]*\\)\\};(\\w+)\\(\\);").matcher(script);
        int hits = 0;
        while (defined.find()) {
            assertEquals(defined.group(1), defined.group(2));
            hits++;
        }
        // Two hits, one for .banner and one for #top.
        assertEquals(2, hits);
        // a sibling rule with an index that is not a number gives no script
        assertNull(AdBlockHelper.buildDivScript("http://shop.example.com/"));
    }
}
