/*
 * Snapshot of one bookmark or folder as handed out by the bookmark manager: title, URL, its own
 * and parent ids, folder, pinned and read-only flags, and favicon bytes. Every field except
 * favicon is final, and only some fields have getters.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

public class BookmarkItem {
    private final String title;
    private final String url;
    private final BookmarkId id;
    private final boolean folder;
    private final BookmarkId parentId;
    private final boolean pinned;
    private final boolean readOnly;
    private byte[] favicon;

    public BookmarkItem(BookmarkId id, String title, String url, boolean folder,
                        BookmarkId parentId, boolean pinned, boolean readOnly, byte[] favicon) {
        super();
        this.id = id;
        this.title = title;
        // A null or empty URL is stored as the empty string, so getUrl never returns null.
        this.url = TextUtils.isEmpty(url) ? "" : url;
        this.folder = folder;
        this.parentId = parentId;
        this.pinned = pinned;
        this.readOnly = readOnly;
        this.favicon = favicon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public BookmarkId getId() {
        return id;
    }

    public boolean isFolder() {
        return folder;
    }

    public BookmarkId getParentId() {
        return parentId;
    }

    @Override
    public String toString() {
        // Debug text with id, folder flag, parent, title and URL; pinned, readOnly and favicon are
        // left out.
        return "mId: " + id + " ,mIsFolder: " +
                folder + " ,mParentId: " + parentId +
                " ,mTitle: " + title + " ,mUrl: " + url ;
    }
}
