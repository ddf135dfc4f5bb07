/*
 * One row of a folder tree: it shows a folder's title above a container of nested rows for its
 * subfolders, which bind builds recursively. The row must be inflated from its layout so
 * onFinishInflate finds the child views before bind is called. Taps, double taps and long presses
 * on the folder info area go through FolderTouchHelper to FolderTreeListener. That listener also
 * decides whether the row can expand, and it receives selectFolder when the arrow is clicked or
 * the rename field is confirmed. When the rename field loses focus, the new title is written back
 * through BookmarkManager.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.MarginCompat;

import java.util.List;

public class FolderTreeItem extends LinearLayout {
    private ImageView arrowIcon;
    private ImageView selectedIcon;
    private ImageView folderIcon;
    private TextView textView;
    private LinearLayout childContainer;
    private LinearLayout folderInfo;
    private EditText editText;
    private BookmarkManager bookmarkManager;
    private BookmarkId bookmarkId;
    private boolean expanded;
    private int depth;
    private FolderTreeListener listener;
    private FolderTouchHelper touchHelper;
    /**
     * Forwards gestures to the tree listener; drag moves and drag ends are not acted on, and drag
     * start and double tap report false when no listener is set.
     */
    private FolderTouchHelper.FolderGestureListener gestureListener = new FolderTouchHelper.FolderGestureListener() {
        @Override
        public void onDrag(MotionEvent event) {
        }

        @Override
        public boolean onDragStart(MotionEvent event) {
            return listener != null && listener.onLongPress(event, FolderTreeItem.this);
        }

        @Override
        public boolean onTap(MotionEvent event) {
            listener.onSingleTap(event, FolderTreeItem.this);
            return true;
        }

        @Override
        public boolean onDragEnd(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return listener != null && listener.onDoubleTap(event, FolderTreeItem.this);
        }
    };

    public FolderTreeItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each row adds depth dp to the arrow's existing start margin, and children are bound with
     * depth + 8: the root at 0 adds nothing, its children get 8dp and grandchildren 16dp.
     */
    public void bind(BookmarkId folderId, boolean expanded, int depth, FolderTreeListener listener) {
        bookmarkId = folderId;
        this.listener = listener;
        this.depth = depth;
        this.expanded = expanded;
        bookmarkManager = BookmarkManager.getInstance(getContext());
        folderInfo.setEnabled(this.listener.canExpand(this));
        LayoutParams layoutParams = (LayoutParams) arrowIcon.getLayoutParams();
        MarginCompat.setStartMargin(layoutParams, MarginCompat.getStartMargin(layoutParams) + AppUtils.dpToPx(getContext(), depth));

        textView.setText(bookmarkManager.getBookmarkItem(bookmarkId).getTitle());
        // The root folder shows the fixed root name instead of its stored title.
        if (bookmarkManager.getRootFolderId().equals(bookmarkId)){
            textView.setText(R.string.string_bookmark_root_name);
        }
        // Each child id becomes a nested row, bound collapsed with the same listener, so the
        // recursion ends at folders with no children.
        List<BookmarkId> sublist = bookmarkManager.getChildIds(bookmarkId, true, false);
        for (BookmarkId childId : sublist) {
            //如果是来自平板端的书签文件夹，则不加载
            if (bookmarkManager.isPadFolder(childId,false)){
                continue;
            }
            FolderTreeItem item = (FolderTreeItem) LayoutInflater.from(getContext()).inflate(R.layout.folder_tree_item, childContainer, false);
            item.bind(childId, false, depth + 8, this.listener);
            childContainer.addView(item);
        }
        // Applies the initial expanded state to the arrow, the folder icon and the child
        // container.
        updateArrow();
    }

    public BookmarkId getBookmarkId() {
        return bookmarkId;
    }

    @Override
    protected void onFinishInflate() {
        folderInfo = findViewById(R.id.folder_info);
        touchHelper = new FolderTouchHelper(getContext(), gestureListener);
        // The helper sees every touch, but false is returned, so folderInfo's own handling of the
        // event still runs.
        folderInfo.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchHelper.dispatchTouch(event);
                return false;
            }
        });
        arrowIcon = findViewById(R.id.folder_arrow);
        folderIcon = findViewById(R.id.folder_folder);
        editText = findViewById(R.id.folder_edit_text);

        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The soft keyboard follows focus; when focus leaves, the edited text replaces the
                // label, the field is hidden and the folder is renamed if the row has been bound.
                AppUtils.setSoftInputVisible(getContext(), v, hasFocus);
                if (!hasFocus) {
                    textView.setText(editText.getText());
                    textView.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.GONE);
                    if (bookmarkId != null) {
                        bookmarkManager.renameFolder(bookmarkId, textView.getText().toString());
                    }
                }
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the IME Done action and a hardware Enter key-down count as confirming and
                // select this folder; the action is consumed only in those cases.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    listener.selectFolder(FolderTreeItem.this);
                    handled = true;
                }
                return handled;
            }
        });
        textView = findViewById(R.id.folder_text_view);
        childContainer = findViewById(R.id.folder_container);

        arrowIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the arrow flips the expansion and also selects the folder.
                toggleExpanded();
                listener.selectFolder(FolderTreeItem.this);
            }
        });
        selectedIcon = findViewById(R.id.folder_selected);
    }

    @Override
    public void setSelected(boolean enabled) {
        if (folderInfo != null) {
            folderInfo.setSelected(enabled);
        }
        selectedIcon.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void toggleExpanded() {
        expanded = !expanded;
        updateArrow();
    }

    private void updateArrow() {
        // Expanded shows the down arrow, the open folder icon and the child rows; collapsed hides
        // the children.
        if (expanded) {
            arrowIcon.setImageResource(R.drawable.arrow_down_normal);
            folderIcon.setImageResource(R.drawable.listfolder_open);
            childContainer.setVisibility(VISIBLE);
        } else {
            arrowIcon.setImageResource(R.drawable.arrow_right_normal);
            folderIcon.setImageResource(R.drawable.listfolder_normal);
            childContainer.setVisibility(GONE);
        }
    }

}
