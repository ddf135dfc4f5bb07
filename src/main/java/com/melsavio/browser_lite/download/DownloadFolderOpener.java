/*
 * Opens the public Downloads folder in another app, or shows a chooser for one.
 * openDownloadsFolder builds a VIEW intent for the folder and asks the package manager which
 * activities accept it. If one specific file-manager package is among them, the intent is sent
 * straight to it. Otherwise showAppChooser opens a dialog that lists every matching activity,
 * headed by a row offering to download that file manager. The dialog field is shared by all these
 * paths: it blocks a second dialog while one is showing and is cleared on dismiss.
 */
package com.melsavio.browser_lite.download;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.browser_lite.BrowserConsole;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.ui.common.layout.CommonListRow1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 打开下载文件夹 作用
 */
public class DownloadFolderOpener {
    /**
     * Receives a message with what = 2 after the file-manager download row is tapped.
     */
    private final Handler handler;

    public DownloadFolderOpener(Context context, Handler mHandler) {
        this.context = context;
        this.handler = mHandler;
    }

    /**
     * Non-null only while the chooser dialog is showing; the dismiss listener sets it back to
     * null.
     */
    private Dialog dialog = null;
    private final Context context;

    public void openDownloadsFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_DOWNLOADS);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The context may not be an Activity, so NEW_TASK is needed to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.setDataAndType(Uri.fromFile(folder), "resource/folder");
        // Lists every activity that can handle this exact intent, including its data URI and the
        // "resource/folder" MIME type.
        List<ResolveInfo> resolveInfos = this.context.getPackageManager().
                queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        boolean hasFileManager = false;
        if (resolveInfos != null && !resolveInfos.isEmpty()) {
            for (ResolveInfo info : resolveInfos) {
                // If activityInfo is missing, the package name becomes an empty string, so that
                // entry never counts as a match.
                String packageName = info.activityInfo != null ? info.activityInfo.packageName : "";
                if (TextUtils.equals(packageName, "com.melsavio.filemanager")) {
                    hasFileManager = true;
                    break;
                }
            }
        }
        if (hasFileManager) {
            // Pinning the package makes the system open that app directly instead of showing its
            // own chooser.
            intent.setPackage("com.melsavio.filemanager");
            try {
                this.context.startActivity(intent);
            } catch (Exception e) {
                AppUtils.logError(e);
                Toast.makeText(this.context, R.string.error_open_folder, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Also reached when the list is null or empty. The dialog then shows only the download
            // header row.
            showAppChooser(resolveInfos, intent);
        }
    }

    private void showAppChooser(List<ResolveInfo> resolveInfos, final Intent intent) {
        // Returns early while a dialog is already showing, so repeated taps do not stack dialogs.
        if (this.dialog != null) {
            return;
        }
        dialog = new Dialog(this.context);
        this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.downloads_dir_selector_layout, null);
        TextView titleView = view.findViewById(R.id.dialog_title);
        titleView.setText(R.string.downloads_dir_open_selector_title);
        ListView listView = view.findViewById(R.id.list_view);
        AppChooserAdapter adapter = new AppChooserAdapter(resolveInfos);
        adapter.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is the ResolveInfo stored on the row in getView. On a recycled row it
                // has been replaced with the current item.
                ResolveInfo info = (ResolveInfo) v.getTag();
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                // The same intent object is reused on every tap. Setting the class each time
                // points it at the activity just chosen.
                intent.setClassName(packageName, className);
                try {
                    DownloadFolderOpener.this.context.startActivity(intent);
                } catch (Exception e) {
                    AppUtils.logError(e);
                    Toast.makeText(DownloadFolderOpener.this.context, R.string.error_open_folder, Toast.LENGTH_SHORT).show();
                }
                // Dismissing fires the dismiss listener, which nulls the field so a later call can
                // open a new dialog.
                if (DownloadFolderOpener.this.dialog != null)
                    DownloadFolderOpener.this.dialog.dismiss();//点击下载列表，弹出的dialog dismiss
            }
        });
        listView.setHeaderDividersEnabled(false);
        // The header is added before setAdapter. Older Android versions do not allow a header to
        // be added after an adapter is set.
        listView.addHeaderView(adapter.createFileManagerRow(new View.OnClickListener() {//添加文件管理器下载入口
            @Override
            public void onClick(View v) {
                BrowserConsole.getInstance(DownloadFolderOpener.this.context).loadUrlInCurrentTab("http://www.vendor.example/download/FileManager");
                // The dismiss and the handler message happen only if the dialog still exists.
                if (DownloadFolderOpener.this.dialog != null) {
                    DownloadFolderOpener.this.dialog.dismiss();
                    Message message=new Message();
                    message.what = 2;
                    DownloadFolderOpener.this.handler.sendMessage(message);
                }
            }
        }));
        listView.setAdapter(adapter);
        this.dialog.setContentView(view);
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DownloadFolderOpener.this.dialog = null;
            }
        });
        this.dialog.show();
    }

    private class AppChooserAdapter extends BaseAdapter {
        private final List<ResolveInfo> items;
        private View.OnClickListener clickListener;

        /**
         * A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
         */
        AppChooserAdapter(List<ResolveInfo> resolveInfos) {
            if (resolveInfos != null) {
                this.items = resolveInfos;
            } else {
                this.items = new ArrayList<ResolveInfo>();
            }
        }

        void setItemClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ResolveInfo info = this.items.get(position);
            CommonListRow1 row;
            // The click listener is attached only when a new row is created. Recycled rows keep
            // it, and setTag below updates which item a tap refers to.
            if (convertView == null) {
                row = new CommonListRow1(DownloadFolderOpener.this.context);
                row.setOnClickListener(this.clickListener);
            } else {
                row = (CommonListRow1) convertView;
            }
            row.getImageRight().setVisibility(View.GONE);
            row.setImageLeft(info.loadIcon(DownloadFolderOpener.this.context.getPackageManager()));
            row.setTitleText(info.activityInfo.loadLabel(DownloadFolderOpener.this.context.getPackageManager()));
            row.setDividerTopVisible(true);
            row.setTag(info);
            return row;
        }

        /**
         * Builds a row that is not backed by any ResolveInfo. It has no tag, so it uses its own
         * listener rather than the item listener.
         */
        private CommonListRow1 createFileManagerRow(View.OnClickListener listener) {
            CommonListRow1 row = new CommonListRow1(DownloadFolderOpener.this.context);
            row.setImageLeft(R.drawable.app_icon_filemanager);
            row.setTitleText(R.string.app_name_filemanager);
            row.setStatusText(R.string.string_download);
            row.getImageRight().setVisibility(View.GONE);
            row.setOnClickListener(listener);
            row.setDividerTopVisible(true);
            return row;
        }
    }
}
