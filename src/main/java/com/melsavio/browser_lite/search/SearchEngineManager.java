/*
 * Lazily loads the search engine list from the JSON asset "prepopulated_engines" and tracks which
 * engine is the default, persisting the user's choice under the preference key
 * "DefaultSearchEngineKey". A single eager instance is shared, and init must run before any
 * getter, because loading reads assets through the stored application context. Every public getter
 * and setDefaultEngine first calls loadEngines, which parses only while the list is empty and then
 * applies the saved key over the asset's own default flag.
 */
package com.melsavio.browser_lite.search;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import com.melsavio.browser_lite.prefs.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchEngineManager {
    public static SearchEngineManager getInstance() {
        return instance;
    }

    /**
     * Created at class load, so getInstance never returns null.
     */
    private static SearchEngineManager instance = new SearchEngineManager();

    private Context appContext;
    private ArrayList<SearchEngine> engines = new ArrayList<>();
    private SearchEngine defaultEngine;

    private SearchEngineManager() {

    }

    public void init(Activity activity) {
        // Keeps the application context rather than the activity itself.
        appContext = activity.getApplicationContext();
    }

    public void release() {

    }

    public SearchEngine getDefaultEngine() {
        loadEngines();
        return defaultEngine;
    }

    public void setDefaultEngine(String engineKey) {
        loadEngines();
        // Choosing the current default again returns before the loop, so no preference write
        // happens.
        if (TextUtils.equals(engineKey, defaultEngine.getKey())) {
            return;
        }
        // A key matching no engine leaves the default unchanged and writes nothing.
        for (int i = 0; i < engines.size(); i++) {
            SearchEngine engine = engines.get(i);
            if (TextUtils.equals(engine.getKey(), engineKey)) {
                defaultEngine = engine;
                PrefsUtil.putString(appContext, "DefaultSearchEngineKey", defaultEngine.getKey());
                break;
            }
        }
    }

    public ArrayList<SearchEngine> getEngines() {
        loadEngines();
        // Returns the internal list itself, so changes a caller makes to it are seen by this
        // manager.
        return engines;
    }

    public String getSearchTermsPlaceholder() {
        return "{searchTerms}";
    }

    private void loadEngines() {
        // If a parse left the list empty, the next call tries the asset again.
        if (engines.isEmpty()) {
            InputStream input = null;
            ByteArrayOutputStream output = null;
            try {
                input = appContext.getAssets().open("prepopulated_engines");
                output = new ByteArrayOutputStream();
                // The asset is read in 2 KB chunks into memory and the whole byte array is decoded
                // as UTF-8 at once, so a multibyte character split across chunks still decodes
                // correctly.
                byte[] buffer = new byte[1024 * 2];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                String json = new String(output.toByteArray(), "UTF-8");
                JSONObject engineJson = new JSONObject(json);
                JSONArray enginesArray = engineJson.getJSONArray("engines");
                for (int i = 0; i < enginesArray.length(); i++) {
                    JSONObject engine = enginesArray.getJSONObject(i);
                    if (engine != null) {
                        // optString yields an empty string for a missing field rather than
                        // throwing, so one incomplete entry does not stop the rest.
                        String name = engine.optString("name");
                        String keyword = engine.optString("keyword");
                        String faviconUrl = engine.optString("favicon_url");
                        String searchUrl = engine.optString("search_url");
                        String suggestUrl = engine.optString("suggest_url");
                        String encoding = engine.optString("input_encoding");
                        String pattern = engine.optString("pattern");
                        boolean isDefault = engine.optBoolean("default", false);
                        SearchEngine engineModel = new SearchEngine(name, keyword, faviconUrl, searchUrl, suggestUrl, encoding, pattern);
                        engines.add(engineModel);
                        // When several entries set "default", the last one parsed wins.
                        if (isDefault) {
                            defaultEngine = engineModel;
                        }
                    }
                }
            } catch (Exception ex) {

            } finally {
                // On a read or parse error, engines added before the failure stay in the list, and
                // both streams are still closed here.
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException ex) {

                }
            }
            // The stored choice is applied after parsing, so it overrides the asset's default
            // flag. It is applied only when the list is non-empty, so the nested loadEngines call
            // returns without parsing again.
            String saveDefaultKey = PrefsUtil.getString(appContext, "DefaultSearchEngineKey");
            if (saveDefaultKey != null && !engines.isEmpty()){
                setDefaultEngine(saveDefaultKey);
            }
        }
    }
}
