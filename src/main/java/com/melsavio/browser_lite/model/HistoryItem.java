/*
 * Holds one browsing-history record built from a database cursor row. Four static factories each
 * read the cursor's current row by column position and set type to mark which layout was read: 0
 * for plain rows, 1 for rows with a flag or a head marker, 3 for url-and-label rows. Each factory
 * returns null for a null or empty cursor and never moves the cursor, so the caller must position
 * it on a row first. Fields a layout does not cover keep their defaults.
 */
package com.melsavio.browser_lite.model;

import android.database.Cursor;

public class HistoryItem {

    private int type;
    private int recordId;
    private String title;
    private String url;
    private long createTime;
    private int extraFlag;
    private String label;
    private byte[] thumb;
    private int isHead;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Always false, since no selection state is kept.
     */
    public boolean isSelected() {
        return false;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getIsHead() {
        return isHead;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Expects column 0 id, 1 title, 2 url, 3 create time and 4 thumbnail blob.
     */
    public static HistoryItem fromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        HistoryItem historyItem = new HistoryItem();
        int index = 0;
        historyItem.type = 0;
        historyItem.recordId = cursor.getInt(index++);
        historyItem.title = cursor.getString(index++);
        historyItem.url = cursor.getString(index++);
        historyItem.createTime = cursor.getLong(index++);
        historyItem.thumb = cursor.getBlob(index++);

        return historyItem;
    }

    /**
     * Expects eight columns: id, title, url and create time in 0 to 3, the extra flag in 5 and the
     * thumbnail in 7. Columns 4 and 6 are not read.
     */
    public static HistoryItem fromCursorWithFlag(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        HistoryItem historyItem = new HistoryItem();
        int index = 0;
        historyItem.type = 1;
        historyItem.recordId = cursor.getInt(index++);
        historyItem.title = cursor.getString(index++);
        historyItem.url = cursor.getString(index++);
        historyItem.createTime = cursor.getLong(index++);
        // Skips column 4. The index must still advance so that the flag is read from column 5.
        ++index;
        historyItem.extraFlag = cursor.getInt(index++);
        ++index;
        historyItem.thumb = cursor.getBlob(index++);

        return historyItem;
    }


    public static HistoryItem fromCursorWithThumb(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        HistoryItem historyItem = new HistoryItem();
        int index = 0;

        historyItem.type = 1;
        historyItem.recordId = cursor.getInt(index++);
        historyItem.title = cursor.getString(index++);
        historyItem.url = cursor.getString(index++);
        historyItem.createTime = cursor.getLong(index++);
        historyItem.thumb = cursor.getBlob(index++);
        // isHead comes from column 5, after the thumbnail in column 4.
        historyItem.isHead = cursor.getInt(index++);

        return historyItem;
    }

    /**
     * Reads only id, url and label from columns 0 to 2, leaving title, time and thumb unset.
     */
    public static HistoryItem fromCursorWithLabel(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        HistoryItem historyItem = new HistoryItem();
        int index = 0;

        historyItem.type = 3;
        historyItem.recordId = cursor.getInt(index++);
        historyItem.url = cursor.getString(index++);
        historyItem.label = cursor.getString(index++);
        return historyItem;
    }

    /**
     * Omits label, thumb and extraFlag.
     */
    @Override
    public String toString() {
        return "[ id = " + this.recordId + ", , title = " + this.title + ", url = " + this.url
                + ", createTime = " + this.createTime + ", type = " + this.type + ", isHead = " + this.isHead + "]";
    }

}
