/*
 * Backs a list that shows the children of one bookmark folder at a time, keeping only their
 * BookmarkIds and fetching each BookmarkItem from the manager when a row is bound. loadFolder
 * fetches a folder's children, orders them, swaps them in and then tells the listener. All rows
 * share one gesture detector: the touch listener stores the touched row in currentView before
 * passing on the event, and the gesture callbacks read the row's tagged BookmarkItem from it. In
 * edit mode a tap edits and the close icon deletes; otherwise a tap opens a folder or reports a
 * URL, and a long press shows a context menu.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.melsavio.account.manager.AccountManager;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.FaviconImageView;
import com.melsavio.browser_lite.view.PopupWindowHelper;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class BookmarkListAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Row ids in display order; loadFolder, pruneItems and removeItem change it, each followed by
     * notifyDataSetChanged.
     */
    private final List<BookmarkId> items = new ArrayList<BookmarkId>();
    private BookmarkListener listener = null;
    private boolean inEditMode;
    private final BookmarkManager manager;
    /**
     * Folder whose children are shown; starts at the root and changes only when loadFolder gets a
     * non-null list.
     */
    private BookmarkId currentFolderId;
    /**
     * Ascending by numeric id only, ignoring type, so 3 and p3 compare equal and keep their
     * relative order under the stable sort.
     */
    private final Comparator<BookmarkId> idComparator = new Comparator<BookmarkId>() {
        @Override
        public int compare(BookmarkId lhs, BookmarkId rhs) {
            if (lhs.getId() > rhs.getId()) {
                return 1;
            } else if (lhs.getId() < rhs.getId()) {
                return -1;
            } else {
                return 0;
            }
        }
    };
    /**
     * Row receiving the current touch; the gesture callbacks depend on touchListener having set it
     * before the event reaches the shared detector.
     */
    private View currentView;
    final GestureDetector gestureDetector;

    public BookmarkListAdapter(Context context, BookmarkManager manager) {
        this.context = context;
        // gestureListener is set by a field initializer, and all field initializers have run
        // before the constructor body.
        gestureDetector = new GestureDetector(this.context, gestureListener);
        this.manager = manager;
        currentFolderId = this.manager.getRootFolderId();
    }

    public void setListener(BookmarkListener listener) {
        this.listener = listener;
    }

    /**
     * Any exception, including a failed cast for a view that is not a CommonListRow1, is swallowed
     * and the view is left as it was.
     */
    public static void setRowDarkStyle(View v, boolean isNight) {
        try {
            ((CommonListRow1)v).setDarkStyle(isNight);
        }catch (Exception e){};
    }

    public void setEditMode(boolean enabled) {
        inEditMode = enabled;
        // Rebinding every row is what shows or hides the close icons.
        notifyDataSetChanged();
    }

    public boolean isEditMode() {
        return inEditMode;
    }

    private void replaceItems(List<BookmarkId> items) {
        this.items.clear();
        // A null list just leaves the adapter empty.
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public BookmarkId getCurrentFolderId() {
        return currentFolderId;
    }

    /**
     * Logged in means the account manager returns an account for this context; this is asked
     * afresh on every call.
     */
    private boolean isLoggedIn() {
        return AccountManager.getInstance().getAccount(context) != null;
    }

    // Deletes every listed item; the pad folder is kept while logged in.
    public void pruneItems() {
        BookmarkId padFolderId = null;
        Iterator<BookmarkId> iter = items.iterator();
        while (iter.hasNext()) {
            BookmarkId id = iter.next();
            if (isLoggedIn() && manager.isPadFolder(id, false)) {
                padFolderId = id;
                continue;
            }
            manager.deleteItem(id);
        }
        // The loop only reads the list; it is cleared here and the skipped pad folder, if any, put
        // back as the only row.
        items.clear();
        if (null != padFolderId) {
            items.add(padFolderId);
        }
        notifyDataSetChanged();
    }

    private void removeItem(BookmarkItem item) {
        Iterator<BookmarkId> iter = items.iterator();
        while (iter.hasNext()) {
            BookmarkId id = iter.next();
            // Matches on numeric id alone and removes only the first matching row; the manager
            // then deletes the item by its full id.
            if (id.getId() == item.getId().getId()) {
                iter.remove();
                break;
            }
        }
        manager.deleteItem(item.getId());
        notifyDataSetChanged();
    }

    private void confirmDelete(final BookmarkItem item) {
        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(context);
        dialog.setTitleText(context.getString(R.string.string_delete));
        // Logged-in users get separate warnings for external items, chosen apart for folders and
        // plain bookmarks.
        if (isLoggedIn() && manager.isExternalItem(item.getId())) {
            if (item.isFolder()) {
                dialog.setMessageText(context.getString(R.string
                        .bookmark_delete_external_folder_confirm));
            } else {
                dialog.setMessageText(context.getString(R.string
                        .bookmark_delete_external_item_confirm));
            }
        } else {
            if (item.isFolder()) {
                dialog.setMessageText(context.getString(R.string.bookmark_delete_folder_confirm));
            } else {
                dialog.setMessageText(context.getString(R.string.bookmark_delete_item_confirm));
            }
        }

        dialog.setOkButton(context.getString(R.string.string_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, then deletes and refreshes the list.
                dialog.dismiss();
                removeItem(item);
            }
        });

        dialog.show();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position, so an id shifts when rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkId bookmark = items.get(position);
        if (bookmark == null) {
            return null;
        }
        // Fetched on every bind, so changes made through the manager show once the list is
        // notified.
        BookmarkItem item = manager.getBookmarkItem(bookmark);

        View itemView;
        CommonListRow1 v = null;
        // New rows get a favicon view in place of the default left image, sized from dimensions,
        // plus the shared touch listener; recycled rows keep all of that and are only rebound.
        if (convertView == null) {
            v = new CommonListRow1(context);
            v.setPadding(0, 0, (int) context.getResources().getDimension(R.dimen.common_list_row_padding_lr), 0);
            v.setClickable(true);
            FaviconImageView faviconImageView = new FaviconImageView(context,null);
            LinearLayout.LayoutParams faviconParam = (LinearLayout.LayoutParams) v.getImageLeft().getLayoutParams();
            int faviconSize = context.getResources().getDimensionPixelOffset(R.dimen.nativie_page_icon_size);
            faviconParam.width = faviconParam.height = faviconSize;
            faviconParam.leftMargin = 0;
            faviconParam.rightMargin = context.getResources().getDimensionPixelSize(R.dimen.native_page_icon_right_margin);
            faviconImageView.setLayoutParams(faviconParam);
            v.replaceImageLeft(faviconImageView,faviconParam);
            int color = context.getResources().getColor(
                    R.color.text_color_normal_light);
            v.getTitleView().setTextColor(color);
            itemView = v;

            v.setOnTouchListener(touchListener);

        } else {
            itemView = convertView;
            v = (CommonListRow1) convertView;
        }

        this.bindRow(v, item);
        // Night mode is read from preferences on every bind, so a recycled row follows the current
        // setting.
        v.setDarkStyle(PrefsUtil.getBooleanOrDefault(context, "isNightMode", false));

        return itemView;
    }

    /**
     * bind row to bookmark item.
     */
    private void bindRow(final View v, final BookmarkItem item) {
        CommonListRow1 bookmarkListRow1 = (CommonListRow1) v;
        // The tag carries the BookmarkItem that the gesture callbacks read back.
        bookmarkListRow1.setTag(item);

        // The pad folder shows a fixed title and icon instead of its stored ones; its close icon
        // shows only in edit mode while logged out, matching pruneItems, which keeps it while
        // logged in.
        if (manager.isPadFolder(item.getId(), false)) {
            bookmarkListRow1.setTitleText(R.string.bookmark_title_from_pad);
            ((FaviconImageView)bookmarkListRow1.getFaviconView()).setImageResource(R.drawable
                    .bookmark_folder_pad);
            if (isLoggedIn()) {
                bookmarkListRow1.setImageRight(null);
            } else {
                if (inEditMode) {
                    bookmarkListRow1.setImageRight(R.drawable.tabbar_item_close_hovered);
                    bookmarkListRow1.getImageRight().setTag(item);
                    bookmarkListRow1.getImageRight().setOnClickListener(deleteClickListener);
                } else {
                    bookmarkListRow1.setImageRight(null);
                }
            }
        } else {
            bookmarkListRow1.setTitleText(item.getTitle());

            if (item.isFolder()) {
                ((FaviconImageView)bookmarkListRow1.getFaviconView()).setImageResource(R
                        .drawable.bookmark_folder);
            } else {
                // Plain bookmarks get their favicon from the listener; with no listener the icon
                // is not set here.
                if (listener != null) {
                    listener.loadFavicon((FaviconImageView)bookmarkListRow1.getFaviconView(), item
                            .getUrl());
                }
            }

            if (inEditMode) {
                bookmarkListRow1.setImageRight(R.drawable.tabbar_item_close_hovered);
                bookmarkListRow1.getImageRight().setTag(item);
                bookmarkListRow1.getImageRight().setOnClickListener(deleteClickListener);
            } else {
                bookmarkListRow1.setImageRight(null);
            }
        }
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            currentView = v;
            // Returns what the detector reports, so the row counts the event as handled only when
            // a gesture claims it.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector
            .SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            BookmarkItem item = (BookmarkItem) currentView.getTag();
            if (inEditMode) {
                // External items cannot be edited, so a tap on one in edit mode does nothing;
                // folders get the rename dialog, bookmarks the full edit dialog with folder
                // choice.
                if (!manager.isExternalItem(item.getId())) {
                    if (item.isFolder()) {
                        editItem(item);
                    } else {
                        BookmarkListAdapter.this.showEditDialog(item);
                    }
                }
            } else {
                // Outside edit mode a folder tap navigates into that folder within this adapter.
                if (item.isFolder()) {
                    loadFolder(item.getId());
                } else {
                    if (listener != null) {
                        listener.onUrlClicked(item.getUrl());
                    }
                }
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // No context menu in edit mode or on the pad folder.
            if (inEditMode) {
                return;
            }
            final BookmarkItem item = (BookmarkItem) currentView.getTag();
            if (manager.isPadFolder(item.getId(), false)) {
                return;
            }
            final PopupWindowHelper popup = new PopupWindowHelper();

            View menu = LayoutInflater.from(context).inflate(R.layout
                    .contextmenu_bookmark_edit_item_layout, null);
            View rename = menu.findViewById(R.id.bookmark_edit_item_contextmenu_rename);
            // Rename is hidden for external items, as tap-to-edit is.
            if (manager.isExternalItem(item.getId())) {
                rename.setVisibility(View.GONE);
            } else {
                rename.setVisibility(View.VISIBLE);
                rename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        if (item.isFolder()) {
                            editItem(item);
                        } else {
                            BookmarkListAdapter.this.showEditDialog(item);
                        }
                    }
                });
            }
            View delete = menu.findViewById(R.id.bookmark_edit_item_contextmenu_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    confirmDelete(item);
                }
            });

            // The shared menu layout's open, new-folder and move-to entries are hidden; this menu
            // offers rename, delete and, for bookmarks, add to the new tab.
            View open = menu.findViewById(R.id.bookmark_edit_item_contextmenu_open);
            open.setVisibility(View.GONE);
            View newFolder = menu.findViewById(R.id.bookmark_edit_item_contextmenu_newfolder);
            newFolder.setVisibility(View.GONE);
            View moveTo = menu.findViewById(R.id.bookmark_edit_item_contextmenu_moveto);
            moveTo.setVisibility(View.GONE);
            View addNtp = menu.findViewById(R.id.bookmark_edit_item_contextmenu_add_ntp);
            if (item.isFolder()) {
                addNtp.setVisibility(View.GONE);
            } else {
                addNtp.setVisibility(View.VISIBLE);
                addNtp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        BookmarkStore.BookmarkItem bookmarkItem = new BookmarkStore.BookmarkItem();
                        bookmarkItem.url = item.getUrl();
                        bookmarkItem.title = item.getTitle();
                        // Same check-then-insert and refresh as the add dialog's checkbox, so the
                        // new-tab list is refreshed only after a real insert.
                        if (!BookmarkStore.hasBookmark(context, bookmarkItem)) {
                            BookmarkStore.insertBookmark(context, bookmarkItem);
                            NewTabBookmarkManager bookmarkManager = NewTabBookmarkManager.getInstance(context);
                            bookmarkManager.setNeedRefresh(true);
                            bookmarkManager.refresh();
                        }
                    }
                });
            }
            int width = AppUtils.dpToPx(context, 168.0f);
            popup.init(width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Measuring with 0, 0 (unspecified) gives the menu's natural height, which the
            // placement below needs.
            menu.measure(0, 0);

            int posX = (int) e.getX();
            // Keeps the menu within the row horizontally: with a 1080 px row, a 504 px menu and a
            // press at x 800, 800 exceeds 576, so x becomes 296.
            if (posX > (currentView.getWidth() - width)) {
                posX = posX - width;
            }
            int[] screenSize = AppUtils.getScreenSize(context);
            int yOffset;
            // When less screen height than the menu's remains below the touch, the menu height is
            // subtracted as well; with a row of 150, a menu of 400 and y 60 the offset is -490
            // instead of -90.
            if ((screenSize[1] - e.getRawY()) < menu.getMeasuredHeight()) {
                yOffset = (int) e.getY() - currentView.getHeight() - menu.getMeasuredHeight();
            } else {
                yOffset = (int) e.getY() - currentView.getHeight();
            }

            popup.show(currentView, menu, posX, yOffset, null, new
                    PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    currentView.setSelected(false);
                }
            });
            // The row stays highlighted while the menu is open; the dismiss listener clears it.
            currentView.setSelected(true);
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // bindRow tagged the close icon with its row's item.
            BookmarkItem item = (BookmarkItem) v.getTag();
            confirmDelete(item);
        }
    };

    /**
     * Renames a folder in place. With op LB_EDIT_FOLDER, another folder of the same title in the
     * same parent blocks the save; returning false keeps the dialog open.
     */
    private void editItem(final BookmarkItem item) {

        final BookmarkId id = item.getId();
        EditDialog.show(context, EditDialog.LB_EDIT_FOLDER, item
                .getTitle(), item.getUrl(), new
                EditDialog.OnInputConfirmListener() {

                    @Override
                    public boolean onConfirm(int op, String title, String
                            url, boolean isNTP) {
                        if (TextUtils.isEmpty(title)) {
                            Toast.makeText(context, com.melsavio.browser_lite
                                            .R.string.tip_empty_input,
                                    Toast.LENGTH_SHORT).show();
                            return false;
                        } else {
                            // Siblings come from the item's parent, since a rename never moves the
                            // folder.
                            List<BookmarkItem> childItems = manager.getChildItems(item.getParentId());
                            if (childItems != null && !childItems.isEmpty()) {
                                for (final BookmarkItem child : childItems) {
                                    // Skips the folder itself by id; only another folder with
                                    // exactly the same title counts, so a bookmark with that title
                                    // does not block the rename.
                                    if ((child == null || child.getId() == null || !child.getId().equals(id))
                                            && (op == EditDialog.LB_EDIT_FOLDER && child.isFolder()
                                            && TextUtils.equals(title, child.getTitle()))) {
                                        Toast.makeText(context, R.string.bookmark_folder_duplicate, Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                }
                            }

                            //Edit title,url
                            manager.setTitle(id, title);
                            // The URL is written back too, with whatever the dialog returned for
                            // it.
                            manager.setUrl(id, url);
                            return true;
                        }
                    }
                });
    }

    private void showEditDialog(final BookmarkItem item) {
        // A new BookmarkDialogs on each call, so folder selection and fields never carry over
        // between dialogs.
        new BookmarkDialogs().showEditDialog(context, item, manager);
    }

    public void loadFolder(final BookmarkId parentId) {
        List<BookmarkId> items = manager.getChildIds(parentId, true, true);
        // A null list leaves the rows, the current folder and the listener untouched.
        if (items != null) {
            // Sorting by id before the split keeps folders and bookmarks each in ascending id
            // order: bookmark 5, folder 2, folder 7, bookmark 1 become 2, 7, 1, 5.
            Collections.sort(items, idComparator);
            List<BookmarkId> folders = new ArrayList<BookmarkId>();
            List<BookmarkId> children = new ArrayList<BookmarkId>();
            for (BookmarkId id : items) {
                BookmarkItem item = manager.getBookmarkItem(id);
                if (item.isFolder()) {
                    folders.add(id);
                } else {
                    children.add(id);
                }
            }
            items.clear();
            items.addAll(folders);
            items.addAll(children);
            // Only in the root, the first pad folder found is moved to the top.
            if (manager.getRootFolderId().equals(parentId)) {
                int i = 0;
                int size = items.size();
                for (i = 0; i < size; i++) {
                    BookmarkId id = items.get(i);
                    if (manager.isPadFolder(id, false)) {
                        break;
                    }
                }
                if (i < size) {
                    BookmarkId id = items.remove(i);
                    items.add(0, id);
                }
            }
            replaceItems(items);
            // Set before the listener runs, so getCurrentFolderId already matches the shown rows
            // inside onFolderLoaded.
            currentFolderId = parentId;
            if (listener != null) {
                // The listener gets the opened folder's own item, not one of its children.
                BookmarkItem item = manager.getBookmarkItem(parentId);
                listener.onFolderLoaded(item);
            }
        }
    }

    /**
     * Callbacks out of the adapter for favicon loading, opening a URL and reporting a folder
     * change.
     */
    public interface BookmarkListener {
        void loadFavicon(FaviconImageView v, String url);

        void onUrlClicked(String url);

        void onFolderLoaded(BookmarkItem item);
    }

}
