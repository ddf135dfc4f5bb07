/*
 * Runs as a JUnit test with native graphics on a 480×800 mdpi screen, so the saved picture has
 * real pixels. It asserts nothing and only prints the tab count, current URL and title, and the
 * URL bar text before writing the file.
 */
package com.melsavio.browser_lite;

import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the stand-in servers and MainActivity as Android launches it,
 * from the launcher or, with -Durl=..., from a VIEW intent; prints what the browser shows and
 * writes a picture of the window to target/launcher.png. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Launcher {
    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        // TextUtils.isEmpty treats a missing property (null) like an empty one, so both start from
        // the launcher intent.
        MainActivity activity = AppRunner.start(TextUtils.isEmpty(url) ? AppRunner.launcherIntent() : AppRunner.viewIntent(url)).get();
        BrowserConsole console = BrowserConsole.getInstance(activity);
        System.out.println("tabs: " + console.getTabManager().getTabCount());
        System.out.println("current tab URL: " + console.getCurrentTabUrl());
        System.out.println("current tab title: " + console.getCurrentTabTitle());
        System.out.println("URL bar shows: \"" + AppRunner.urlBarText(activity) + "\"");
        // The build.dir system property picks the output directory, defaulting to "target"
        // relative to the working directory.
        File png = new File(System.getProperty("build.dir", "target"), "launcher.png");
        AppRunner.screenshot(activity, png);
        System.out.println("window picture: " + png.getAbsolutePath());
    }
}
