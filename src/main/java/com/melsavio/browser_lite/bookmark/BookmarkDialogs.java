/*
 * Builds and shows the add and modify bookmark dialogs, each with URL and title fields above a
 * folder tree where one folder is marked as the target. Both flows call buildDialog first. It
 * stores the context and both edit fields in instance fields, fills the tree from the manager's
 * root folder and selects the root. The shared tree listener keeps at most one folder in
 * selectedFolder and hides the keyboard of a focused field on every gesture. The OK handlers read
 * selectedFolder when pressed, reject empty input and duplicates, then write through the bookmark
 * manager.
 */
package com.melsavio.browser_lite.bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.db.bookmark.BookmarkStore;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.view.EditDialog;

import java.util.List;

/**
 * Holds the state of one dialog at a time; two dialogs open from one instance would share
 * selectedFolder and the input fields.
 */
public class BookmarkDialogs {


    private EditText urlInput;
    private EditText titleInput;
    /**
     * Target folder of the dialog; in the edit flow null means the item keeps its current parent.
     */
    private FolderTreeItem selectedFolder;
    private Context context;
    /**
     * Receives gestures from the FolderTreeItem row bound in buildDialog; every gesture selects
     * the touched folder and hides the soft keyboard.
     */
    private FolderTreeListener treeListener = new FolderTreeListener() {
        @Override
        public void selectFolder(FolderTreeItem folder) {
            // Clears the old row's selected state before marking the new one, so at most one row
            // shows as selected; passing the current folder again does nothing, and null only
            // clears.
            if (BookmarkDialogs.this.selectedFolder != folder) {
                if (BookmarkDialogs.this.selectedFolder != null) {
                    BookmarkDialogs.this.selectedFolder.setSelected(false);
                }
                BookmarkDialogs.this.selectedFolder = folder;
                if (BookmarkDialogs.this.selectedFolder != null) {
                    BookmarkDialogs.this.selectedFolder.setSelected(true);
                }
            }
        }

        @Override
        public void hideKeyboards() {
            // Each field is checked on its own because only the focused one owns the keyboard;
            // both are null until buildDialog has run.
            if (urlInput != null && urlInput.isFocused()) {
                AppUtils.setSoftInputVisible(context, urlInput, false);
            }
            if (titleInput != null && titleInput.isFocused()) {
                AppUtils.setSoftInputVisible(context, titleInput, false);
            }
        }

        @Override
        public void onSingleTap(MotionEvent e, FolderTreeItem treeItem) {
            selectFolder(treeItem);
            hideKeyboards();
        }

        @Override
        public boolean onLongPress(MotionEvent e, FolderTreeItem treeItem) {
            // A long press expands or collapses the folder and also selects it; returning true
            // marks the gesture as consumed.
            treeItem.toggleExpanded();
            selectFolder(treeItem);
            hideKeyboards();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e, FolderTreeItem treeItem) {
            selectFolder(treeItem);
            hideKeyboards();
            return true;
        }

        @Override
        public boolean canExpand(FolderTreeItem treeItem) {
            // Every folder may be expanded.
            return true;
        }
    };

    /**
     * Modifies an existing bookmark: on OK it sets title and URL, then moves the item to the end
     * of the chosen folder, or of its own parent when none is chosen.
     */
    public void showEditDialog(Context context, final BookmarkItem item, final BookmarkManager manager) {
        final EditDialog.InputDialog dialog;
        dialog = buildDialog(context, context.getString(R.string.bookmark_modify_item),
                item.getUrl(), item.getTitle(), false);

        // No folder selected: the item stays in its own parent unless the user picks one
        treeListener.selectFolder(null);

        /** dialog view listener **/
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dialog.getTitleText();
                String url = dialog.getUrlText();

                final BookmarkId bookmarkId = item.getId();
                // Both fields must be non-empty; otherwise control falls through to the
                // empty-input toast and the dialog stays open.
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    BookmarkId parentId = null;
                    if (selectedFolder != null) {
                        parentId = selectedFolder.getBookmarkId();
                    } else {
                        parentId = item.getParentId();
                    }
                    List<BookmarkItem> childItems = manager.getChildItems(parentId);
                    if (childItems != null && !childItems.isEmpty()) {
                        for (final BookmarkItem child : childItems) {
                            // A duplicate is another non-folder child with the same title and the
                            // same URL; the item itself is skipped by id, so saving without
                            // changes works, and matching only one of the two fields is allowed.
                            if ((child == null || child.getId() == null || !child.getId().equals(bookmarkId)) && !child.isFolder() &&
                                    TextUtils.equals(title, child.getTitle()) && TextUtils.equals(url, child.getUrl())) {
                                Toast.makeText(context, R.string.bookmark_item_duplicate, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    //Edit title,url
                    List<BookmarkId> items = manager.getChildIds(parentId, true, true);
                    // Order is the number of ids getChildIds returns for the target folder, which
                    // is the slot after the last one; a folder with 3 children gives order 3, and
                    // the item's own entry counts when it already lives there.
                    int order = items.size();
                    manager.setTitle(bookmarkId, title);
                    manager.setUrl(bookmarkId, url);
                    // moveItem runs even when the folder is unchanged, so the edited item always
                    // ends up at that order.
                    manager.moveItem(bookmarkId, parentId, order);
                    dialog.dismiss();
                    return;
                }
                Toast.makeText(context, com.melsavio.browser_lite.R.string.tip_empty_input, Toast.LENGTH_SHORT).show();
            }
        };

        dialog.setOkButton(context.getString(R.string.string_modify), onClickListener);
        // The cast needs an Activity context; over a finishing activity the dialog is built but
        // not shown.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
    }


    /**
     * Adds a URL to the selected folder and, when the checkbox is ticked, to the new-tab bookmark
     * store as well; bookmark sync is paused while the dialog is up.
     */
    public void showAddDialog(Context context, String url, String title, final BookmarkSyncManager
            bookmarkSyncManager) {
        final EditDialog.InputDialog dialog;
        dialog = buildDialog(context, context.getString(R.string.bookmarks_add),
                url, title, true);

        /** dialog view listener **/
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = dialog.getTitleText();
                String url = dialog.getUrlText();
                if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                    BookmarkManager manager = BookmarkManager.getInstance(context);
                    // Read at press time; buildDialog selected the root, so this is the root
                    // unless the user tapped another folder.
                    BookmarkId parentId = selectedFolder.getBookmarkId();
                    List<BookmarkItem> childItems = manager.getChildItems(parentId);
                    boolean alreadyHasUrl = false;
                    if (childItems != null && !childItems.isEmpty()) {
                        for (final BookmarkItem child : childItems) {
                            // Unlike the edit flow, only the URL is compared: an existing
                            // non-folder child with that URL skips the add whatever its title, yet
                            // the checkbox step still runs and the dialog still closes.
                            if (!child.isFolder() && TextUtils.equals(child.getUrl(), url)) {
                                alreadyHasUrl = true;
                                break;
                            }
                        }
                    }

                    List<BookmarkId> items = manager.getChildIds(parentId, true, true);
                    // The new bookmark goes after the last child; 5 ids give order 5.
                    int order = items.size();
                    if (!alreadyHasUrl) {
                        manager.addBookmark(parentId, order, title, url);
                        Toast.makeText(context, R.string.add_bookmark_success, Toast.LENGTH_SHORT).show();
                    }

                    View container = dialog.getCustomContainer();
                    // The checkbox is only visible in this flow, since buildDialog hides it when
                    // showCheckBox is false.
                    CheckBox checkbox = container.findViewById(R.id.checkbox);
                    if (checkbox.isChecked()) {
                        BookmarkStore.BookmarkItem item = new BookmarkStore.BookmarkItem();
                        item.url = url;
                        item.title = title;
                        // The store is checked before inserting, and NewTabBookmarkManager is refreshed
                        // only after a real insert.
                        if (!BookmarkStore.hasBookmark(context, item)) {
                            BookmarkStore.insertBookmark(context, item);
                            NewTabBookmarkManager bookmarkManager = NewTabBookmarkManager.getInstance(context);
                            bookmarkManager.setNeedRefresh(true);
                            bookmarkManager.refresh();
                        }
                    }
                    // Dismissing fires the dismiss listener below, which resumes bookmark sync.
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, com.melsavio.browser_lite.R.string.tip_empty_input, Toast.LENGTH_SHORT).show();
                }
            }
        };

        dialog.setOkButton(context.getString(R.string.string_add), onClickListener);
        // Resumes the bookmark sync that is paused once the dialog opens.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                BrowserUiController.getInstance((Activity) context).resumeBookmarkSync();
            }
        });

        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }
        // Sync is paused even when the dialog was not shown for a finishing activity.
        BrowserUiController.getInstance((Activity) context).pauseBookmarkSync();
    }

    /**
     * Creates the dialog and stores the context and edit fields in the instance, where the tree
     * listener and OK handlers read them later; showCheckBox switches the new-tab checkbox between
     * visible and gone.
     */
    private EditDialog.InputDialog buildDialog(Context context, String dialogTitle, String
            url, String title, boolean showCheckBox) {
        final EditDialog.InputDialog dialog;
        this.context = context;
        dialog = new EditDialog.InputDialog(context);

        dialog.setTitleText(dialogTitle);

        urlInput = dialog.getUrlEdit();
        titleInput = dialog.getTitleEdit();

        dialog.setUrlInput(context.getString(R.string.bookmark_popup_url), url, true);
        dialog.setTitleInput(context.getString(R.string.bookmark_popup_title), title, true);

        /** folder list view **/
        View customContainer = LayoutInflater.from(context).inflate(R.layout
                .bookmarks_add_directory, null);
        CheckBox checkbox = customContainer.findViewById(R.id.checkbox);
        checkbox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        ViewGroup bookmarkTree = customContainer.findViewById(R.id.bookmarks_tree);
        BookmarkManager manager = BookmarkManager.getInstance(this.context);
        FolderTreeItem ftv = (FolderTreeItem) LayoutInflater.from(context).inflate(R
                .layout.folder_tree_item, bookmarkTree, false);
        // Passing treeListener routes this root row's gestures into this dialog's selection state.
        ftv.bind(manager.getRootFolderId(), false, 9, treeListener);
        bookmarkTree.addView(ftv);
        // The root is the default target; showEditDialog clears it right after, so an edit keeps
        // the item's parent unless a folder is tapped.
        treeListener.selectFolder(ftv);
        dialog.setCustomView(customContainer);
        return dialog;
    }
}
