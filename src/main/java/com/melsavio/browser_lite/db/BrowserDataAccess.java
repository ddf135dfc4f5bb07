/*
 * Stores and reads browser data through a content resolver: bookmarks, daily visit history,
 * favicons and touch icons, search history and per-URL ad markers. Each method builds its own
 * selection and closes its cursor in a finally block, so no cursor is held between calls. Most
 * read methods catch exceptions, log them and return an empty or null result instead of throwing.
 * Recording a visit and saving a new ad marker both trim the history table first, which keeps
 * history near 250 rows.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.autocomplete.AutocompleteMatch;
import com.melsavio.browser_lite.autocomplete.SuggestionType;
import com.melsavio.browser_lite.model.HistoryItem;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.browser_lite.util.SizeFormatter;
import com.melsavio.browser_lite.util.UrlUtils;

import java.util.ArrayList;
import java.util.Date;

public class BrowserDataAccess {

    /**
     * Captured once when the class loads, so the three day boundaries below stay fixed for the
     * life of the process and do not move forward after midnight.
     */
    private static final long loadTime = new Date().getTime();

    /**
     * Removing the remainder of a 86400000 ms day gives the start of the UTC day; e.g. loadTime
     * 259205000 gives 259200000.
     */
    public static final long todayStart = loadTime - (loadTime % 86400000);
    public static final long yesterdayStart = todayStart - 86400000;
    public static final long twoDaysAgoStart = yesterdayStart - 86400000;


    /**
     * Only the id and creation time are needed when trimming history, so the oldest rows can be
     * found and deleted by id.
     */
    public static final String idCreatedProjection[] = new String[]{"_id", "created"};

    /**
     * Rows come back newest first because they are sorted by created descending; a null cursor or
     * any exception gives the list built so far, possibly empty.
     */
    public static ArrayList<HistoryItem> loadEntries(Context context) {
        Cursor cursor = null;
        ArrayList<HistoryItem> entries = new ArrayList<>();
        try {
            cursor = context.getContentResolver().query(BrowserContract.Bookmarks.contentUri,
                    BrowserContract.Bookmarks.projection, null, null,
                    "created DESC");
            if (cursor == null) {
                return entries;
            }
            while (cursor.moveToNext()) {
                entries.add(HistoryItem.fromCursor(cursor));
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return entries;
    }
    public static void clearEntries(Context context) {
        // A null selection deletes every bookmark row.
        context.getContentResolver().delete(BrowserContract.Bookmarks.contentUri, null, null);
    }

    /**
     * The id is concatenated into the selection; being an int, it cannot carry quotes.
     */
    public static final void deleteEntry(Context context, int id) {
        context.getContentResolver().delete(BrowserContract.Bookmarks.contentUri,
                "_id=" + id, null);
    }

    /**
     * Returns false when either URL is empty, when the title is null, or when newUrl differs from
     * url and already exists as a bookmark. Rows are matched by the old URL, and true is returned
     * even if no row matched.
     */
    public static final boolean updateEntry(Context context, String url, String newUrl, String title) {
        boolean updated = false;
        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(newUrl)) {
            // the edit is rejected when another entry already uses the new URL
            boolean urlTaken = false;
            // The existence check is skipped when the URL is unchanged, so a title-only edit of
            // the same URL still goes through.
            if (!TextUtils.equals(url, newUrl) && existsWhere("url=" + DatabaseUtils.sqlEscapeString(newUrl), context)) {
                urlTaken = true;
                url = newUrl;
            }
            ContentValues cv = new ContentValues();
            cv.put("url", newUrl);
            // The edit also refreshes created, which moves the entry to the top of loadEntries.
            cv.put("created", System.currentTimeMillis());
            if (!urlTaken && title != null) {
                cv.put("title", title);
                context.getContentResolver().update(BrowserContract.Bookmarks.contentUri, cv, "url=?", new String[]{url});
                updated = true;
            }
        }
        return updated;
    }

    /**
     * fromUrl and errorPage are not read here. A visit to the same page earlier today increments
     * its counter; otherwise a new row with visit 1 is inserted.
     */
    public static final void recordVisit(ContentResolver cr, String fromUrl, String toUrl, String title, boolean errorPage) {

        if (!TextUtils.isEmpty(toUrl) && !toUrl.contains("file:///") && !toUrl.equalsIgnoreCase("about:blank")) {
            if (TextUtils.equals(toUrl, title)) {
                // A title equal to the URL counts as no title, so the row gets a generated title
                // and is flagged as title_is_url.
                title = "";
            }
            ContentValues cv = new ContentValues();
            cv.put("created", System.currentTimeMillis());
            Cursor cursor = null;
            try {
                cursor = queryUrlVariants(cr, toUrl);
                if (cursor != null && cursor.moveToNext()) {
                    // Columns are read by position in History.projection: 0 is the id, 5 the visit
                    // count and 6 the title_is_url flag.
                    int visits = cursor.getInt(5) + 1;
                    cv.put("visit", visits);
                    // A real title replaces the stored one only when the stored title was
                    // generated from the URL; a real stored title is never overwritten.
                    if (!TextUtils.isEmpty(title) && cursor.getInt(6) == 1) {
                        cv.put("title", title);
                        cv.put("title_is_url", 0);
                    }
                    cr.update(BrowserContract.History.contentUri, cv,
                            "_id = ?",
                            new String[]{cursor.getString(0)});
                } else {
                    // Trimming runs before the insert, so a full table drops its five oldest rows
                    // before the new one is added.
                    trimOldVisits(cr);
                    cv.put("url", toUrl);

                    if (!TextUtils.isEmpty(title)) {
                        cv.put("title_is_url", 0);
                    } else {
                        // With no usable title, one is derived from the URL and flagged with
                        // title_is_url 1 so a later visit with a real title can replace it.
                        title = SizeFormatter.urlToTitle(toUrl);
                        cv.put("title_is_url", 1);
                    }

                    cv.put("title", title);
                    cv.put("visit", "1");
                    cr.insert(BrowserContract.History.contentUri, cv);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
            cv.clear();
        }
    }

    // Finds today's history rows for the URL with or without scheme and "www." prefix.
    private static final Cursor queryUrlVariants(ContentResolver cr, String url) {
        // For https URLs only https variants are matched, so an https visit never merges with an
        // http row of the same host.
        boolean https = false;
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
            https = true;
        }

        if (url.startsWith("www.")) {
            url = url.substring(4);
        }

        StringBuilder where = null;

        // The created bound limits matches to rows written after the start of today as AppUtils
        // reports it, so each day starts a fresh visit row.
        if (https) { //url is https://
            where = new StringBuilder("created>" + AppUtils.getTodayStartMillis() + " AND (");
            where.append("url = ");

            String searchUrl = "https://" + url;
            // Each URL variant is appended as an escaped SQL literal, so quotes in the URL cannot
            // break the selection.
            DatabaseUtils.appendEscapedSQLString(where, searchUrl);
            appendOrUrl(where);
            searchUrl = "https://www." + url;
            DatabaseUtils.appendEscapedSQLString(where, searchUrl);
            where.append(")");

        } else {
            where = new StringBuilder("created>" + AppUtils.getTodayStartMillis() + " AND (");
            where.append("url = ");
            DatabaseUtils.appendEscapedSQLString(where, url);
            appendOrUrl(where);

            String searchUrl = "www." + url;
            DatabaseUtils.appendEscapedSQLString(where, searchUrl);
            appendOrUrl(where);

            searchUrl = "http://" + url;
            DatabaseUtils.appendEscapedSQLString(where, searchUrl);
            appendOrUrl(where);

            searchUrl = "http://" + "www." + url;
            DatabaseUtils.appendEscapedSQLString(where, searchUrl);
            where.append(")");
        }

        // Selection arguments are not used; all values are already escaped inside the built
        // string. The caller owns and must close the returned cursor.
        return cr.query(BrowserContract.History.contentUri, BrowserContract.History.projection,
                where.toString(), null, null);
    }

    private static final void appendOrUrl(StringBuilder where) {
        where.append(" OR url = ");
    }

    // Once 250 history rows are stored, deletes the five oldest.
    public static final void trimOldVisits(ContentResolver cr) {
        // Rows are sorted by created ascending, so the first rows read are the oldest.
        Cursor cursor = null;
        try {
            cursor = cr.query(BrowserContract.History.contentUri, idCreatedProjection,
                    null, null, "created");

            // With fewer than 250 rows nothing is deleted; e.g. 252 rows lose five and 247 remain.
            if (cursor == null || !cursor.moveToFirst() || cursor.getCount() < 250)
                return;

            int i = 0;
            // Up to five rows are deleted one at a time by id; the loop also stops early if the
            // cursor runs out.
            do {
                cr.delete(BrowserContract.History.contentUri,
                        "_id = " + cursor.getInt(0), null);
            } while (++i < 5 && cursor.moveToNext());

        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
    }

    public static final void clearVisits(Context context) {
        // The always-true condition matches every history row.
        context.getContentResolver().delete(BrowserContract.History.contentUri, "1 > 0", null);
    }

    /**
     * Returns true only when at least one row was removed.
     */
    public static final boolean deleteVisit(Context context, int id) {
        return context.getContentResolver().delete(BrowserContract.History.contentUri,
                "_id=" + id, null) > 0;
    }

    /**
     * Checks the bookmark table only. The where string is used as is, so callers must escape any
     * values they put in it, as updateEntry does with sqlEscapeString.
     */
    public static boolean existsWhere(String where, Context ctx) {
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = ctx.getContentResolver().query(BrowserContract.Bookmarks.contentUri,
                    new String[]{"_id"},
                    where, null, null);
            if (cursor == null) {
                return result;
            } else {
                // Any matching row counts; a null cursor or an exception gives false.
                result = (cursor.getCount() > 0);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Returns 3 when a current icon already exists, 1 when the insert returned a URI and 2 when it
     * returned null. An empty array from queryFavIcon marks a stored icon older than 30 days; that
     * icon is updated in place (1 or 2 as updateFavIcon returns).
     */
    public static int saveFavIcon(Context context, byte[] icon, String urlKey) {
        // Null means no row matched the key, so a new row is inserted below.
        byte[] existingIcon = queryFavIcon(context, urlKey, true);
        if (existingIcon != null) {
            if (existingIcon.length != 0)
                return 3;
            else
                return updateFavIcon(context, icon, urlKey);
        }
        ContentValues cv = new ContentValues();
        cv.put("url_key", urlKey);
        cv.put("fav_icon", icon);
        cv.put("image_date", System.currentTimeMillis());
        Uri result = context.getContentResolver().insert(BrowserContract.Images.contentUri, cv);
        return result != null ? 1 : 2;
    }

    /**
     * Matches the stored key exactly, unlike queryFavIcon, which first matches with LIKE. The
     * image date is refreshed so the icon counts as current for another 30 days.
     */
    public static int updateFavIcon(Context context, byte[] icon, String urlKey) {
        ContentValues cv = new ContentValues();
        cv.put("fav_icon", icon);
        cv.put("image_date", System.currentTimeMillis());
        int result = context.getContentResolver().update(BrowserContract.Images.contentUri,
                cv, "url_key=" + DatabaseUtils.sqlEscapeString(urlKey), null);
        return result > 0 ? 1 : 2;
    }

    public static byte[] getFavIcon(Context context, String url) {
        // Age is not checked here, so an icon of any age is returned.
        return queryFavIcon(context, url, false);
    }

    // With checkImageOld, an icon older than 30 days yields an empty array.
    public static byte[] queryFavIcon(Context context, String url, boolean checkImageOld) {
        byte[] result = null;
        String urlKey = UrlUtils.getUrlKey(url, false);
        // LIKE with wildcards on both sides fetches a wide set of candidates; the loop then keeps
        // only a row whose normalized key equals this one, ignoring case.
        String selection = "url_key LIKE " + DatabaseUtils.sqlEscapeString("%" + urlKey + "%");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(BrowserContract.Images.contentUri,
                    new String[]{"fav_icon", "url_key", "image_date"}, selection, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return result;
            }
            while (cursor.moveToNext()) {
                // The age check runs before the key comparison, so it applies to every candidate
                // the LIKE returned, not only the exact match.
                if (checkImageOld) {
                    long imageDate = cursor.getLong(cursor.getColumnIndex("image_date"));
                    long duration = System.currentTimeMillis() - imageDate;
                    // 2592000000 ms is 30 × 86400000, i.e. 30 days.
                    if (duration > 2592000000L) {
                        return new byte[0];
                    }
                }
                if (urlKey.equalsIgnoreCase(UrlUtils.getUrlKey(
                        cursor.getString(cursor.getColumnIndex("url_key")), false))) {
                    return cursor.getBlob(cursor.getColumnIndex("fav_icon"));
                }
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * The lookup with searchAll false is tried first; only when it finds nothing is the key built
     * with searchAll true and the lookup repeated.
     */
    public static byte[] getTouchIcon(Context context, String url, int iconSize) {
        byte[] icon = queryTouchIcon(context, url, iconSize, false);
        if (icon == null) {
            icon = queryTouchIcon(context, url, iconSize, true);
        }
        return icon;
    }

    private static byte[] queryTouchIcon(Context context, String url, int iconSize, boolean searchAll) {
        byte[] result = null;
        String selection = "url_key LIKE " + DatabaseUtils.sqlEscapeString("%" + UrlUtils.getUrlKey(url, searchAll) + "%");
        Cursor cursor = null;
        try {
            // The wanted icon size and a limit of one row are passed as URI query parameters for
            // the provider to apply.
            Uri uri = BrowserContract.TouchIcon.contentUri.buildUpon()
                    .appendQueryParameter("touch_icon_size", "" + iconSize)
                    .appendQueryParameter("limit", "1").build();
            cursor = context.getContentResolver().query(uri, new String[]{"touch_icon"}, selection, null, null);
            if (cursor != null) {
                // Only the first row is read; no rows gives null.
                if (!cursor.moveToFirst()) return result;
                return cursor.getBlob(0);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return result;
    }

    public static int insertSearchHistory(Context ct, String word) {
        ContentValues cv = new ContentValues();
        cv.put("title", word);
        cv.put("created", System.currentTimeMillis());
        Uri uri = ct.getContentResolver().insert(BrowserContract.TempSearch.contentUri, cv);
        // Same convention as saveFavIcon: 1 when the insert returned a URI, 2 when it returned
        // null.
        return uri != null ? 1 : 2;
    }

    public static ArrayList<AutocompleteMatch> loadSearchHistory(Context ct) {
        ArrayList<AutocompleteMatch> searchs = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorting by _id descending lists the newest searches first; repeated searches stay as
            // separate entries.
            cursor = ct.getContentResolver().query(BrowserContract.TempSearch.contentUri, null, null, null, "_id desc");
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                // The search text becomes both the match value and its display text.
                AutocompleteMatch item = new AutocompleteMatch(title, SuggestionType.SEARCH_HISTORY);
                item.setDisplayText(title);
                searchs.add(item);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
            e.printStackTrace();
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return searchs;
    }

    public static int clearSearchHistory(Context ct) {
        // Returns the number of rows deleted.
        return ct.getContentResolver().delete(BrowserContract.TempSearch.contentUri, null, null);
    }


    public static final void saveAd(ContentResolver cr, String url, String list) {
        if (!TextUtils.isEmpty(url) && !url.contains("file://") && !url.equalsIgnoreCase("about:blank")) {
            ContentValues cv = new ContentValues();
            Cursor cursor = null;
            try {
                String where = "url = " + DatabaseUtils.sqlEscapeString(url);
                cursor = cr.query(BrowserContract.AdMark.contentUri, BrowserContract.AdMark.projection, where, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    if (!TextUtils.isEmpty(list)) {
                        // A non-empty list is appended to the stored column 2 value with a comma;
                        // e.g. stored "a" and list "b" become "a,b". Repeated values are not
                        // removed.
                        cv.put("ad", cursor.getString(2) + "," + list);
                        cr.update(BrowserContract.AdMark.contentUri, cv,
                                "_id = ?",
                                new String[]{cursor.getString(0)});
                    }
                } else {
                    // This trims the history table, not the ad table, before the new ad row is
                    // inserted.
                    trimOldVisits(cr);
                    cv.put("url", url);
                    cv.put("ad", list);
                    cr.insert(BrowserContract.AdMark.contentUri, cv);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
            cv.clear();
        }
    }

    public static final boolean deleteAd(Context context, int id) {
        // Returns true only when at least one ad row was removed.
        return context.getContentResolver().delete(BrowserContract.AdMark.contentUri,
                "_id=" + id, null) > 0;
    }


    public static void clearAds(Context ct) {
        // A null selection removes every ad row.
        ct.getContentResolver().delete(BrowserContract.AdMark.contentUri, null, null);
    }

    /**
     * Returns the stored comma-joined ad list for the exact URL, or an empty string when the URL
     * is filtered out, has no row, or the query fails.
     */
    public static String getAd(ContentResolver cr, String url) {
        Cursor cursor = null;
        String ad = "";
        if (!TextUtils.isEmpty(url) && !url.contains("file://") && !url.equalsIgnoreCase("about:blank")) {
            try {
                String where = "url = " + DatabaseUtils.sqlEscapeString(url);
                cursor = cr.query(BrowserContract.AdMark.contentUri,
                        BrowserContract.AdMark.projection, where, null, null);
                if (cursor != null && cursor.moveToNext()) {
                    ad = cursor.getString(2);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                CursorUtils.closeQuietly(cursor);
            }
        }
        return ad;
    }
}
