package com.melsavio.network;

import com.melsavio.stubs.ServerSetting;

/**
 * Stand-in for the maker's network library (not the maker's code): the address of the maker's
 * services (the server setting, here the stand-in servers on this machine) and this client's id.
 * The stand-in holds no client secret.
 */
public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return instance;
    }

    public String getHost() {
        return ServerSetting.get();
    }

    public String getClientId() {
        return "browser_lite";
    }

    public String getClientSecret() {
        return "";
    }
}
