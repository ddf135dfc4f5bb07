package com.melsavio.stubs;

/**
 * Stand-in setting (not the maker's code): the base address of the maker's servers (account, bookmark sync,
 * update, cloud files, search suggestions, analytics). Here they are the stand-in servers of stubs/server,
 * run on this machine; the start command and the tests set the address of the one they started.
 */
public final class ServerSetting {
    private static volatile String sBaseUrl = System.getProperty("melsavio.server", "");

    private ServerSetting() {
    }

    public static String get() {
        return sBaseUrl;
    }

    public static void set(String baseUrl) {
        sBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
