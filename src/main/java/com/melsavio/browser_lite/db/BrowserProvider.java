/*
 * Routes every call through MATCHER to a table of browser.db, which DatabaseHelper creates on
 * first use. The bookmarks and bookmarks/folder URIs share one table and are told apart by a
 * type_marks filter added to every query, update and delete, while insert sets or clears the
 * folder bit to fit the URI. The touchicon URI adds its own filters and a limit, and historygroup
 * is built in memory instead of read from a table. Writes that change rows notify observers of the
 * URI that was used, and query cursors watch the URI they were asked for.
 */
package com.melsavio.browser_lite.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The provider behind BrowserContract, on one SQLite database. bookmarks holds the bookmark rows
 * and bookmarks/folder the folder rows of the same table (type_marks bit 1). historygroup is built
 * from history: a header row (is_head = 1, the day as title) before each day's visits.
 * touchicon reads the touch icons that are stored on history rows.
 */
public class BrowserProvider extends ContentProvider {

    public static final String AUTHORITY = "com.melsavio.browser_lite.data.provider";

    /** type_marks bit of a folder row. */
    public static final int TYPE_FOLDER = 1;
    /** type_marks bit of a row that came from the other device through sync (read-only here). */
    public static final int TYPE_EXTERNAL = 2;
    /** _id of the root folder, made with the database. */
    public static final int ROOT_ID = 1;

    /**
     * Match codes of MATCHER. table and typeSelection map each code to a table and a row filter.
     */
    private static final int BOOKMARKS = 1;
    private static final int FOLDERS = 2;
    private static final int HISTORY = 3;
    private static final int HISTORY_GROUP = 4;
    private static final int IMAGES = 5;
    private static final int TOUCH_ICON = 6;
    private static final int TEMP_SEARCH = 7;
    private static final int SEARCHES = 8;
    private static final int NTP = 9;
    private static final int AD_MARK = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "bookmarks", BOOKMARKS);
        MATCHER.addURI(AUTHORITY, "bookmarks/folder", FOLDERS);
        MATCHER.addURI(AUTHORITY, "history", HISTORY);
        MATCHER.addURI(AUTHORITY, "historygroup", HISTORY_GROUP);
        MATCHER.addURI(AUTHORITY, "images", IMAGES);
        MATCHER.addURI(AUTHORITY, "touchicon", TOUCH_ICON);
        MATCHER.addURI(AUTHORITY, "tempsearch", TEMP_SEARCH);
        MATCHER.addURI(AUTHORITY, "searches", SEARCHES);
        MATCHER.addURI(AUTHORITY, "ntp", NTP);
        MATCHER.addURI(AUTHORITY, "admark", AD_MARK);
    }

    /**
     * Splits a trailing LIMIT clause off a sort order, ignoring case. "created DESC LIMIT 10"
     * gives group 1 "created DESC" and group 2 "10"; "LIMIT 5" alone gives an empty group 1.
     */
    private static final Pattern LIMIT = Pattern.compile("(?i)^(.*?)\\s*\\bLIMIT\\s+(\\d+)\\s*$");

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = MATCHER.match(uri);
        // The projection and sort order passed in are ignored for this URI.
        if (match == HISTORY_GROUP) {
            return queryHistoryGroup(uri, selection, selectionArgs);
        }
        String limit = null;
        if (match == TOUCH_ICON) {
            // With touch_icon_size=96 in the URI, only icons of size 96 or more are kept. The size
            // is bound through a placeholder rather than pasted into the SQL.
            String size = uri.getQueryParameter("touch_icon_size");
            if (!TextUtils.isEmpty(size)) {
                selection = CursorUtils.combineSelection(selection, "touch_icon_size>=?");
                selectionArgs = CursorUtils.concatArrays(selectionArgs, new String[]{size});
            }
            selection = CursorUtils.combineSelection(selection, "touch_icon IS NOT NULL");
            // A limit from the URI is used unless the sort order also ends in LIMIT, which then
            // overrides it.
            limit = uri.getQueryParameter("limit");
            if (sortOrder == null) {
                sortOrder = "touch_icon_size ASC";
            }
        }
        // The callers put "LIMIT n" at the end of the sort order.
        if (sortOrder != null) {
            Matcher m = LIMIT.matcher(sortOrder);
            if (m.matches()) {
                // An empty remainder becomes null, so SQLite gets no ORDER BY.
                sortOrder = TextUtils.isEmpty(m.group(1)) ? null : m.group(1);
                limit = m.group(2);
            }
        }
        // The type filter has no placeholders, so putting it first leaves the order of the
        // caller's arguments unchanged.
        selection = CursorUtils.combineSelection(typeSelection(match), selection);
        // table throws IllegalArgumentException for a URI it has no table for.
        Cursor cursor = helper.getReadableDatabase().query(table(match), projection, selection,
                selectionArgs, null, null, sortOrder, limit);
        // Lets whoever holds the cursor hear notifyChange calls for this URI, such as those sent
        // by the writes below.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Visits newest first, each day led by a header row. Columns are those of
     * BrowserContract.HistoryGroup.projection, whatever projection is asked for. With
     * is_head=0 in the URI, only the visits come back.
     */
    private Cursor queryHistoryGroup(Uri uri, String selection, String[] selectionArgs) {
        // A missing is_head, or any value other than "0", keeps the header rows.
        boolean heads = !"0".equals(uri.getQueryParameter("is_head"));
        MatrixCursor result = new MatrixCursor(BrowserContract.HistoryGroup.projection);
        Cursor cursor = null;
        try {
            cursor = helper.getReadableDatabase().query("history",
                    new String[]{"_id", "title", "url", "created", "fav_icon"},
                    selection, selectionArgs, null, null, "created DESC");
            // No real day start equals Long.MIN_VALUE, so the first visit always opens a new day.
            long currentDay = Long.MIN_VALUE;
            // Header ids count down from -1, so they stay apart from history _ids, which
            // AUTOINCREMENT keeps positive.
            int headId = 0;
            while (cursor.moveToNext()) {
                // Example: created 90000000 gives 90000000 % 86400000 = 3600000, so dayStart is
                // 86400000. The split falls at whole days counted from the epoch in UTC.
                long created = cursor.getLong(3);
                // Days are split as BrowserDataAccess.todayStart is: at multiples of 86400000 ms.
                long dayStart = created - (created % 86400000L);
                if (heads && dayStart != currentDay) {
                    currentDay = dayStart;
                    // Header row: a negative id, the day label as title, no url, the day start as
                    // created, no icon, and is_head 1 as the last column.
                    result.addRow(new Object[]{--headId, dayLabel(dayStart), null, dayStart, null, 1});
                }
                // Visit rows keep their own _id and time and carry is_head 0.
                result.addRow(new Object[]{cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                        created, cursor.getBlob(4), 0});
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        // Watches the history URI, because this cursor has no table of its own and it goes stale
        // when history changes.
        result.setNotificationUri(getContext().getContentResolver(), BrowserContract.History.contentUri);
        return result;
    }

    private String dayLabel(long dayStart) {
        Context context = getContext();
        if (dayStart == BrowserDataAccess.todayStart) {
            return context.getString(R.string.history_today);
        } else if (dayStart == BrowserDataAccess.yesterdayStart) {
            return context.getString(R.string.history_yesterday);
        }
        return AppUtils.formatDateWithWeekday(context, dayStart);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        // Works on a copy, so the caller's values are not altered.
        ContentValues cv = new ContentValues(values);
        if (match == FOLDERS || match == BOOKMARKS) {
            Integer marks = cv.getAsInteger("type_marks");
            int type = marks == null ? 0 : marks;
            // Example: type_marks 3 sent to bookmarks stores 3 & ~1 = 2, and type_marks 2 sent to
            // bookmarks/folder stores 2 | 1 = 3. A missing value counts as 0.
            cv.put("type_marks", match == FOLDERS ? type | TYPE_FOLDER : type & ~TYPE_FOLDER);
            if (!cv.containsKey("parent_id")) {
                cv.put("parent_id", ROOT_ID);
            }
            if (!cv.containsKey("created")) {
                cv.put("created", System.currentTimeMillis());
            }
        }
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null URI and sends no
        // notification.
        long id = helper.getWritableDatabase().insert(table(match), null, cv);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = CursorUtils.combineSelection(typeSelection(match), selection);
        // Applies only to the folder URI. The bookmarks URI already leaves out folder rows, the
        // root among them.
        if (match == FOLDERS) {
            // The root folder stays.
            selection = CursorUtils.combineSelection(selection, "_id<>" + ROOT_ID);
        }
        int count = helper.getWritableDatabase().delete(table(match), selection, selectionArgs);
        // Observers are notified only when rows actually changed, and the same holds in update.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        selection = CursorUtils.combineSelection(typeSelection(match), selection);
        // Values are written as given, so an update through bookmarks can change type_marks and
        // move a row from one URI to the other.
        int count = helper.getWritableDatabase().update(table(match), values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String typeSelection(int match) {
        if (match == BOOKMARKS) {
            // Bookmarks and folders are split on the TYPE_FOLDER bit only; other bits such as
            // TYPE_EXTERNAL play no part here.
            return "(type_marks & " + TYPE_FOLDER + ")=0";
        } else if (match == FOLDERS) {
            return "(type_marks & " + TYPE_FOLDER + ")<>0";
        }
        // The other tables get no extra filter.
        return null;
    }

    private static String table(int match) {
        switch (match) {
            case BOOKMARKS:
            case FOLDERS:
                return "bookmarks";
            case HISTORY:
            case TOUCH_ICON:
                return "history";
            case IMAGES:
                return "images";
            case TEMP_SEARCH:
                return "tempsearch";
            case SEARCHES:
                return "searches";
            case NTP:
                return "ntp";
            case AD_MARK:
                return "admark";
        }
        // Reached for historygroup and for unmatched URIs, so insert, update and delete on
        // historygroup throw.
        throw new IllegalArgumentException("Unknown uri");
    }

    /**
     * The schema. Column order follows the projections in BrowserContract.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "browser.db";
        private static final int DATABASE_VERSION = 1;

        DatabaseHelper(Context context) {
            // SQLiteOpenHelper opens the file on the first getReadableDatabase or
            // getWritableDatabase call and runs onCreate once, when the file is new.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Rows inserted without parent_id land in the root folder, which insert also makes
            // sure of for the two bookmark URIs.
            db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " url TEXT, created INTEGER, fav_icon BLOB, type_marks INTEGER NOT NULL DEFAULT 0,"
                    + " parent_id INTEGER NOT NULL DEFAULT " + ROOT_ID + ")");
            // The root row has _id ROOT_ID, type_marks TYPE_FOLDER and parent_id 0, so it has no
            // parent in the table.
            db.execSQL("INSERT INTO bookmarks (_id, title, created, type_marks, parent_id) VALUES ("
                    + ROOT_ID + ", '', 0, " + TYPE_FOLDER + ", 0)");
            db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " url TEXT, created INTEGER, type INTEGER NOT NULL DEFAULT 0,"
                    + " visit INTEGER NOT NULL DEFAULT 0, title_is_url INTEGER NOT NULL DEFAULT 0,"
                    + " fav_icon BLOB, url_key TEXT, touch_icon_url TEXT, touch_icon BLOB,"
                    + " touch_icon_size INTEGER)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, url_key TEXT,"
                    + " fav_icon BLOB, image_date INTEGER)");
            db.execSQL("CREATE TABLE tempsearch (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " created INTEGER)");
            db.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                    + " created INTEGER)");
            db.execSQL("CREATE TABLE ntp (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT,"
                    + " thumb TEXT)");
            db.execSQL("CREATE TABLE admark (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, ad TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
