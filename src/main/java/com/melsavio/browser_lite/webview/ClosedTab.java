/*
 * Captures a tab's history list and position so it can be stored, either by Java serialization or
 * as a JSON object, and rebuilt. fromJson and toJson are inverses for the stored fields. pageCount
 * is not written and is recomputed from the URL list on load.
 */
package com.melsavio.browser_lite.webview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A snapshot of a tab: its page URLs and the current one, kept to restore the tab later.
 */
public class ClosedTab implements Serializable {
    /**
     * Fixed so that stored snapshots still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public int currentIndex;
    public String title;
    public boolean locked;
    public boolean secure;
    public int pageCount;
    public ArrayList<String> urls;

    public ClosedTab() {
    }

    /**
     * A tab holding only the home page.
     */
    public static ClosedTab createEmpty() {
        ClosedTab tab = new ClosedTab();
        // currentIndex keeps its default 0, which points at the single blank entry.
        tab.title = "";
        tab.pageCount = 1;
        tab.urls = new ArrayList<>();
        tab.urls.add("about:blank");
        return tab;
    }

    public static ClosedTab fromJson(JSONObject json) throws JSONException {
        ClosedTab tab = new ClosedTab();
        // current_index and urls are required: getInt and getJSONArray throw JSONException when
        // they are missing. The other keys fall back to "" and false.
        tab.currentIndex = json.getInt("current_index");
        tab.title = json.optString("title");
        tab.locked = json.optBoolean("locked");
        tab.secure = json.optBoolean("secure");
        JSONArray array = json.getJSONArray("urls");
        tab.urls = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            tab.urls.add(array.getString(i));
        }
        // Derived from the list rather than read, so pageCount always matches the loaded URLs.
        tab.pageCount = tab.urls.size();
        return tab;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("current_index", currentIndex);
        // With org.json, putting a null title removes the key, and fromJson then reads it back as
        // "".
        json.put("title", title);
        json.put("locked", locked);
        json.put("secure", secure);
        JSONArray array = new JSONArray();
        // A null list is written as an empty array, which fromJson turns into an empty list with
        // pageCount 0.
        if (urls != null) {
            for (String url : urls) {
                array.put(url);
            }
        }
        json.put("urls", array);
        return json;
    }

    public String getCurrentUrl() {
        if (urls == null || urls.isEmpty()) {
            return "about:blank";
        }
        // The index is clamped into the list: with 3 URLs, -1 reads entry 0 and 5 reads entry 2,
        // so a stale index never throws.
        return urls.get(Math.min(Math.max(currentIndex, 0), urls.size() - 1));
    }
}
