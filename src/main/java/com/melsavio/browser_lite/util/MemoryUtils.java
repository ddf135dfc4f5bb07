/*
 * Asks the system's ActivityManager for the device's total memory in bytes and turns it into whole
 * megabytes.
 */
package com.melsavio.browser_lite.util;

import android.app.ActivityManager;
import android.content.Context;

public class MemoryUtils {

    /**
     * Total memory of the device in MB, or 0 when it cannot be read.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // Integer division truncates: 4294967296 bytes give 4096 MB.
        return info.totalMem / (1024 * 1024);
    }
}
