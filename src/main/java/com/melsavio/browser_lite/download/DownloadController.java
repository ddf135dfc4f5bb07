/*
 * Starts downloads of web files through the system DownloadManager and records the resulting
 * download IDs in a preference string set. When the ADM preference is on and an ADM app is found,
 * it hands the URL to that app instead. Callers register an Activity first; this sets the
 * contexts, the DownloadManager and a receiver for completion and notification clicks, and
 * unregister drops the activity again. startDownload and downloadWithProbe create a DownloadTask,
 * which resolves the name and type with the static helpers here and calls back into
 * onDownloadStarted to record the ID. Queries, progress, pause, resume and cancel all work on the
 * recorded IDs, and the receiver reacts only to those.
 */
package com.melsavio.browser_lite.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.DownloadActivity;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.model.DownloadInfo;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.CursorUtils;
import com.melsavio.browser_lite.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DownloadController implements DownloadTask.DownloadCallback {

    /**
     * Created eagerly, so DownloadTask reaches the same instance and its contexts through
     * getInstance.
     */
    private final static DownloadController INSTANCE = new DownloadController();
    /**
     * Content URI of the download provider's rows; pauseDownload and resumeDownload update a row
     * by appending its ID to it.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * The registered Activity, null before register and after unregister; code that shows UI
     * checks it and casts it to Activity for the snackbar.
     */
    private Context activity;
    /**
     * Kept after unregister, so DownloadTask and openDownloadManager still have a context while no
     * activity is registered.
     */
    private Context appContext;
    private DownloadManager downloadManager;
    private DownloadReceiver receiver = new DownloadReceiver();

    public static DownloadController getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any method that uses the contexts or downloadManager, since they are set
     * only here. The receiver is bound to this activity, so unregister must be called before that
     * activity goes away.
     */
    public void register(Activity activity) {
        this.appContext = activity.getApplicationContext();
        this.activity = activity;
        downloadManager = (DownloadManager) appContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        this.activity.registerReceiver(receiver, intentFilter);
    }

    /**
     * Only unregisters the receiver and clears the activity; appContext and downloadManager stay,
     * so queries on tracked IDs keep working.
     */
    public void unregister() {
        activity.unregisterReceiver(receiver);
        activity = null;
    }

    /**
     * If the ADM preference is on and its package is found, the URL is opened in that app and no
     * DownloadTask is created; otherwise the task checks and enqueues the download itself.
     */
    public void startDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        if (PrefsUtil.getBooleanOrDefault(activity, "download_adm_support", false)) {
            String admPackageName = AppUtils.findAdmPackage(activity);
            if (!TextUtils.isEmpty(admPackageName)) {
                //存在ADM应用，通过ADM进行下载
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(admPackageName, admPackageName + ".AEditor");
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                return;
            }
        }
        // DownloadTask's constructor reads appContext from this singleton, so register must have
        // run.
        new DownloadTask(this, url, userAgent, contentDisposition, mimetype).start();
    }


    public int getUnfinishedCount() {
        // DownloadManager treats the status filter as a bit mask, so OR-ing the two statuses
        // matches downloads in either state. A null from queryDownloads (nothing tracked or
        // nothing matching) counts as zero.
        ArrayList<DownloadInfo> unfinishedDownloads = queryDownloads(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING);
        return unfinishedDownloads == null ? 0 : unfinishedDownloads.size();
    }

    /**
     * 以文件大小为准，而不是以文件个数为准
     */
    public int getProgress() {
        ArrayList<DownloadInfo> runningDownloads = queryDownloads(DownloadManager.STATUS_RUNNING);
        // If nothing is running, the result stays 100.
        int result = 100;
        if (runningDownloads != null) {
            long totalAll = 0;
            long downloadAll = 0;
            for (DownloadInfo info : runningDownloads) {
                // Downloads whose total is not yet known (zero or negative) are left out of both
                // sums, so they neither raise nor lower the percentage. Example: 30 of 100 bytes
                // and 70 of 300 bytes give 100 of 400, which is 25.
                if (info.getTotalSize() > 0) {
                    totalAll += info.getTotalSize();
                    downloadAll += info.getDownloadSize();
                }
            }
            if (totalAll != 0) {
                // Float arithmetic avoids integer division; the cast truncates, so 99.9 reports
                // 99.
                result = (int) (100.0F * downloadAll / totalAll);
            } else {
                // Running downloads exist, but none has a known size yet.
                result = 100;
            }
        }
        return result;
    }

    /**
     * 对包含中文的"filename*="字段的拆解
     */
    public static String resolveFileName(String url, String mediaType, String contentDisposition) {
        // Tries three ways in order, each reading only the text after the last ';' of the
        // Content-Disposition. Example for the first way: "attachment; filename*=utf-8''a%20b.txt"
        // yields "a b.txt" after percent-decoding, and the raw text is kept if decoding throws.
        String fileName = "";
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains(";")) {
            String[] split = contentDisposition.split(";");
            String extraFileName = split[split.length - 1].trim();
            // The prefix match is case-sensitive, so an upper-case "UTF-8''" skips this branch.
            if (extraFileName.startsWith("filename*=utf-8''")) {
                fileName = extraFileName.replace("filename*=utf-8''", "");
                try {
                    fileName = URLDecoder.decode(fileName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return fileName;
            }
        }
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains(";")) {
            String[] split = contentDisposition.split(";");
            String extraFileName = split[split.length - 1].trim();
            // Handles a Base64 MIME encoded word inside quotes. The prefix, the closing quote and
            // the trailing "?=" are cut off, and the rest is decoded with the platform default
            // charset; on a decoding error the undecoded text is returned.
            if (extraFileName.startsWith("filename=\"=?UTF8?B?")) {
                fileName = extraFileName.replace("filename=\"=?UTF8?B?", "");
                if (fileName.endsWith("\"")) {
                    fileName = fileName.substring(0, fileName.length() - 1);
                }
                if (fileName.endsWith("?=")) {
                    fileName = fileName.substring(0, fileName.length() - 2);
                }
                try {
                    fileName = new String(Base64.decode(fileName,
                            Base64.DEFAULT));
                } catch (Exception e) {
                    e.printStackTrace();

                }
                return fileName;
            }
        }
        // Reached when a Content-Disposition is present but UrlUtils.extractFileName finds no name
        // in it. The raw last segment is used with "filename=" removed, and a header without ';'
        // gives an empty name.
        if (!TextUtils.isEmpty(contentDisposition)
                && TextUtils.isEmpty(UrlUtils.extractFileName(contentDisposition))) {
            fileName = "";
            if (contentDisposition.contains(";")) {
                String[] split = contentDisposition.split(";");
                fileName = split[split.length - 1].trim();
                if (fileName.contains("filename="))
                    fileName = fileName.replace("filename=", "");
                if (fileName.startsWith("\"")) {
                    // Quotes are removed only when the value starts with one, and then all of them
                    // are removed.
                    fileName = fileName.replaceAll("\"", "");
                }
            }
        } else {
            // The guess made with the media type overrides the first one, which remains only when
            // mediaType is empty.
            fileName = URLUtil.guessFileName(url, contentDisposition, null);
            if (!TextUtils.isEmpty(mediaType)) {
                fileName = URLUtil.guessFileName(url, contentDisposition, mediaType);
            }
            try {
                // The guessed name may still be percent-encoded from the URL; for example,
                // "a%20b.pdf" becomes "a b.pdf".
                fileName = URLDecoder.decode(fileName, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            android.util.Log.d("DownloadController", "FileName = " + fileName);
            // Correct extension if needed
            boolean cannotDecodeType = true;
            String lowerCaseName = fileName.toLowerCase(Locale.ENGLISH);
            // Names ending in .apk keep their extension whatever the media type says.
            if (lowerCaseName.endsWith(".apk")) {
                cannotDecodeType = false;
            }
            int lastDot = fileName.lastIndexOf('.');
            // The dot must sit at index 2 or later, so a name such as "a.bin" keeps its extension.
            if (mediaType != null && !mediaType.isEmpty() && lastDot > 1 && lastDot < fileName.length()) {
                if (cannotDecodeType) {
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    String base = fileName.substring(0, lastDot);
                    String ext = fileName.substring(lastDot + 1);
                    // If the extension already maps to the media type, the name is rebuilt
                    // unchanged. Otherwise the media type's own extension replaces it, so
                    // "file.bin" with "application/pdf" becomes "file.pdf"; an unknown media type
                    // leaves the name alone.
                    if (mediaType.equals(mimeTypeMap.getMimeTypeFromExtension(ext))) {
                        fileName = base + '.' + ext;
                    } else {
                        String mimeExt = mimeTypeMap.getExtensionFromMimeType(mediaType);
                        if (mimeExt != null && !mimeExt.equals(ext)) {
                            fileName = base + '.' + mimeExt;
                        }
                    }
                }
            }
        }

        return fileName;
    }

    /**
     * Keeps only the final path component, so a name like "../x.apk" stays inside the Downloads
     * directory. It also turns "." and ".." into "_" and "__", because those are not usable file
     * names.
     */
    private static String lastPathSegment(String name) {
        String result = new File(name).getName();
        if (".".equals(result) || "..".equals(result)) {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * Always resolves inside the public Downloads directory. With createWhenExists, numbered names
     * built from the original name are tried from 1 upward until one does not exist: "a.pdf" gives
     * "a-1.pdf", then "a-2.pdf"; "readme" gives "readme-1"; ".cfg", with its dot at index 0, gives
     * ".cfg-1". Without the flag, an existing file is returned as is.
     */
    public static File getDownloadFile(String name, boolean createWhenExists) {
        name = lastPathSegment(name);
        File baseFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        int i = 1;
        if (createWhenExists) {
            while (baseFile.exists()) {
                int dot = name.lastIndexOf('.');
                String newName;
                if (dot > 0 && dot < name.length()) {
                    String base = name.substring(0, dot);
                    String ext = name.substring(dot + 1);
                    newName = base + "-" + i + "." + ext;
                } else {
                    newName = name + "-" + i;
                }
                baseFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), newName);
                i++;
            }
        }
        return baseFile;
    }

    public void openDownloadManager() {
        // Uses the activity when one is registered, else the application context; the NEW_TASK
        // flag is what allows starting an activity from a non-activity context.
        Intent downloads = null;
        if (activity != null)
            downloads = new Intent(activity, DownloadActivity.class);
        else
            downloads = new Intent(appContext, DownloadActivity.class);
        downloads.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(downloads);
    }

    /**
     * 无可用文件类型时，向服务器嗅析文件类型及名称
     */
    public void downloadWithProbe(String url) {
        // The same ADM shortcut as in startDownload.
        if (PrefsUtil.getBooleanOrDefault(activity, "download_adm_support", false)) {
            String admPackageName = AppUtils.findAdmPackage(activity);
            if (!TextUtils.isEmpty(admPackageName)) {
                //存在ADM应用，通过ADM进行下载
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(admPackageName, admPackageName + ".AEditor");
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                return;
            }
        }
        // The probe runs off the main thread because it may do network I/O. onPostExecute then
        // starts the task on the main thread, where DownloadTask can show its snackbars and info
        // bars.
        new AsyncTask<String, Void, ProbeInfo>() {
            @Override
            protected ProbeInfo doInBackground(String... params) {
                ProbeInfo info = new ProbeInfo();
                String url = params[0];
                info.url = url;
                // 根据文件的后缀来判断文件类型
                String name = DownloadController.resolveFileName(url, null, null);
                int dot = name.lastIndexOf('.');
                if (dot != -1) {
                    String ext = name.substring(dot + 1);
                    if (!TextUtils.isEmpty(ext)) {
                        info.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    }
                }
                if (TextUtils.isEmpty(info.mimeType)) {
                    HttpURLConnection conn = null;
                    try {
                        // 通过http HEAD访问的方法获得文件的类型
                        URL url2 = new URL(url);
                        conn = (HttpURLConnection) url2.openConnection();
                        conn.setConnectTimeout(2000);
                        conn.setRequestMethod("HEAD");
                        conn.connect();
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            // Only a 200 response is used, and its Content-Type header may carry
                            // parameters after the type.
                            info.mimeType = conn.getContentType();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
                // 根据获得的文件类型对文件名再次处理
                if (TextUtils.isEmpty(info.mimeType)) {
                    info.fileName = name;
                } else {
                    info.fileName = DownloadController.resolveFileName(url, info.mimeType, null);
                }
                return info;
            }

            // The DownloadTask is given only the URL and the probed type, with null user agent and
            // Content-Disposition, and resolves the name again from those.
            @Override
            protected void onPostExecute(ProbeInfo info) {
                // 得到新信息开始下载
                new DownloadTask(DownloadController.this, info.url, null, null, info.mimeType).start();
            }
        }.execute(url);
    }

    /**
     * Replaces only types that say nothing about the content: missing, text/plain and the generic
     * binary ones. The extension comes from fileName, or from the URL when fileName is empty.
     * Example: "application/octet-stream" with "report.pdf" becomes "application/pdf", while an
     * unknown extension keeps the original type.
     */
    public static String resolveMimeType(String mimeType, String url, String fileName) {
        if (mimeType == null || mimeType.isEmpty() || "text/plain".equals(mimeType) || "application/octet-stream".equals(mimeType) ||
                "octet/stream".equals(mimeType) || "application/force-download".equals(mimeType)) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(TextUtils.isEmpty(fileName) ? url : fileName);
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String newMimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (newMimeType != null) {
                mimeType = newMimeType;
            }
        }
        return mimeType;
    }


    /**
     * id持久化，用于查询状态，进度条
     */
    private void saveDownloadId(long id) {
        // The set under "DownloadIdsKey" is the only record of which downloads belong to this
        // controller, and queryDownloads, isDownloadTracked and the receiver all rely on it.
        // Adding an ID twice has no effect, since it is a set.
        Set<String> stringSet = PrefsUtil.getStringSet(appContext, "DownloadIdsKey");
        // A copy: the set SharedPreferences hands out must not be changed, or the change is not saved.
        stringSet = stringSet == null ? new HashSet<String>() : new HashSet<>(stringSet);
        stringSet.add(String.valueOf(id));
        PrefsUtil.putStringSet(appContext, "DownloadIdsKey", stringSet);
    }

    /**
     * Returns null, not an empty array, when nothing is tracked; the order follows the set's
     * iteration order.
     */
    public long[] getDownloadIds() {
        long[] results = null;
        Set<String> stringSet = PrefsUtil.getStringSet(appContext, "DownloadIdsKey");
        if (stringSet != null && !stringSet.isEmpty()) {
            results = new long[stringSet.size()];
            int i = 0;
            for (String id : stringSet) {
                results[i] = Long.valueOf(id);
                i++;
            }
        }
        return results;
    }

    /**
     * Writes the provider's columns directly instead of going through DownloadManager, and needs a
     * registered activity for its content resolver.
     */
    public void resumeDownload(long downloadId) {
        Uri uri = ContentUris.withAppendedId(DOWNLOADS_URI, downloadId);
        ContentValues values = new ContentValues();
        values.put("control", 0);
        values.put("status", 192);// STATUS_RUNNING 状态码为： 0C0=192
        ContentResolver resolver = activity.getContentResolver();
        resolver.update(uri, values, null, null);
    }

    /**
     * Counterpart of resumeDownload with control 1, and with the same need for a registered
     * activity.
     */
    public void pauseDownload(long downloadId) {
        Uri uri = ContentUris.withAppendedId(DOWNLOADS_URI, downloadId);
        ContentValues values = new ContentValues();
        values.put("control", 1);
        values.put("status", 193);// STATUS_PAUSED_BY_APP 状态码为： 0C1=193
        ContentResolver resolver = activity.getContentResolver();
        resolver.update(uri, values, null, null);
    }

    /**
     * Removes the ID from tracking first, so a later completion broadcast for it is ignored, and
     * then removes the download from DownloadManager.
     */
    public void cancelDownload(long downloadId) {
        Set<String> stringSet = PrefsUtil.getStringSet(appContext, "DownloadIdsKey");
        // A copy: the set SharedPreferences hands out must not be changed, or the change is not saved.
        stringSet = stringSet == null ? new HashSet<String>() : new HashSet<>(stringSet);
        stringSet.remove(String.valueOf(downloadId));
        PrefsUtil.putStringSet(appContext, "DownloadIdsKey", stringSet);
        downloadManager.remove(downloadId);
    }

    /**
     * Used by the receiver to ignore downloads that saveDownloadId did not record.
     */
    public boolean isDownloadTracked(long downloadId) {
        Set<String> stringSet = PrefsUtil.getStringSet(appContext, "DownloadIdsKey");
        return stringSet != null && stringSet.contains(String.valueOf(downloadId));
    }

    /**
     * Limited to tracked IDs, and a null status means any status. Returns null when nothing is
     * tracked or no row matches; otherwise it returns one DownloadInfo per row.
     */
    public ArrayList<DownloadInfo> queryDownloads(Integer downloadStatus) {
        long[] ids = getDownloadIds();
        if (ids == null) {
            return null;
        }
        ArrayList<DownloadInfo> downloadInfoArrayList = null;
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(ids);
            if (downloadStatus != null) {
                query.setFilterByStatus(downloadStatus);
            }
            cursor = downloadManager.query(query);
            if (cursor != null) {
                if (cursor.getCount() < 1) {
                    return null;
                } else {
                    downloadInfoArrayList = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        DownloadInfo downloadInfo = new DownloadInfo();
                        downloadInfo.setDownloadId(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                        downloadInfo.setDownloadState(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                        downloadInfo.setFileName(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                        downloadInfo.setMediaType(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                        downloadInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                        downloadInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                        downloadInfo.setFilePath(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                        downloadInfo.setUri(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
                        downloadInfoArrayList.add(downloadInfo);
                    }
                }
            }
        } catch (Exception e) {
            // 出错时返回已读取到的部分结果
            AppUtils.logError(e);
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return downloadInfoArrayList;
    }

    /**
     * Unlike queryDownloads, this is not limited to tracked IDs and leaves the URI unset. Any
     * exception is swallowed and yields null, as does an unknown ID.
     */
    public DownloadInfo queryDownload(long downloadId) {
        Cursor cursor = null;
        DownloadInfo downloadInfo = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.getCount() >= 1) {
                if (cursor.moveToFirst()) {
                    downloadInfo = new DownloadInfo();
                    downloadInfo.setDownloadId(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                    downloadInfo.setDownloadState(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                    downloadInfo.setFileName(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                    downloadInfo.setMediaType(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
                    downloadInfo.setTotalSize(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
                    downloadInfo.setDownloadSize(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                    downloadInfo.setFilePath(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return downloadInfo;
    }

    @Override
    public void onDownloadReady(DownloadTask task) {

    }

    @Override
    public void onDownloadDangerous(DownloadTask task) {

    }

    @Override
    public void onDownloadStarted(DownloadTask task) {
        // The ID is saved before any UI is shown, so the receiver recognizes a completion
        // broadcast that arrives later.
        saveDownloadId(task.getDownloadId());
        // Captured as final for the snackbar listener, which removes the download through
        // cancelDownload.
        final long id = task.getDownloadId();
        // With no activity registered there is no snackbar, but the download still runs.
        if (activity != null) {
            String description = activity.getString(R.string.download_snackbar_start)
                    + " " + task.getFileName();
            String actionName = activity.getString(R.string.download_remove);
            BrowserUiController.getInstance((Activity) activity)
                    .showSnackbar(description, actionName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelDownload(id);
                        }
                    });
        }
    }

    @Override
    public Context getContext() {
        // Returns the registered activity, so DownloadTask sees null after unregister and skips
        // its snackbar.
        return activity;
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * 下载完成提示框
     */
    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When a tracked download completes, a file whose path ends in apk is opened at once;
            // any other file gets an Open snackbar. A click on a download notification opens
            // DownloadActivity.
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (!isDownloadTracked(downloadId)) {
                    return;
                }
                final DownloadInfo info = queryDownload(downloadId);
                if (info != null) {
                    // apk文件，直接安装
                    if (info.getFilePath() != null && info.getFilePath().endsWith("apk")) {
                        AppUtils.openFile(appContext, info.getFilePath());
                    } else if (activity != null) {
                        String description = activity.getString(R.string.download_snackbar_success);
                        String actionName = activity.getString(R.string.download_open);
                        BrowserUiController.getInstance((Activity) activity)
                                .showSnackbar(description, actionName, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The path is the local file reported by DownloadManager
                                        // when the broadcast arrived.
                                        AppUtils.openFile(activity, info.getFilePath());
                                    }
                                });
                    }
                }
            } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
                openDownloadManager();
            }
        }
    }

    /**
     * 下载文件及所属信息
     */
    private static class ProbeInfo {
        /**
         * Carries the probe result from doInBackground to onPostExecute.
         */
        String url;
        String fileName;
        String mimeType;

    }
}
