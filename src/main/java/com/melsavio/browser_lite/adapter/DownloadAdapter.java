/*
 * Feeds a ListView of downloads: getView builds or reuses a CommonListRow1, keeps a ViewHolder on
 * the row's middle view, and bindRow fills in the title, the size-and-status summary, the
 * file-type icon and the right-hand image. In normal mode the right image opens a pause, delete
 * and copy-link popup. In selection mode it shows a checkbox backed by selectedIds, which
 * setSelectionMode clears, selectAll and row taps fill, and deleteSelected consumes. A tap opens a
 * completed file; a long press, detected by a GestureDetector fed by the row touch listener,
 * offers a delete entry. Pause, resume and cancel all go through DownloadController's singleton.
 */
package com.melsavio.browser_lite.adapter;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.download.DownloadController;
import com.melsavio.browser_lite.download.filetype.FileIcons;
import com.melsavio.browser_lite.download.filetype.MimeTypes;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;
import com.melsavio.browser_lite.util.SizeFormatter;
import com.melsavio.browser_lite.view.CustomPopupMenu;
import com.melsavio.browser_lite.view.PopupWindowHelper;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Row data lives only in items; getCount, getItem and getItemId treat an empty list as zero rows.
 */
public class DownloadAdapter extends BaseAdapter {

    /**
     * Used for resources, inflating the popup layout, building popup menus, the clipboard service
     * and toasts.
     */
    private Context context;
    /**
     * setItems copies into this list, but getItems hands out the list itself, so callers' edits
     * change the rows without a notifyDataSetChanged.
     */
    private ArrayList<DownloadInfo> items = new ArrayList<>();

    // 多选模式下已选中的项目ID
    private final Set<Integer> selectedIds = new HashSet<>();

    /**
     * Switches bindRow between the menu button and the checkbox, and makes the row tap toggle
     * selection instead of opening the file.
     */
    private boolean selectionMode;

    /**
     * Called after each single-row toggle, with the selected count and the item count; selectAll
     * and setSelectionMode do not call it.
     */
    private SelectionListener selectionListener;

    public DownloadAdapter(Context context) {
        this.context = context;
        // Built here rather than at the declaration because it needs the context; gestureListener
        // is already set by its field initializer, which runs before this constructor body.
        gestureDetector = new GestureDetector(this.context, gestureListener);
    }

    /**
     * A null list just empties the adapter; either way the view is told to redraw.
     */
    public void setItems(ArrayList<DownloadInfo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public ArrayList<DownloadInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items != null && items.size() >= 1 ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null && items.size() >= 1 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the ID, so an ID follows the slot and not the download once the
        // list changes.
        return items != null && items.size() >= 1 ? position : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DownloadInfo downloadInfo = items.get(position);
        CommonListRow1 row;
        // Listeners and padding are set only when a row is created; recycled rows keep them, and
        // bindRow refreshes everything that depends on the item.
        if (convertView == null) {
            row = new CommonListRow1(context);
            row.setClickable(true);
            row.setPadding(AppUtils.dpToPx(context, 4f), 0, 0, 0);

            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) row.getImageLeft().getLayoutParams();
            l.leftMargin = 0;
            row.getImageLeft().setLayoutParams(l);

            int padding = (int) context.getResources().getDimension(R.dimen.common_list_row_padding_lr);
            row.getImageRight().setPadding(padding, padding, padding, padding);
            row.setOnClickListener(rowClickListener);
            row.setOnTouchListener(touchListener);
        } else {
            row = (CommonListRow1) convertView;
        }
        // 使用子view的tag来存viewholder，而不直接设置到convertview上，
        // 因为父容器已经设了tag（map on click事件需要）
        View v = row.getMiddleView();
        ViewHolder viewHolder;
        // The holder is created once per middle view and found again through its tag when the row
        // is recycled.
        if (v.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.titleView = v.findViewById(R.id.common_tv_title);
            viewHolder.summaryView = v.findViewById(R.id.common_tv_summary);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // bindRow reads the holder from the middle view's tag, so the tag must be in place before
        // this call.
        bindRow(row, downloadInfo);
        return row;
    }

    /**
     * Expects a row made by getView, whose middle view already carries a ViewHolder tag. The
     * DownloadInfo stored as the row tag is what the click and long-press handlers read back.
     */
    public void bindRow(View view, DownloadInfo downloadInfo) {
        String unknownSize = context.getString(R.string.download_size_unknown);
        CommonListRow1 row = (CommonListRow1) view;
        row.setTag(downloadInfo);
        ViewHolder viewHolder = (ViewHolder) row.getMiddleView().getTag();
        viewHolder.setTextAndShow(viewHolder.titleView, downloadInfo.getFileName());
        // For a running download the summary is the downloaded size, " / ", the total size, " - ",
        // then the in-progress text.
        viewHolder.setTextAndShow(viewHolder.summaryView,
                formatProgress(downloadInfo, unknownSize) + " - " + getStatusText(context, downloadInfo));

        row.setTitleText(downloadInfo.getFileName());
        row.getSummaryView().setSingleLine();
        row.getSummaryView().setEllipsize(TextUtils.TruncateAt.END);
        row.setSummaryText(formatProgress(downloadInfo, unknownSize) + " - " + getStatusText(context, downloadInfo));

        // The icon is chosen from the type derived from the file name, not from the download's
        // stored state.
        String fileType = MimeTypes.getFileType(downloadInfo.getFileName(), context.getApplicationContext());
        row.setImageLeft(FileIcons.getFileIconRes(context, fileType));
        if (selectionMode) {
            row.getImageRight().setVisibility(View.VISIBLE);
            // Made non-clickable so a tap on the checkbox reaches the row's click listener, which
            // does the toggling.
            row.getImageRight().setClickable(false);
            if (selectedIds.contains(downloadInfo.getDownloadId())) {
                row.getImageRight().setImageResource(R.drawable.checkbox2_normal);
            } else {
                row.getImageRight().setImageResource(R.drawable.checkbox_normal);
            }
        } else {
            row.getImageRight().setClickable(true);
            row.getImageRight().setImageResource(R.drawable.download_menu);
            // The tag lets showContextMenu find the download from the image that was tapped.
            row.getImageRight().setTag(downloadInfo);
            row.getImageRight().setOnClickListener(menuClickListener);
        }
        row.setDarkStyle(AppUtils.isNightMode);
    }

    /**
     * Any exception is swallowed, so a view that is not a CommonListRow1 is simply left unchanged.
     */
    public static void setRowDarkStyle(View view, boolean darkStyle) {
        try {
            ((CommonListRow1) view).setDarkStyle(darkStyle);
        } catch (Exception e) {
        }
    }

    /**
     * Caches the middle view's title and summary text views; setTextAndShow also makes a hidden
     * one visible.
     */
    private static final class ViewHolder {
        TextView titleView;
        TextView summaryView;
        void setTextAndShow(TextView tv, String text) {
            tv.setText(text);
            if (tv.getVisibility() != View.VISIBLE) {
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showContextMenu(v);
        }
    };

    /**
     * Last row touched, set by touchListener before the event reaches the gesture detector, and
     * read by the long-press handler and the menu's dismiss listener.
     */
    private View touchedView;

    private final GestureDetector.OnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public void onLongPress(MotionEvent e) {
                    // No long-press menu while choosing items for bulk deletion.
                    if (selectionMode) {
                        return;
                    }
                    final DownloadInfo info = (DownloadInfo) touchedView.getTag();
                    final CustomPopupMenu contextMenu = new CustomPopupMenu(context);
                    // The item ID passed here is the one matched in onItemClick below.
                    contextMenu.addItem(R.string.download_delete_task, 0x690012);

                    contextMenu.setItemClickListener(new CustomPopupMenu.ItemClickListener() {
                        @Override
                        public void onItemClick(int id, Object tag) {
                            switch (id) {
                                case 0x690012:
                                    contextMenu.dismiss();
                                    deleteTask(info);
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                    contextMenu.setDismissListener(new CustomPopupMenu.DismissListener() {
                        @Override
                        public void onDismiss() {
                            // Removes the highlight set when the menu was shown.
                            touchedView.setSelected(false);
                        }
                    });
                    // 只有父容器为ListView时才显示菜单
                    ViewParent parent = touchedView.getParent();
                    // The menu is shown only when the row sits directly in a ListView, and it is
                    // kept within the list's bounds.
                    if (parent instanceof ListView) {
                        ListView listView = (ListView) parent;
                        Rect rect = new Rect(listView.getLeft(), listView.getTop(),
                                listView.getRight(), listView.getBottom());
                        contextMenu.show(touchedView, (int) e.getRawX(), (int) e.getRawY(), rect);
                        touchedView.setSelected(true);
                    }
                }
            };

    final GestureDetector gestureDetector;
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchedView = v;
            // Every touch passes through the detector so it can spot a long press on the row
            // stored in touchedView.
            return gestureDetector.onTouchEvent(event);
        }
    };

    private final View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CommonListRow1 row = (CommonListRow1) v;
            DownloadInfo info = (DownloadInfo) v.getTag();
            // A row that has never been bound has no tag and ignores taps.
            if (info == null) {
                return;
            }
            if (selectionMode) {
                // Toggle example: with selectedIds {3}, tapping download 3 removes it, shows the
                // empty checkbox, and reports (0, items.size()).
                int downloadId = info.getDownloadId();
                if (selectedIds.contains(downloadId)) {
                    selectedIds.remove(downloadId);
                    row.getImageRight().setImageResource(R.drawable.checkbox_normal);
                } else {
                    selectedIds.add(downloadId);
                    row.getImageRight().setImageResource(R.drawable.checkbox2_normal);
                }
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectedIds.size(), items.size());
                }
            } else {
                // Only a completed download responds, by opening its saved file; other states do
                // nothing on tap.
                switch (info.getDownloadState()) {

                    // 已完成的下载直接打开文件
                    case DownloadManager.STATUS_SUCCESSFUL: {
                        String filePath = info.getFilePath();
                        AppUtils.openFile(context, filePath);
                        break;
                    }

                    default:
                        break;
                }


            }

        }
    };

    /**
     * 显示下载项的快捷菜单
     *
     * @param anchor 指向的控件
     */
    private void showContextMenu(final View anchor) {
        // The menu button is not offered while selection mode is on.
        if (selectionMode) {
            return;
        }
        final PopupWindowHelper popup = new PopupWindowHelper();
        View view = LayoutInflater.from(context).inflate(
                R.layout.contextmenu_download_item_layout, null);

        TextView pauseTaskItem = view.findViewById(R.id.contextmenu_download_pause_task);
        DownloadInfo infoItem = (DownloadInfo) anchor.getTag();
        // A successful download, shown as complete, gets no pause or resume entry. Running and
        // paused set the pause or resume label; any other state keeps the layout's
        // default text.
        if (infoItem.getDownloadState() == DownloadManager.STATUS_SUCCESSFUL) {
            pauseTaskItem.setVisibility(View.GONE);
        } else {
            pauseTaskItem.setVisibility(View.VISIBLE);
            if (infoItem.getDownloadState() == DownloadManager.STATUS_RUNNING) {
                pauseTaskItem.setText(R.string.download_pause_task);
            }
            if (infoItem.getDownloadState() == DownloadManager.STATUS_PAUSED) {
                pauseTaskItem.setText(R.string.download_resume_task);
            }
            pauseTaskItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    // The tag is read again at click time. Then a running download pauses and any
                    // other state resumes.
                    DownloadInfo infoItem = (DownloadInfo) anchor.getTag();
                    // The int download ID is widened to long for DownloadController.
                    long downloadId = infoItem.getDownloadId();
                    if (infoItem.getDownloadState() == DownloadManager.STATUS_RUNNING) {
                        DownloadController.getInstance().pauseDownload(downloadId);
                    } else {
                        DownloadController.getInstance().resumeDownload(downloadId);
                    }
                    // Redraws rows so the summary reflects whatever state items hold after the
                    // call.
                    notifyDataSetChanged();
                }
            });
        }

        TextView deleteTaskItem = view.findViewById(R.id.contextmenu_download_delete_task);
        deleteTaskItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                DownloadInfo infoItem = (DownloadInfo) anchor.getTag();
                deleteTask(infoItem);
            }
        });

        // The view with the delete-task-and-file ID is relabelled and reused as the copy-link
        // entry.
        TextView copyLinkItem = view.findViewById(R.id
                .contextmenu_download_delete_task_and_file);
        copyLinkItem.setText(context.getResources().getString(R.string.copy_download_link));
        copyLinkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                DownloadInfo infoItem = (DownloadInfo) anchor.getTag();
                copyToClipboard(infoItem.getUri());
            }
        });

        popup.init(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A spec of 0 is MeasureSpec.UNSPECIFIED, so this yields the menu's natural height before
        // it is shown.
        view.measure(0, 0);
        //获取view高
        int viewHeight = view.getMeasuredHeight();

        //获取屏幕高
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        //获取view的位置信息
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int viewX = location[0];
        int viewY = location[1];

        Log.d("DownloadAdapter", "showCopyLinkMenu: screenWidth = "
                + screenWidth + ";   screenHeight =" + screenHeight
                + ";  viewX = " + viewX + ";  viewY = " + viewY);

        int limitHeight = AppUtils.dpToPx(context, 180f);//view下方剩余高度大于该值时使用固定偏移，否则按菜单高度偏移

        int offH;
        // Space from the anchor's top to the screen bottom. Example at density 3: the limit is 540
        // px; an anchor at y 1800 on a 1920 px screen leaves 120 px, so the popup is raised by its
        // own height instead of by 15 dp (45 px).
        int h = screenHeight - viewY;
        if (h > limitHeight) {
            offH = AppUtils.dpToPx(context, 15f);
        } else {
            offH = viewHeight;
        }
        // The popup is also moved 103 dp to the left of the anchor.
        popup.show(anchor, view, -AppUtils.dpToPx(context, 103f), -offH, null, null);
    }

    /**
     * 复制链接到剪贴板
     */
    private void copyToClipboard(String link) {
        // An empty or null link copies nothing and shows no toast; the link is trimmed, and any
        // exception is logged and dropped.
        try {
            if (!TextUtils.isEmpty(link)) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(null, link.trim()));
                Toast.makeText(context, context.getResources().getString(R.string.copy_success), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }

    }

    /**
     * 格式化已下载大小/总大小文字
     */
    public static String formatProgress(DownloadInfo info, String unknownSizeStr) {
        // A completed download shows only the total, or unknownSizeStr if the total is 0 or less.
        // Any other state shows downloaded " / " total, for example the formatted current size, "
        // / ", then unknownSizeStr when the total is unknown.
        StringBuilder sb = new StringBuilder();
        long total = info.getTotalSize();
        long curr = info.getDownloadSize();
        if (info.getDownloadState() == DownloadManager.STATUS_SUCCESSFUL) {
            sb.append(total > 0 ? SizeFormatter.formatSize(total) : unknownSizeStr);
        } else {
            sb.append(SizeFormatter.formatSize(curr));
            sb.append(" / ");
            sb.append(total > 0 ? SizeFormatter.formatSize(total) : unknownSizeStr);
        }
        return sb.toString();
    }

    /**
     * States other than running, paused, successful and failed, such as pending, give an empty
     * string.
     */
    public static String getStatusText(Context context, DownloadInfo info) {
        String statusText = "";
        switch (info.getDownloadState()) {
            case DownloadManager.STATUS_RUNNING:
                statusText = context.getString(R.string.download_state_inprogress);
                break;
            case DownloadManager.STATUS_PAUSED:
                statusText = context.getString(R.string.download_state_paused);
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                statusText = context.getString(R.string.download_state_complete);
                break;
            case DownloadManager.STATUS_FAILED:
                // A failure is blamed on storage when free space is below the file's total size,
                // or below 10 MiB (10485760 bytes) if the total is unknown. Example: total 0 with
                // 5 MB free gives the low-storage text.
                long avail = AppUtils.getFreeStorageSize();
                long total = info.getTotalSize();
                if (total <= 0) {
                    total = 10 * 1024 * 1024;
                }
                if (avail < total) {
                    statusText = context.getString(R.string.download_state_err_low_storage);

                } else {
                    statusText = context.getString(R.string.download_state_interrupt);
                }
                break;
            default:
        }
        return statusText;
    }

    /**
     * Entering or leaving selection mode always starts with nothing selected.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        this.selectedIds.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Selecting all on an empty list does nothing; clearing always redraws.
     */
    public void selectAll(boolean all) {
        if (all) {
            if (getCount() > 0) {
                for (DownloadInfo item : items) {
                    selectedIds.add(item.getDownloadId());
                }
                notifyDataSetChanged();
            }
        } else {
            this.selectedIds.clear();
            notifyDataSetChanged();
        }
    }

    public boolean isAllSelected() {
        // Compares counts only, so an empty list counts as all selected (0 >= 0).
        return selectedIds.size() >= items.size();
    }

    /**
     * For each selected ID, the first row with that download ID is removed after a linear search.
     * The download is cancelled even when no row matches.
     */
    public void deleteSelected() {
        Iterator<Integer> iterator = selectedIds.iterator();
        while (iterator.hasNext()) {
            int selectedId = iterator.next();
            int count = getCount();
            int i = 0;
            for (; i < count; i++) {
                DownloadInfo infoItem = items.get(i);
                if (selectedId == infoItem.getDownloadId()) {
                    break;
                }
            }
            if (i < count) {
                items.remove(i);
            }
            DownloadController.getInstance().cancelDownload(selectedId);
        }
        notifyDataSetChanged();
    }

    /**
     * The cancel runs off the UI thread; the row is removed in onPostExecute on the UI thread,
     * searching by ID at that time because the list may have changed meanwhile.
     */
    private void deleteTask(DownloadInfo info) {
        final long downloadId = info.getDownloadId();
        new BackgroundTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                DownloadController.getInstance().cancelDownload(downloadId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                int count = getCount();
                int i = 0;
                for (; i < count; i++) {
                    DownloadInfo infoItem = items.get(i);
                    if (downloadId == infoItem.getDownloadId()) {
                        break;
                    }
                }
                // If no row matched, i equals the count and nothing is removed.
                if (i >= 0 && i < getCount()) {
                    items.remove(i);
                }
                notifyDataSetChanged();
            }
        }.start();
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Receives the number of selected IDs and the number of rows after each row tap in selection
     * mode.
     */
    public static interface SelectionListener {
        void onSelectionChanged(int selectedCount, int itemCount);
    }
}
