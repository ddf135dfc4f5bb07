/*
 * Shows bookmark rows from a database cursor as CommonListRow1 views and handles tapping,
 * long-pressing, editing and deleting them. newView builds each row once with the shared touch and
 * click listeners attached, and bindView fills it from a HistoryItem stored as the row tag, which
 * every listener reads back. A touch records the row in lastTouchedView and feeds the gesture
 * detector, whose long press opens a popup menu for that row when not in edit mode. In edit mode a
 * tap opens the edit dialog and a close icon asks before deleting; outside it a tap loads the URL
 * in the current tab. Database writes run off the UI thread through BackgroundTask or AsyncTask.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.BrowserDataAccess;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.model.HistoryItem;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.util.BitmapUtils;
import com.melsavio.browser_lite.view.ntp.LetterIconFactory;
import com.melsavio.browser_lite.util.UrlUtils;
import com.melsavio.browser_lite.view.CustomPopupMenu;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for the bookmark list.
 */
public class BookmarkAdapter extends CursorAdapter {

    /**
     * Set once by the constructor and used for resources, dialogs, toasts and every database call.
     */
    private Context context;
    /**
     * Row that most recently received a touch. touchListener sets it before passing the event to
     * the gesture detector, so onLongPress reads the item from this row. It stays null until the
     * first touch.
     */
    private View lastTouchedView;
    /**
     * When true, bound rows show a close icon and taps open the edit dialog instead of loading the
     * URL. Only setEditMode changes it, and that call also rebinds the rows.
     */
    private boolean editMode;
    /**
     * Emptied on each setEditMode call.
     */
    private final Set<Integer> selectedPositions = new HashSet<>();
    /**
     * Replaced with a new factory each time a row has a title but no decodable favicon.
     */
    private LetterIconFactory letterIconFactory;
    /**
     * Receives every touch on every row through touchListener.
     */
    final GestureDetector gestureDetector;

    /**
     * Starts with a null cursor, so the list shows no rows until a cursor is supplied; the third
     * argument turns on CursorAdapter's auto-requery.
     */
    public BookmarkAdapter(Context context) {
        super(context, null, true);
        this.context = context;
        // Field initializers run before this constructor body, so gestureListener is already set
        // when the detector is built around it.
        gestureDetector = new GestureDetector(this.context, gestureListener);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Runs only for a new or unrecycled row, so the layout setup below happens once per view
        // and bindView changes only the contents.
        CommonListRow1 commonListRow1 = new CommonListRow1(this.context);
        commonListRow1.setClickable(true);
        int paddingDp = 4;
        int padding = AppUtils.dpToPx(this.context, paddingDp);
        commonListRow1.setPadding(padding, 0, padding, 0);
        commonListRow1.getImageLeft().setVisibility(View.VISIBLE);
        // Forces the left icon to 24 by 24 dp with a 10 dp gap before the title; the cast relies
        // on the icon's parent being a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commonListRow1.getImageLeft().getLayoutParams();
        layoutParams.width = AppUtils.dpToPx(this.context, 24);
        layoutParams.height = AppUtils.dpToPx(this.context, 24);
        layoutParams.rightMargin = AppUtils.dpToPx(this.context, 10);
        commonListRow1.getImageLeft().setLayoutParams(layoutParams);
        commonListRow1.getImageLeft().setScaleType(ImageView.ScaleType.FIT_CENTER);
        commonListRow1.getImageRight().setPadding(0, 0, padding, 0);
        // All rows share one click listener and one touch listener; each listener finds its
        // bookmark through the tag that bindView sets.
        commonListRow1.setOnClickListener(clickListener);
        commonListRow1.setOnTouchListener(touchListener);
        // Reads the night-mode preference once per new row, defaulting to light. Rows that already
        // exist change style only through setRowDarkStyle.
        commonListRow1.setDarkStyle(PrefsUtil.getBooleanOrDefault(context, "isNightMode", false));
        return commonListRow1;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        CommonListRow1 commonListRow1 = (CommonListRow1) view;
        // The item is kept as the tag so the listeners can reach it later, after the cursor has
        // moved to other rows.
        HistoryItem item = HistoryItem.fromCursor(cursor);
        commonListRow1.setTag(item);
        commonListRow1.setTitleText(item.getTitle());
        // Looks up the favicon by the normalized URL. The bytes may be null, and in that case
        // loadIcon falls back to a letter icon.
        loadIcon(commonListRow1.getImageLeft(),
                BrowserDataAccess.getFavIcon(this.context, UrlUtils.normalizeUrl(item.getUrl(), false)),
                item.getTitle());
        // In edit mode the close icon carries the same item and sends taps to deleteClickListener,
        // which asks before deleting. Otherwise the icon is GONE, so the title gets its space.
        if (editMode) {
            commonListRow1.getImageRight().setVisibility(View.VISIBLE);
            commonListRow1.getImageRight().setImageResource(R.drawable.tabbar_item_close_hovered);
            commonListRow1.getImageRight().setTag(item);
            commonListRow1.getImageRight().setOnClickListener(deleteClickListener);
        } else {
            commonListRow1.getImageRight().setVisibility(View.GONE);
        }
    }

    /**
     * Casts the view and applies the style. Any exception is swallowed, so a view that is not a
     * CommonListRow1 is left unchanged.
     */
    public static void setRowDarkStyle(View view, boolean darkStyle) {
        try {
            ((CommonListRow1) view).setDarkStyle(darkStyle);
        } catch (Exception e) {
        }
    }

    /**
     * Loads an icon and displays it on the given view.
     *
     * @param view   the view
     * @param bytes  the bytes from which decode the bitmap
     * @param title: title to generate icon text if icon is null
     */
    private void loadIcon(ImageView view, byte[] bytes, String title) {
        if (view == null) {
            return;
        }
        // An empty title always gets the default favicon, whatever the bytes hold. A null title
        // would throw here.
        if (title.isEmpty()) {
            view.setImageResource(R.drawable.default_favicon_72);
        } else {
            // A decoded favicon is used first. When the bytes are null or cannot be decoded, a
            // letter icon is drawn from the title.
            Bitmap icon = decodeScaledBitmap(bytes);
            if (icon != null) {
                view.setImageBitmap(icon);
            } else {
                // Builds a fresh factory for each such row and keeps it in the field.
                letterIconFactory = new LetterIconFactory(this.context, 24, 24,12, -183986, 14);
                view.setImageBitmap(letterIconFactory.createIcon(title, true));
            }
        }
    }

    /**
     * Decodes a bitmap from the given array.
     *
     * @param bytes the bytes from which decode the bitmap
     * @return the decoded bitmap
     */
    private Bitmap decodeScaledBitmap(byte[] bytes) {
        // Returns null when the bytes are null or BitmapUtils cannot decode them; otherwise
        // returns the scaled bitmap.
        Bitmap icon = null;
        if (bytes != null) {
            icon = BitmapUtils.decodeBitmap(bytes);
            if (icon != null) {
                int width = icon.getWidth();
                int height = icon.getHeight();
                // getDimension returns pixels as a float, and the cast drops the fraction.
                int maxWidth = (int) this.context.getResources().getDimension(R.dimen.ic_width);
                int maxHeight =
                        (int) this.context.getResources().getDimension(R.dimen.ic_width);
                // Passes the original size and the limits to BitmapUtils, which returns the bitmap
                // that is used.
                icon = BitmapUtils.scaleBitmap(icon, width, height, maxWidth, maxHeight);
            }
        }
        return icon;
    }

    /**
     * Sets this adapter on edit mode.
     *
     * @param flag true for edit mode; false otherwise
     */
    public void setEditMode(boolean flag) {
        editMode = flag;
        // Clearing and notifying together rebind every visible row, so the close icons appear or
        // disappear at once.
        selectedPositions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns whether in edit mode.
     *
     * @return true if on edit mode; false otherwise
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Deletes all items.
     */
    public void clearAllBookmarks() {
        // Clears all entries inside the background task's doInBackground; notifyDataSetChanged is
        // called right after the task is started.
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg) {
                BrowserDataAccess.clearEntries(context);
                return null;
            }
        }.start();
        notifyDataSetChanged();
    }

    /**
     * Deletes a bookmark item.
     */
    public void deleteBookmark(final HistoryItem item) {
        // Deletes by the item's record id off the UI thread. Nothing here refreshes the list, so
        // the row changes only when the cursor data does.
        new BackgroundTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg) {
                BrowserDataAccess.deleteEntry(context, item.getRecordId());
                return null;
            }
        }.start();
    }

    /**
     * Updates a bookmark item.
     */
    public void updateBookmark(final String oldUrl, final String newUrl, final String newTitle) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, so the
        // failure toast is shown from the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg) {
                String tmpUrl = newUrl;
                if (!tmpUrl.toLowerCase().startsWith("http://") && !tmpUrl.toLowerCase().startsWith("https://")) {
                    tmpUrl = "http://" + tmpUrl;
                }
                // The entry is found by its old URL and given the new URL and title; the returned
                // Boolean reaches onPostExecute.
                return BrowserDataAccess.updateEntry(context, oldUrl, tmpUrl, newTitle);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Unboxes the result, and a false result shows the modify-failed toast.
                if (!result) {
                    Toast.makeText(context, R.string.bookmark_modify_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Opens a dialog for confirming the bookmark or folder deletion.
     */
    private void confirmDelete(final HistoryItem item) {
        // The dialog's message depends on item.isSelected(). Only the OK button is wired here, and
        // it dismisses the dialog before deleting.
        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(context);
        dialog.setTitleText(context.getString(R.string.string_delete));
        if (item.isSelected()) {
            dialog.setMessageText(context.getString(R.string.bookmark_delete_folder_confirm));
        } else {
            dialog.setMessageText(context.getString(R.string.bookmark_delete_item_confirm));
        }
        dialog.setOkButton(context.getString(R.string.string_ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        deleteBookmark(item);
                    }
                });
        dialog.show();
    }

    /**
     * Only long press is overridden. The other callbacks keep SimpleOnGestureListener's false
     * results, so the touch listener usually passes on events and the row's click handling still
     * runs.
     */
    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public void onLongPress(MotionEvent e) {
                    // A long press does nothing in edit mode. The menu gets three entries, and
                    // each is added with the id that the switch below matches.
                    if (!editMode) {
                        final HistoryItem item = (HistoryItem) lastTouchedView.getTag();
                        final CustomPopupMenu popupMenu = new CustomPopupMenu(context);
                        popupMenu.addItem(R.string.string_delete, 6881296);
                        popupMenu.addItem(R.string.string_modify, 6881295);
                        popupMenu.addItem(R.string.bookmark_add_ntp, 6881297);
                        popupMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                            @Override
                            public void onItemClick(int id, Object data) {
                                switch (id) {
                                    case 6881296:
                                        popupMenu.dismiss();
                                        // Deleting from this menu calls deleteBookmark directly,
                                        // with no confirmation dialog.
                                        deleteBookmark(item);
                                        break;
                                    case 6881295:
                                        popupMenu.dismiss();
                                        EditDialog.show(context, EditDialog.LB_EDIT, item.getTitle(),
                                                item.getUrl(), new EditDialog.OnInputConfirmListener() {
                                                    @Override
                                                    public boolean onConfirm(int mode, String title, String url,
                                                                             boolean isNTP) {
                                                        // Returning false when either is empty shows the tip
                                                        // instead of accepting the input.
                                                        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                                                            Toast.makeText(context, R.string.tip_empty_input, Toast.LENGTH_SHORT).show();
                                                            return false;
                                                        }
                                                        // The item's current URL is the key, so the entry is
                                                        // found before its URL changes.
                                                        updateBookmark(item.getUrl(), url, title);
                                                        return true;
                                                    }
                                                });
                                        break;
                                    case 6881297:
                                        popupMenu.dismiss();
                                        // Copies the URL and title into a BookmarkStore item and
                                        // inserts it only when hasBookmark reports no match, so
                                        // choosing it again adds no duplicate.
                                        BookmarkStore.BookmarkItem bookmarkItem = new BookmarkStore.BookmarkItem();
                                        bookmarkItem.url = item.getUrl();
                                        bookmarkItem.title = item.getTitle();
                                        if (!BookmarkStore.hasBookmark(context, bookmarkItem)) {
                                            BookmarkStore.insertBookmark(context, bookmarkItem);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        popupMenu.setDismissListener(new CustomPopupMenu.DismissListener() {
                            @Override
                            public void onDismiss() {
                                // Removes the highlight that was set when the menu was shown.
                                lastTouchedView.setSelected(false);
                            }
                        });
                        // The menu is shown only when the row's direct parent is a ListView, with
                        // the list's bounds passed as the limiting rectangle. Otherwise nothing
                        // appears and the row is not highlighted.
                        ViewParent parentView=lastTouchedView.getParent();
                        if(parentView instanceof ListView) {
                            ListView v=(ListView)parentView;
                            Rect rect=new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
                            popupMenu.show(lastTouchedView, (int) e.getRawX(), (int) e.getRawY(),rect);
                            lastTouchedView.setSelected(true);
                        }
                    }
                }
            };

    private final View.OnTouchListener touchListener =
            new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Records the row before the detector runs, so a long press detected later
                    // refers to this row.
                    lastTouchedView = view;
                    return gestureDetector.onTouchEvent(event);
                }

            };

    private final View.OnClickListener clickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final HistoryItem item = (HistoryItem) view.getTag();
                    // In edit mode a tap opens the edit dialog, with the same empty-input check as
                    // the long-press path, and returns without opening the URL.
                    if (editMode) {
                        EditDialog.show(context, EditDialog.LB_EDIT, item.getTitle(),
                                item.getUrl(), new EditDialog.OnInputConfirmListener() {
                                    @Override
                                    public boolean onConfirm(int mode, String title, String url,
                                                             boolean isNTP) {
                                        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                                            Toast.makeText(context, R.string.tip_empty_input, Toast.LENGTH_SHORT).show();
                                            return false;
                                        }
                                        updateBookmark(item.getUrl(), url, title);
                                        return true;
                                    }
                                });
                        return;
                    }
                    // A null or empty URL is ignored. Otherwise the URL loads in the current tab
                    // and the hosting Activity, if the context is one, is finished.
                    if (!TextUtils.isEmpty(item.getUrl())) {
                        BrowserConsole.getInstance(context)
                                .loadUrlInCurrentTab(item.getUrl());
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                }

            };

    /**
     * Reached only through the close icon, whose tag bindView sets while in edit mode.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final HistoryItem item = (HistoryItem) view.getTag();
            confirmDelete(item);
        }
    };

}
