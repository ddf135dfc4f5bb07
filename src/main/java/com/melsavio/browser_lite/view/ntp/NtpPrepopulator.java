/*
 * Fills the new-tab bookmarks from a bundled JSON asset the first time it runs. The default
 * preference flag "first_load" gates the import and is cleared after every entry has been
 * processed, so later calls do nothing. URLs listed in the "PrepopulatedBlackList" preference set
 * are skipped.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.util.AppUtils;

public class NtpPrepopulator {
    public static void importPrepopulatedSites(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so a missing key counts as a first run.
        if (prefs.getBoolean("first_load", true)) {
            try {
                // With no stored blacklist the set is empty and no URL is skipped.
                Set<String> blackSet = prefs.getStringSet("PrepopulatedBlackList", new HashSet<String>());
                InputStream ntpInputStream = context.getAssets().open("prepopulated_ntp");
                ByteArrayOutputStream ntpOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                // Reads the whole asset into memory in 2 KB chunks before parsing.
                while ((read = ntpInputStream.read(buffer)) != -1) {
                    ntpOutputStream.write(buffer, 0, read);
                }
                ntpInputStream.close();
                String json = new String(ntpOutputStream.toByteArray(), "UTF-8");
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("newtabpage_urls");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    // A non-object entry stops the loop, and the entries after it are not
                    // imported.
                    if (object == null) {
                        break;
                    }
                    String title = object.getString("title");
                    String url = object.getString("url");
                    if (blackSet.contains(url)) {
                        continue;
                    }
                    String icon = object.getString("icon");
                    BookmarkStore.BookmarkItem item = new BookmarkStore.BookmarkItem();
                    item.title = title;
                    item.url = url;
                    item.thumb = icon;
                    // A missing title, url or icon key throws before this line. The exception is
                    // caught below with the flag still true, so the next call runs the import
                    // again from the first entry.
                    BookmarkStore.insertBookmark(context, item);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("first_load", false);
                // commit() writes the flag synchronously before the method returns.
                editor.commit();
            }catch (Exception e){
                AppUtils.logError(e);
            }
        }
    }
}
