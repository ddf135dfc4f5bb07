/*
 * Defines the content URIs and column lists used to query the app's data provider. Each nested
 * class names one table: its contentUri selects that table, and where present its projection array
 * lists the columns to request. Most table URIs are built by appending a path segment to the root
 * contentUri. NewTab and Searches instead spell out the full URI, so changing the root authority
 * does not update them.
 */
package com.melsavio.browser_lite.db;

import android.net.Uri;
import android.provider.BaseColumns;

public class BrowserContract {

    /**
     * Root URI of the provider. Bookmarks, History, HistoryGroup, Images, TouchIcon, TempSearch
     * and AdMark derive their URIs from it.
     */
    public static final Uri contentUri = Uri.parse("content://com.melsavio.browser_lite.data.provider");


    /**
     * Implementing BaseColumns brings in the standard _ID and _COUNT column-name constants.
     */
    public static final class NewTab implements BaseColumns {
        public static final Uri contentUri =
                Uri.parse("content://com.melsavio.browser_lite.data.provider/ntp");
    }

    public static final class Searches {
        public static final Uri contentUri =
                Uri.parse("content://com.melsavio.browser_lite.data.provider/searches");
    }

    public static final class Bookmarks {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "bookmarks");
        /**
         * Built from Bookmarks.contentUri rather than the root, so its path is bookmarks/folder.
         */
        public static final Uri folderUri =
                Uri.withAppendedPath(contentUri, "folder");
        /**
         * Column names for bookmark queries. Order matters to any caller that reads cursor columns
         * by index.
         */
        public static final String[] projection = {
                "_id",
                "title",
                "url",
                "created",
                "fav_icon",
                "type_marks",
                "parent_id"
        };
    }

    public static final class History {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "history");
        /**
         * History rows record a visit count and a title_is_url flag, columns that bookmarks do not
         * carry.
         */
        public static final String[] projection = {
                "_id",
                "title",
                "url",
                "created",
                "type",
                "visit",
                "title_is_url",
                "fav_icon",
        };
    }

    public static final class HistoryGroup {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "historygroup");
        /**
         * Same base columns as bookmarks plus is_head, without type or parent columns.
         */
        public static final String[] projection = {
                "_id",
                "title",
                "url",
                "created",
                "fav_icon",
                "is_head",               //是否是分组头
        };
    }

    public static final class Images {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "images");
    }

    public static final class TouchIcon {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "touchicon");
    }

    public static final class TempSearch {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "tempsearch");
    }

    public static final class AdMark {
        public static final Uri contentUri =
                Uri.withAppendedPath(BrowserContract.contentUri, "admark");
        /**
         * Only three columns: row id, url and the ad value.
         */
        public static final String[] projection = {
                "_id",
                "url",
                "ad",
        };

    }

}
