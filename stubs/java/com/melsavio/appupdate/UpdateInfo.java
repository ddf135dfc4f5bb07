package com.melsavio.appupdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's update description (not the maker's code): the latest release as the update service
 * describes it, read from its JSON ({"versionName", "content" (HTML notes), "full" and optionally
 * "delta" packages, each {"url", "size"}).
 */
public class UpdateInfo {
    public String versionName;
    public String content;
    public Package fullPackage;
    public Package deltaPackage;

    public static class Package {
        public String url;
        public long size;

        static Package from(JSONObject json) {
            if (json == null) {
                return null;
            }
            Package p = new Package();
            p.url = json.optString("url");
            p.size = json.optLong("size");
            return p;
        }
    }

    static UpdateInfo parse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        UpdateInfo info = new UpdateInfo();
        info.versionName = json.getString("versionName");
        info.content = json.optString("content");
        info.fullPackage = Package.from(json.optJSONObject("full"));
        info.deltaPackage = Package.from(json.optJSONObject("delta"));
        return info;
    }
}
