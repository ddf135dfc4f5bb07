/*
 * Holds two bookmark collections, one for pad and one for phone, plus a new-tab-page string for
 * each, and moves them to and from a single JSON file. load reads the whole file as text and fills
 * each collection or string from its own key. save builds the same JSON from the collections'
 * serialized text and the ntp values passed in, writes it to a sibling ".tmp" file and renames
 * that file over the target. I/O and JSON errors are logged through AppUtils instead of being
 * thrown. The ntp fields change only in load and clear, since save takes its ntp values as
 * arguments.
 */
package com.melsavio.browser_lite.bookmark;

import android.text.TextUtils;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;

import com.melsavio.browser_lite.util.AppUtils;

public class BookmarkStorage {
    /**
     * An empty string means no new-tab-page value has been loaded, and load replaces it only when
     * its key is present in the file.
     */
    private String ntpForPad = "";
    private String ntpForPhone = "";
    private BookmarkCollection padBookmarks;
    private BookmarkCollection phoneBookmarks;

    public BookmarkStorage() {
        padBookmarks = new BookmarkCollection();
        phoneBookmarks = new BookmarkCollection();
    }

    public BookmarkCollection getPadBookmarks() {
        return padBookmarks;
    }

    public BookmarkCollection getPhoneBookmarks() {
        return phoneBookmarks;
    }

    /**
     * load overwrites only the values whose keys are present, so an ntp string whose key is
     * missing keeps its old value unless this runs first.
     */
    public void clear() {
        padBookmarks.clear();

        phoneBookmarks.clear();

        ntpForPad = "";
        ntpForPhone = "";
    }

    public String getNtpForPad() {
        return ntpForPad;
    }

    public String getNtpForPhone() {
        return ntpForPhone;
    }

    /**
     * The file is read in one call into an array sized by its length and decoded with the platform
     * default charset. A missing or empty file, or any read error, leaves json empty, and then
     * nothing in this object changes.
     */
    public void load(String filePath) {
        RandomAccessFile raf = null;
        String json = "";
        try {
            raf = new RandomAccessFile(filePath, "r");
            long len = raf.length();
            if (len > 0) {
                byte[] content = new byte[(int)len];
                raf.seek(0);
                raf.read(content);
                json = new String(content);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        }
        // The keys are applied in order. An exception partway through stops the remaining keys but
        // keeps those already applied, for example pad bookmarks parsed before a bad phone entry.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has(BOOKMARKS_FOR_PAD)) {
                    String bookmarks = jsonObject.getString(BOOKMARKS_FOR_PAD);
                    if (!TextUtils.isEmpty(bookmarks)) {
                        padBookmarks.parse(bookmarks);
                    }
                }
                if (jsonObject.has(BOOKMARKS_FOR_PHONE)) {
                    String bookmarks = jsonObject.getString(BOOKMARKS_FOR_PHONE);
                    if (!TextUtils.isEmpty(bookmarks)) {
                        phoneBookmarks.parse(bookmarks);
                    }
                }
                if (jsonObject.has(NTP_FOR_PAD)) {
                    ntpForPad = jsonObject.getString(NTP_FOR_PAD);
                }
                if (jsonObject.has(NTP_FOR_PHONE)) {
                    ntpForPhone = jsonObject.getString(NTP_FOR_PHONE);
                }
            } catch (Exception e) {
                AppUtils.logError(e);
            }
        }
    }

    /**
     * Both bookmark keys are always written, as "" when a collection is null. The ntp keys are
     * written only for non-empty arguments, so loading the result leaves the matching ntp fields
     * unchanged. Returns true only if the temp write and the rename both succeed.
     */
    public boolean save(String filePath, String pad_ntp, String phone_ntp) {
        String padBookmarksString = (padBookmarks != null) ? padBookmarks.serialize() : "";
        String phoneBookmarksString = (phoneBookmarks != null) ? phoneBookmarks.serialize() : "";
        JSONObject object = new JSONObject();
        try {
            object.put(BOOKMARKS_FOR_PAD,padBookmarksString);
            object.put(BOOKMARKS_FOR_PHONE,phoneBookmarksString);
            if(!TextUtils.isEmpty(pad_ntp)) object.put(NTP_FOR_PAD,pad_ntp);
            if(!TextUtils.isEmpty(phone_ntp)) object.put(NTP_FOR_PHONE,phone_ntp);
        } catch(Exception e) {
            AppUtils.logError(e);
        }
        String content = object.toString();
        // The content is written to a temp file, deleted first so the write replaces it rather
        // than appending (with a fresh file, the seek below lands at 0). Only a complete write
        // replaces the file at filePath.
        String tempPath = filePath + ".tmp";
        try {
            File f = new File(tempPath);
            if (f.exists() && f.isFile()) {
                f.delete();
            }
        } catch(Exception e) {
            AppUtils.logError(e);
        }
        RandomAccessFile raf = null;
        boolean ret = false;
        try {
            raf = new RandomAccessFile(tempPath, "rw");
            if (content.length() > 0) {
                byte[] bt = content.getBytes();
                raf.seek(raf.length());
                raf.write(bt);
            }
            ret = true;
        } catch (Exception e) {
            AppUtils.logError(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
            }
        }
        // && short-circuits, so a failed write skips the rename and leaves the previous file at
        // filePath untouched.
        return ret && new File(tempPath).renameTo(new File(filePath));
    }

    /**
     * These key strings are the file format. Renaming any of them makes files saved earlier load
     * without that value.
     */
    private static final String BOOKMARKS_FOR_PAD = "book_marks_for_pad";
    private static final String BOOKMARKS_FOR_PHONE = "book_marks_for_phone";
    private static final String NTP_FOR_PAD = "ntp_for_pad";
    private static final String NTP_FOR_PHONE = "ntp_for_phone";
}
