/*
 * Shows the bookmark tree one folder at a time through BookmarkListAdapter, backed by the
 * BookmarkManager singleton, and lets the user create folders and delete everything while in edit
 * mode. Manager change callbacks post message 1 to a main-thread Handler, which calls refreshList
 * to reload the current folder and switch between the list and the empty view. onCreate pauses
 * bookmark sync and registers the listener, and onDestroy resumes sync and unregisters it, so the
 * two must stay paired. Back navigation leaves edit mode first, then climbs to the parent folder,
 * and only finishes at the root.
 */
package com.melsavio.browser_lite.bookmark;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.view.EditDialog;
import com.melsavio.browser_lite.view.FaviconImageView;

import java.util.List;

/**
 * Extends AppCompatActivity directly and does its own listener registration, thread hand-off and
 * view-state handling without a loader.
 */
public class BookmarksActivity extends AppCompatActivity {
    private TextView titleText;
    private TextView newFolderButton;
    private TextView deleteAllButton;
    private TextView editButton;
    private View buttonContainer;
    private View rootView;
    private ListView listView;
    private View emptyView;

    private BookmarkListAdapter treeAdapter;
    /**
     * Bound to the main looper so that refreshList, which returns early off the main thread, runs
     * where it may touch views; message 1 is the only one acted on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    refreshList();
                    break;
            }
        }
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (treeAdapter == null) {
                return;
            }
            switch (v.getId()) {
                case R.id.back:
                    BookmarksActivity.this.onBackPressed();
                    break;
                case R.id.btn_edit:
                    treeAdapter.setEditMode(!treeAdapter.isEditMode());
                    if (treeAdapter.isEditMode()) {
                        // Read-only folders keep the new-folder button hidden even in edit mode,
                        // while delete-all is shown either way.
                        if (bookmarkManager.isReadOnlyFolder(treeAdapter.getCurrentFolderId())) {
                            newFolderButton.setVisibility(View.GONE);
                        } else {
                            newFolderButton.setVisibility(View.VISIBLE);
                        }
                        deleteAllButton.setVisibility(View.VISIBLE);
                        editButton.setText(R.string.string_complete);
                    } else {
                        newFolderButton.setVisibility(View.GONE);
                        deleteAllButton.setVisibility(View.GONE);
                        editButton.setText(R.string.string_edit);
                    }
                    break;
                case R.id.btn_new_folder:
                    // The parent is captured when the button is clicked, so the folder is created
                    // in the folder shown at that moment.
                    final BookmarkId parentId = treeAdapter.getCurrentFolderId();
                    final String defaultNewFolderName = getString(R.string.string_newfolder);
                    EditDialog.show(BookmarksActivity.this, EditDialog.LB_ADD, defaultNewFolderName, null, new EditDialog.OnInputConfirmListener() {
                        @Override
                        public boolean onConfirm(int mode, String text, String url, boolean isNTP) {
                            // Returning false tells EditDialog the input was rejected: empty names
                            // and names equal to an existing child folder are refused, while a
                            // non-folder child with the same title does not block the name.
                            if (TextUtils.isEmpty(text)) {
                                Toast.makeText(BookmarksActivity.this, R.string.tip_empty_input, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            List<BookmarkItem> childList = bookmarkManager.getChildItems(parentId);
                            if (childList != null && !childList.isEmpty()) {
                                for (BookmarkItem item : childList) {
                                    if (item.isFolder() && TextUtils.equals(text, item.getTitle())) {
                                        Toast.makeText(BookmarksActivity.this, R.string.bookmark_folder_duplicate, Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                }
                            }
                            // The new folder's index is the current number of children from
                            // getChildIds(parentId, true, true), so with 3 entries it goes at
                            // index 3, the end.
                            BookmarkItem item = bookmarkManager.createFolder(parentId, bookmarkManager.getChildIds(parentId, true, true)
                                    .size(), text);
                            // True only when createFolder returned an item.
                            return item != null;
                        }
                    });
                    break;
                case R.id.btn_del_all:
                    if (treeAdapter.isEmpty()) {
                        Toast.makeText(BookmarksActivity.this, R.string.bookmark_delete_no_item, Toast.LENGTH_SHORT).show();
                    } else {
                        final EditDialog.InputDialog dialog = new EditDialog.InputDialog(BookmarksActivity.this);
                        dialog.setTitleText(BookmarksActivity.this.getString(R.string.string_delete_all));
                        dialog.setMessageText(BookmarksActivity.this.getString(R.string.bookmark_delete_all_confirm));
                        dialog.setOkButton(BookmarksActivity.this.getString(R.string.string_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // 不监听删除全部的数据库消息
                                bookmarkManager.removeListener(bookmarkListener);
                                // pruneItems runs while the listener is detached; the listener is
                                // then reattached so later changes still trigger refreshList, and
                                // edit mode and all three toolbar buttons are reset.
                                treeAdapter.pruneItems();
                                bookmarkManager.addListener(bookmarkListener);
                                treeAdapter.setEditMode(false);
                                newFolderButton.setVisibility(View.GONE);
                                deleteAllButton.setVisibility(View.GONE);
                                editButton.setText(R.string.string_edit);
                            }
                        });
                        dialog.show();
                    }
                    break;
            }
        }
    };
    /**
     * Set in onCreate and cleared in onDestroy; refreshList and onBackPressed both check it for
     * null.
     */
    private BookmarkManager bookmarkManager;
    private final BookmarkManager.BookmarkListener bookmarkListener = new BookmarkManager.BookmarkListener() {
        @Override
        public void onBookmarkChanged() {
            // Both callbacks only enqueue a message, so they may be called from any thread without
            // touching views.
            handler.obtainMessage(1).sendToTarget();
        }

        @Override
        public void onBookmarkReset() {
            handler.obtainMessage(1).sendToTarget();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bookmarkManager = BookmarkManager.getInstance(this);
        // pauseBookmarkSync here is paired with resumeBookmarkSync in onDestroy.
        BrowserUiController.getInstance(this).pauseBookmarkSync();
        bookmarkManager.addListener(bookmarkListener);

        // initViews must come before refreshList so the new adapter can be attached to listView;
        // applyTheme follows, once treeAdapter is already set.
        initViews();
        refreshList();
        applyTheme();
    }

    private void initViews() {
        rootView = LayoutInflater.from(this).inflate(R.layout.bookmarks_nativepage_layout, null, false);
        setContentView(rootView);

        findViewById(R.id.back).setOnClickListener(clickListener);
        buttonContainer = rootView.findViewById(R.id.btn_container);
        // Returning true consumes every touch on the button bar, so no touch there is passed on.
        buttonContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        listView = rootView.findViewById(android.R.id.list);
        listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        emptyView = rootView.findViewById(android.R.id.empty);

        titleText = rootView.findViewById(R.id.title_text);
        newFolderButton = rootView.findViewById(R.id.btn_new_folder);
        newFolderButton.setOnClickListener(clickListener);
        deleteAllButton = rootView.findViewById(R.id.btn_del_all);
        deleteAllButton.setOnClickListener(clickListener);
        editButton = rootView.findViewById(R.id.btn_edit);
        editButton.setOnClickListener(clickListener);
    }

    private void applyTheme() {
        // Same colour scheme as the flat bookmark list, plus the button bar, which takes the title
        // bar's colour.
        boolean night_mode = PrefsUtil.getBooleanOrDefault(this, "isNightMode", false);
        int night_root_bg_color = getResources().getColor(R.color.nativepage_bg_color_night);
        int night_tab_text_color = getResources().getColor(R.color.native_page_tab_night_text_color);
        int night_tab_bg = getResources().getColor(R.color.native_page_tab_night_bg);
        int normal_tab_bg = getResources().getColor(R.color.native_page_tab_blue_bg);

        findViewById(R.id.title_view).setBackgroundColor(night_mode ? night_tab_bg : normal_tab_bg);
        titleText.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);
        rootView.setBackgroundColor(night_mode ? night_root_bg_color : Color.WHITE);

        listView.setBackgroundColor(night_mode ? night_root_bg_color : Color.WHITE);
        listView.setDivider(night_mode ? new ColorDrawable(getResources().getColor(R.color.list_diver_night)) : new ColorDrawable(getResources().getColor(R.color.wrench_pager_menu_pager_indicator_diver_day)));
        listView.setDividerHeight(1);
        buttonContainer.setBackgroundColor(night_mode ? night_tab_bg : normal_tab_bg);
        newFolderButton.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);
        deleteAllButton.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);
        editButton.setTextColor(night_mode ? night_tab_text_color : Color.WHITE);

        // Only the row views currently attached to the list are restyled.
        if (treeAdapter != null) {
            int count = listView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = listView.getChildAt(i);
                if (view != null) {
                    BookmarkListAdapter.setRowDarkStyle(view, night_mode);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BrowserUiController.getInstance(this).resumeBookmarkSync();
        // Nulling the manager makes refreshList skip its work and makes back simply close the
        // screen for anything that still runs after destroy.
        if (bookmarkManager != null) {
            bookmarkManager.removeListener(bookmarkListener);
            bookmarkManager = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (treeAdapter.isEditMode()) {
            treeAdapter.setEditMode(false);
            newFolderButton.setVisibility(View.GONE);
            deleteAllButton.setVisibility(View.GONE);
            editButton.setText(R.string.string_edit);
        } else {
            //当前不是根节点
            boolean cur_not_root = false;
            // Without a manager the flag stays false and back closes the activity.
            if (bookmarkManager != null) {
                BookmarkId bookmarkId = treeAdapter.getCurrentFolderId();
                BookmarkItem mCurrentFolder = bookmarkManager.getBookmarkItem(bookmarkId);
                // Folders are compared by numeric id: a current folder whose id equals the root's
                // gives false, so super.onBackPressed finishes; any other id loads
                // mCurrentFolder's parent and the activity stays open.
                cur_not_root = bookmarkId.getId() == bookmarkManager.getRootFolderId().getId() ? false : true;
                if (cur_not_root) {
                    //得到当前的父书签
                    BookmarkId parentId = mCurrentFolder.getParentId();
                    //加载父文件夹
                    treeAdapter.loadFolder(parentId);
                }

            }
            if (cur_not_root == false) {
                super.onBackPressed();
            }
        }
    }

    public boolean isOnMainThread() {
        // True when the calling thread is the thread that owns the main Looper.
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    private void refreshList() {
        // Does nothing when called off the main thread or after onDestroy has cleared the manager.
        if (!isOnMainThread() || bookmarkManager == null) {
            return;
        }

        // The adapter and its listener are built once, on the first refresh, and reused by later
        // calls.
        if (treeAdapter == null) {
            treeAdapter = new BookmarkListAdapter(this, bookmarkManager);
            treeAdapter.setListener(new BookmarkListAdapter.BookmarkListener() {
                @Override
                public void onFolderLoaded(BookmarkItem folder) {
                    if (titleText != null) {
                        // Title choice: the root folder gets the fixed root name, a folder from
                        // the pad side gets its fixed title, and any other folder shows its own
                        // title.
                        boolean isRoot = folder.getId().getId() == bookmarkManager.getRootFolderId().getId();
                        if (isRoot) {
                            titleText.setText(R.string.string_bookmark_root_name);
                        } else {
                            //判断当前的文件夹是不是来自平板端的书签文件夹
                            if (bookmarkManager.isPadFolder(folder.getId(), false)) {
                                titleText.setText(R.string.bookmark_title_from_pad);
                            } else {
                                titleText.setText(folder.getTitle());
                            }
                        }
                    }

                }

                @Override
                public void loadFavicon(FaviconImageView imageView, String url) {
                    imageView.loadFavicon(url);
                }

                @Override
                public void onUrlClicked(String url) {
                    // Empty URLs are ignored; otherwise the page opens in the current tab and this
                    // screen closes.
                    if (!TextUtils.isEmpty(url)) {
                        BrowserConsole bc = BrowserConsole.getInstance(BookmarksActivity.this);
                        bc.loadUrlInCurrentTab(url);
                        BookmarksActivity.this.finish();
                    }
                }
            });
            if (listView != null) {
                listView.setAdapter(treeAdapter);
            }
        }
        // Reloads whichever folder is current, so a change notification keeps the user in the same
        // place in the tree.
        treeAdapter.loadFolder(treeAdapter.getCurrentFolderId());
        // After each refresh exactly one of the list and the empty view is visible.
        boolean empty = treeAdapter.isEmpty();
        if (listView != null && emptyView != null) {
            if (empty) {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

    }
}
