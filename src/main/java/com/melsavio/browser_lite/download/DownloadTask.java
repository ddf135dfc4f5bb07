/*
 * Takes one download request through a chain of checks before enqueueing it with DownloadManager.
 * start resolves the file name and MIME type and rejects Flash; dispatchState then runs the states
 * in enum order. Each check either moves straight on to the next state or stops to wait for the
 * user in a snackbar or info bar, whose buttons continue or end the chain. Results go back to the
 * callback: onDownloadReady on construction, onDownloadDangerous on rejection, and
 * onDownloadStarted once the request is enqueued.
 */
package com.melsavio.browser_lite.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.view.InfoBarBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 文件名检查、类型检查、存在检查，保证路径及文件名的有效性
 */
public class DownloadTask {

    private String fileName;

    /**
     * Target inside the Downloads directory; replaced by a numbered file if the user chooses to
     * create a new one.
     */
    private File file;

    private String url;

    private String userAgent;

    private String contentDisposition;

    private String mimeType;

    /**
     * Set only by beginDownload, and zero until the request is enqueued.
     */
    private long downloadId;

    private int infoBarId;

    /**
     * The application context taken from the controller, used for resources and for the
     * DownloadManager service.
     */
    private Context context;

    private DownloadManager downloadManager;

    private DownloadState state;

    private DownloadCallback callback;

    /**
     * Needs DownloadController.register to have run; before that, getAppContext is null and the
     * service lookup cannot work.
     */
    public DownloadTask(DownloadCallback callback, String url, String userAgent,
                        String contentDisposition, String mimeType) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        context = DownloadController.getInstance().getAppContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        this.callback = callback;
        // Called before start, so no name or type has been resolved yet.
        this.callback.onDownloadReady(this);
    }

    public void start() {
        fileName = DownloadController.resolveFileName(url, mimeType, contentDisposition);
        mimeType = DownloadController.resolveMimeType(mimeType, url, fileName);
        // Flash is reported as dangerous, and the chain ends before any file check.
        if ("application/x-shockwave-flash".equals(mimeType)) {
            //flash设定为危险文件
            callback.onDownloadDangerous(this);
            return;
        }
        // false keeps the plain name; numbering happens only when the user picks "create" in
        // checkExisting.
        file = DownloadController.getDownloadFile(fileName, false);
        state = DownloadState.STATE_CHECK_DOWNLOADING;
        dispatchState();
    }

    public long getDownloadId() {
        return downloadId;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * States advance by setting state and calling this again, so a chain without prompts runs
     * synchronously inside start.
     */
    private void dispatchState() {
        switch (state) {
            case STATE_CHECK_DOWNLOADING:
                checkDownloading();
                break;
            case STATE_CHECK_DANGEROUS:
                checkDangerous();
                break;
            case STATE_CHECK_EXIST:
                checkExisting();
                break;
            case STATE_BEGIN_DOWNLOAD:
                beginDownload();
                break;
        }
    }

    /**
     * 不判断同名文件，确判断同一url的重复下载
     */
    private void checkDownloading() {
        // Only an existing file with the same name triggers the check. A running tracked download
        // with the same URL then stops this task with a snackbar that opens the download manager.
        // With no registered activity, the duplicate goes unreported and the chain continues.
        if (file.exists()) {
            ArrayList<DownloadInfo> runningDownloads =
                    DownloadController.getInstance().queryDownloads(DownloadManager.STATUS_RUNNING);
            if (runningDownloads != null)
                for (DownloadInfo download : runningDownloads) {
                    if (TextUtils.equals(download.getUri(), url) && callback.getContext() != null) {
                        final String description = String.format(
                                callback.getContext().getString(R.string.download_snackbar_downloading)
                                , fileName);
                        final String actionName = callback
                                .getContext().getString(R.string.download_open_manager);
                        BrowserUiController.getInstance((Activity) callback.getContext())
                                .showSnackbar(description, actionName, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        DownloadController.getInstance().openDownloadManager();
                                    }
                                });
                        return;
                    }
                }
        }
        state = DownloadState.STATE_CHECK_DANGEROUS;
        dispatchState();
    }

    /**
     * 检测到可运行文件，弹出提示
     */
    private void checkDangerous() {
        // The check ignores case, so ".APK" also prompts. Cancel reports the task as dangerous,
        // and OK continues to the existence check.
        if (fileName.toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
            String infoMsg = String.format(context.getResources().getString(R.string.download_infobar_dangerous), fileName);
            infoBarId = InfoBarBuilder.getInstance().setMessage(infoMsg).setCancelable(false)
                    .setNegativeButton(context.getResources().getString(R.string.cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callback.onDownloadDangerous(DownloadTask.this);
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            state = DownloadState.STATE_CHECK_EXIST;
                            dispatchState();
                        }
                    })
                    .show(DownloadController.getInstance().getContext());
        } else {
            state = DownloadState.STATE_CHECK_EXIST;
            dispatchState();
        }
    }

    private void checkExisting() {
        if (file.exists()) {
            // Dismisses a bar that is still showing, so the replace prompt is not stacked on top
            // of it.
            if (InfoBarBuilder.getInstance().isShowing()) {
                InfoBarBuilder.getInstance().dismiss();
            }
            String infoMsg = String.format(context.getResources().getString(R.string.download_infobar_replace), fileName);
            infoBarId = InfoBarBuilder.getInstance()
                    .setMessage(infoMsg).setCancelable(false)
                    .setNegativeButton(context.getResources().getString(R.string.download_infobar_button_create),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Picks the first free numbered name and adopts it as the file
                                    // name; for example, "a.pdf" becomes "a-1.pdf".
                                    file = DownloadController.getDownloadFile(fileName, true);
                                    fileName = file.getName();
                                    state = DownloadState.STATE_BEGIN_DOWNLOAD;
                                    dispatchState();
                                }
                            })
                    .setPositiveButton(context.getResources().getString(R.string.download_infobar_button_replace),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The existing file is deleted first, so DownloadManager
                                    // writes to the same path.
                                    file.delete();
                                    state = DownloadState.STATE_BEGIN_DOWNLOAD;
                                    dispatchState();
                                }
                            })
                    .show(DownloadController.getInstance().getContext());
        } else {
            state = DownloadState.STATE_BEGIN_DOWNLOAD;
            dispatchState();
        }
    }

    private void beginDownload() {
        // Only URLs starting with "http" in any case, which covers https, are enqueued; otherwise
        // nothing happens and no callback fires.
        if (downloadManager != null && !TextUtils.isEmpty(url) && url.toLowerCase().startsWith("http")) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setVisibleInDownloadsUi(true);
            request.setMimeType(mimeType);
            request.setDescription(fileName);
            request.setShowRunningNotification(true);
            request.setDestinationUri(Uri.fromFile(file));
            request.allowScanningByMediaScanner();
            //设置Cookies
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            // The ID must be set before onDownloadStarted, which records it.
            downloadId = downloadManager.enqueue(request);
            callback.onDownloadStarted(this);
        }
    }

    /**
     * getContext may return null when no activity is registered, so callers check it before
     * showing UI.
     */
    public interface DownloadCallback {
        void onDownloadReady(DownloadTask task);

        void onDownloadDangerous(DownloadTask task);

        void onDownloadStarted(DownloadTask task);

        Context getContext();
    }

    /**
     * Declared in the order in which dispatchState visits the states.
     */
    public enum DownloadState {
        STATE_CHECK_DOWNLOADING,
        STATE_CHECK_DANGEROUS,
        STATE_CHECK_EXIST,
        STATE_BEGIN_DOWNLOAD
    }

}
