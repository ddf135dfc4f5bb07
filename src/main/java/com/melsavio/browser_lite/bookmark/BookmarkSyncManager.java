/*
 * Keeps the local bookmark store in step with a remote bookmark service. Local edits reported by
 * BookmarkObserver, account changes and explicit calls post delayed messages to syncHandler, and
 * these lead to startSync. startSync records the check time and starts a chain of AsyncTasks:
 * checkRemoteVersion asks for the server version and then either finishes, uploads, or downloads.
 * After a download, applyDownloadedContent imports the content and then uploads. The syncing flag
 * is set for the length of the chain and cleared at each end, where the registered SyncListeners
 * receive the result. The last known server version and the last check time are kept in default
 * SharedPreferences.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.melsavio.account.model.UserInfo;
import com.melsavio.account.manager.AccountManager;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.network.ApiClient;
import com.melsavio.network.ApiRequest;
import com.melsavio.network.ApiResponse;
import com.melsavio.network.DeviceInfo;
import com.melsavio.network.RequestEncoder;
import com.melsavio.browser_lite.util.FileUtils;
import com.melsavio.utils.net.SyncPolicy;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncManager {
    /**
     * Invoked from onPostExecute at the end of a chain. errorCode is 1, with the server's message,
     * only for an "oauth.access_denied" reply; every other outcome passes 0 and "".
     */
    public interface SyncListener {
        void onSyncResult(Boolean result, int errorCode, String error);
    }

    /**
     * The server version is appended, so version 7 is written to "bookmarks_download_7" in
     * LocalBookmarkStore.DIR. deleteDownloadedFiles removes every file in that directory whose
     * name starts with this prefix.
     */
    private static final String DOWNLOAD_TEMP_FILE = "bookmarks_download_";
    private static final String API_VERSION = "/v1/bookmark/version";
    private static final String API_CONTENT = "/v1/bookmark/content";
    private static final String API_UPDATE = "/v1/bookmark/update";
    private static final String CHECK_BOOKMARKS_TIME = "last_check_bookmarks_time";
    private static final String CHECK_BOOKMARKS_VERSION = "current_bookmarks_version_key";
    /**
     * 8 × 60 × 60 × 1000 = 28,800,000 ms. Within this window after the last check, a sync without
     * force and without local changes is skipped.
     */
    private static final long CHECK_DURATION = 8 * 60 * 60 * 1000;

    private BookmarkObserver observer;
    private LocalBookmarkStore localStore;
    private NewTabBookmarkManager ntpStore;
    private UserInfo accountInfo;
    private SharedPreferences prefs;
    private Context context;

    /**
     * The stored server version, where -1 means none. startSync reads it again from prefs before
     * each check.
     */
    private int localVersion = -1;
    /**
     * Set while a request chain is in flight. scheduleContentSync, scheduleAccountSync and
     * refreshAccount queue no new start while it is true.
     */
    private boolean syncing = false;
    private boolean padMode = false;
    private boolean syncEnabled = true;
    private List<SyncListener> listeners = new ArrayList<>();


    /**
     * Field initializers, including syncHandler and localListener, run before this body, so
     * localListener is already non-null when it is registered with the shared observer.
     */
    public BookmarkSyncManager(Context context, BookmarkManager bookmarkManager, boolean padMode) {
        this.padMode = padMode;
        this.context = context;
        localStore = new LocalBookmarkStore(this.context, bookmarkManager, this.padMode);
        observer = BookmarkObserver.getInstance(this.context,bookmarkManager);
        observer.addListener(localListener);
        ntpStore = NewTabBookmarkManager.getInstance(this.context);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        syncing = false;
        localVersion = prefs.getInt(CHECK_BOOKMARKS_VERSION, -1);
    }

    /**
     * When false, local edits schedule nothing, and queued CMD_CHECK_VERSION and CMD_CHECK_CONTENT
     * messages do nothing when they fire.
     */
    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    /**
     * Removing pending checks before posting means a burst of edits collapses into one version
     * check 10 s after the last edit. Nothing is posted without local changes or when the autosync
     * preference is off.
     */
    public void scheduleAutoSync() {
        boolean autosync = prefs.getBoolean("autosync_bookmark", true);
        if (autosync && localStore != null && localStore.hasLocalChanges()) {
            syncHandler.removeMessages(CMD_CHECK_VERSION);
            syncHandler.removeMessages(CMD_CHECK_CONTENT);
            syncHandler.sendEmptyMessageDelayed(CMD_CHECK_VERSION, MINI_TIME_INTER_SYNC);
        }
    }

    public void addListener(SyncListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SyncListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Iterating over a copy lets a listener remove itself during the callback, as
     * logoutAfterSyncListener does, without a ConcurrentModificationException.
     */
    private void notifyError(String msg)
    {
        if(listeners != null && listeners.size() > 0)
        {
            Iterator<SyncListener> iterator = new ArrayList<>(listeners).iterator();
            while (iterator.hasNext())
            {
                SyncListener listener = iterator.next();
                if(listener != null) listener.onSyncResult(false,1,msg);
            }
        }
    }

    private void notifyResult(boolean result)
    {
        if(listeners != null && listeners.size() > 0)
        {
            Iterator<SyncListener> iterator = new ArrayList<>(listeners).iterator();
            while (iterator.hasNext())
            {
                SyncListener listener = iterator.next();
                if(listener != null) listener.onSyncResult(result,0,"");
            }
        }
    }

    /**
     * If a sync could be queued, cleanup waits for logoutAfterSyncListener, so that sync runs with
     * the given account first and cleanup follows its result, whether it succeeded or not.
     * Otherwise cleanup runs now: the stored version and check time go back to -1, and
     * localStore.onLogout runs on a new thread with the keep-data preference.
     */
    public void onAccountChanged(final UserInfo info) {
        accountInfo = info;
        boolean syncScheduled = scheduleAccountSync();
        if(syncScheduled)
        {
            addListener(logoutAfterSyncListener);
        } else {
            accountInfo = null;
            removeListener(logoutAfterSyncListener);
            prefs.edit().putInt(CHECK_BOOKMARKS_VERSION, -1).commit();
            prefs.edit().putLong(CHECK_BOOKMARKS_TIME, -1).commit();

            final boolean keepData = prefs.getBoolean("keep_bookmark_after_logout", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localStore.onLogout(keepData);
                }
            }).start();
        }
   }

    /**
     * prepareSync runs on the AsyncTask's background thread, and refreshAccount is called only
     * afterward from onPostExecute. The return value reflects only the sync policy at call time.
     */
    public boolean syncNow() {
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                localStore.prepareSync();
                return null;
            }

            @Override
            protected void onPostExecute(String value) {
                onDone(value);
            }

            protected void onDone(String value)  {
                refreshAccount();
            }
        }.execute("");
        if (SyncPolicy.allowsSync(context)) {
            return syncing ? true : true;
        } else {
            return false;
        }
    }

    /**
     * Cancels all three pending message codes so at most one start is queued. Returns true
     * whenever the policy allows, even when a running sync means nothing new is queued.
     */
    private boolean scheduleAccountSync() {
        syncHandler.removeMessages(CMD_CHECK_VERSION);
        syncHandler.removeMessages(CMD_CHECK_CONTENT);
        syncHandler.removeMessages(CMD_SYNC);
        if (SyncPolicy.allowsSync(context)) {
            if (!syncing) {
                syncHandler.sendEmptyMessageDelayed(CMD_SYNC, 100);
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Reloads the account and queues CMD_SYNC after 100 ms. Returns true whenever the policy
     * allows, even when a running sync means nothing new is queued.
     */
    public boolean refreshAccount() {
        accountInfo = AccountManager.getInstance().getUserInfo(context);
        syncHandler.removeMessages(CMD_CHECK_VERSION);
        syncHandler.removeMessages(CMD_CHECK_CONTENT);
        syncHandler.removeMessages(CMD_SYNC);
        if (SyncPolicy.allowsSync(context)) {
            if (!syncing) {
                syncHandler.sendEmptyMessageDelayed(CMD_SYNC, 100);
                return true;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Unlike scheduleAutoSync, this does not require local changes. It still cancels pending
     * checks when a running sync or a disabled preference means nothing new is posted.
     */
    public void scheduleContentSync() {
        boolean autosync = prefs.getBoolean("autosync_bookmark", true);
        syncHandler.removeMessages(CMD_CHECK_VERSION);
        syncHandler.removeMessages(CMD_CHECK_CONTENT);
        if (autosync && !syncing) {
            syncHandler.sendEmptyMessageDelayed(CMD_CHECK_CONTENT, MINI_TIME_CHECK_CONTENTS_CHANGED);
        }
    }

    /**
     * Logged in means an account is set, it has not expired and its access token is non-empty.
     */
    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(getBearerToken());
    }

    /**
     * immediately chooses allowsSync over allowsAutoSync. Example: the last check was at time T
     * and there are no local changes. At T+3h, lastCheck > 0 and 3h ≤ 8h, so this returns false;
     * at T+9h it returns true. A lastCheck of -1 (never checked, or reset at logout) always
     * passes.
     */
    private boolean shouldSync(boolean immediately, boolean force) {
        if (isLoggedIn() && (immediately ? SyncPolicy.allowsSync(context) : SyncPolicy.allowsAutoSync(context))) {
            if (force) return true;
            else if (localStore != null && localStore.hasLocalChanges()) {
                return true;
            } else {
                long now = System.currentTimeMillis();
                long lastCheck = prefs.getLong(CHECK_BOOKMARKS_TIME, -1);
                return !(lastCheck > 0 && now - lastCheck <= CHECK_DURATION);
            }
        } else {
            return false;
        }
    }

    /**
     * The message codes must stay distinct, because removeMessages cancels by code. CMD_SYNC
     * evaluates to 1.
     */
    private static final int CMD_CHECK_VERSION = 0;
    private static final int CMD_CHECK_CONTENT = 3;
    private static final int CMD_SYNC = CMD_CHECK_VERSION + 1;


    /**
     * Delays in milliseconds: 10 s before a version check after a local edit, and 5 s before a
     * content check.
     */
    private final static int MINI_TIME_INTER_SYNC = 10000;
    private final static int MINI_TIME_CHECK_CONTENTS_CHANGED = 5000;
    /**
     * Created without an explicit Looper, so it is bound to the thread that builds this manager.
     * CMD_SYNC ignores syncEnabled and shouldSync.
     */
    private Handler syncHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_CHECK_VERSION:
                    if (syncEnabled) checkVersionSync();
                    break;
                case CMD_CHECK_CONTENT:
                    if (syncEnabled) checkContentSync();
                    break;
                case CMD_SYNC:
                    startSync();
                    break;
            }
        }
    };

    /**
     * Runs on the first sync result after onAccountChanged queued a sync. It removes itself, so it
     * acts once, and it calls onLogout on a new thread to keep that work off the main thread.
     */
    private SyncListener logoutAfterSyncListener = new SyncListener() {

        @Override
        public void onSyncResult(Boolean result, int errorCode, String error) {
            accountInfo = null;
            removeListener(logoutAfterSyncListener);
            prefs.edit().putInt(CHECK_BOOKMARKS_VERSION, -1).commit();
            prefs.edit().putLong(CHECK_BOOKMARKS_TIME, -1).commit();

            final boolean keepData = prefs.getBoolean("keep_bookmark_after_logout", false);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    localStore.onLogout(keepData);
                }
            }).start();
        }
    };

    /**
     * Reloads the account first so buildHeaders uses the current token. It checks with the manual
     * policy, while checkVersionSync uses the automatic one.
     */
    private void checkContentSync() {
        accountInfo = AccountManager.getInstance().getUserInfo(context);
        if (shouldSync(true, false)) {
            startSync();
        }
    }

    private BookmarkObserver.ChangeListener localListener = new BookmarkObserver.ChangeListener() {
        @Override
        public void onChanged() {
            if (syncEnabled)
                scheduleAutoSync();
        }
    };

    private void checkVersionSync() {
        accountInfo = AccountManager.getInstance().getUserInfo(context);
        if (shouldSync(false, false)) {
            startSync();
        }
    }

    /**
     * The check time is saved before the request, so the 8-hour window in shouldSync counts from
     * this attempt even if it fails.
     */
    private void startSync() {
        long now = System.currentTimeMillis();
        prefs.edit().putLong(CHECK_BOOKMARKS_TIME, now).commit();
        localVersion = prefs.getInt(CHECK_BOOKMARKS_VERSION, -1);
        checkRemoteVersion(localVersion);
    }

    /**
     * The network call runs in the background. onDone runs on the main thread and chooses the next
     * step, and any parse failure ends in the catch, reporting false.
     */
    private void checkRemoteVersion(final int localVersion) {
        syncing = true;
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                RequestEncoder encoder = new RequestEncoder();
                ApiRequest request = new ApiRequest();
                request.path = API_VERSION;
                request.body = encoder.encode(context).getBytes();
                request.host = BookmarkSyncManager.getHost();
                request.clientId = BookmarkSyncManager.getClientId();
                request.clientSecret = BookmarkSyncManager.getClientSecret();
                request.headers = buildHeaders();
                ApiResponse response = ApiClient.execute(request);
                if (response != null && response.body != null) return new String(response.body);
                Log.d("NET", " doCheck : failed");
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                onDone(result);
            }

            protected void onDone(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("version")) {
                        int version = json.getInt("version");
                        // Example with localVersion 5: server 0 uploads only if there are local
                        // changes; server 7 downloads; server 5 uploads only if the local store or
                        // new-tab store has changes; server 3 finishes with true. startSync
                        // assigned the field and passed the same value, so both comparisons see 5.
                        if (version == 0) {
                            if (localStore.hasLocalChanges()) {
                                uploadBookmarks("");
                            } else {
                                syncing = false;
                                notifyResult(true);
                            }
                        } else if (version > localVersion) {
                            syncing = true;
                            downloadContent();
                        } else if (version <= 0) {
                            uploadBookmarks("");
                        } else if (version == BookmarkSyncManager.this.localVersion) {
                            if (localStore.hasLocalChanges() || ntpStore.hasChanges()) uploadBookmarks("");
                            else {
                                syncing = false;
                                notifyResult(true);
                            }
                        } else {
                            syncing = false;
                            notifyResult(true);
                        }
                    } else if(json.has("error_code") && json.has("error")) {
                        String errorCode = json.getString("error_code");
                        if("oauth.access_denied".equals(errorCode))
                        {
                            syncing = false;
                            String error = json.getString("error");
                            notifyError(error);
                        } else {
                            syncing = false;
                            notifyResult(false);
                        }
                    } else {
                        syncing = false;
                        notifyResult(false);
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                    syncing = false;
                    notifyResult(false);
                }
            }
        }.execute("");
    }

    /**
     * Only an HTTP 200 body is returned. If the reply has no "version", the stored version is
     * assumed and the content is still applied.
     */
    private void downloadContent() {
        syncing = true;
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                RequestEncoder encoder = new RequestEncoder();
                ApiRequest request = new ApiRequest();
                request.path = API_CONTENT;
                request.body = encoder.encode(context).getBytes();
                request.host = BookmarkSyncManager.getHost();
                request.clientId = BookmarkSyncManager.getClientId();
                request.clientSecret = BookmarkSyncManager.getClientSecret();
                request.headers = buildHeaders();
                ApiResponse response = ApiClient.execute(request);
                if (response != null && response.statusCode == HttpURLConnection.HTTP_OK && response.body != null) {
                    return new String(response.body);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                onDone(result);
            }

            protected void onDone(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int version = localVersion;
                    if (json.has("version")) {
                        version = json.getInt("version");
                    }
                    // A server version older than the stored one ends the chain with true and
                    // applies nothing.
                    if (version < localVersion) {
                        syncing = false;
                        notifyResult(true);
                    } else {
                        boolean saved = false;
                        if (json.has("content")) {
                            String content = json.getString("content");
                            if (!TextUtils.isEmpty(content) && version >= localVersion) {
                                String filePath = LocalBookmarkStore.DIR + "/" + DOWNLOAD_TEMP_FILE + version;
                                boolean writed = BookmarkSyncManager.writeFile(filePath, content);
                                if (writed) {
                                    applyDownloadedContent(filePath, version);
                                    saved = true;
                                }
                            }
                        }
                        // Missing or empty content, or a failed file write, still reports true,
                        // not false.
                        if (!saved) {
                            syncing = false;
                            notifyResult(true);
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                    syncing = false;
                    notifyResult(false);
                }
            }
        }.execute("");
    }

    /**
     * Import and reload run on the background thread. A failure deleting the download files is
     * logged so that reload still runs. The new version is stored on the main thread before
     * uploading.
     */
    private void applyDownloadedContent(final String fileName, final int version) {
        syncing = true;
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                localStore.importFromFile(fileName);
                try {
                    deleteDownloadedFiles();
                } catch (Exception e) {
                    AppUtils.logError(e);
                }
                localStore.reload();
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                onDone(result);
            }

            protected void onDone(String result) {
                prefs.edit().putInt(CHECK_BOOKMARKS_VERSION, version).commit();
                uploadBookmarks("");
            }
        }.execute("");
    }

    /**
     * The export and the POST run in the background. An empty export yields "", which JSONObject
     * rejects, so the chain reports false. A reply without "version" reports true but keeps the
     * change flags set, so the next check uploads again.
     */
    private void uploadBookmarks(final String filePath) {
        syncing = true;
        new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                String toUpload = localStore.exportToFile(true);
                if (!TextUtils.isEmpty(toUpload)) {
                    return postBookmarks(toUpload);
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result) {
                onDone(result);
            }

            protected void onDone(final String result) {
                try {
                    final JSONObject json = new JSONObject(result);
                    if (json.has("version")) {
                        int version = json.getInt("version");
                        prefs.edit().putInt(CHECK_BOOKMARKS_VERSION, version).commit();
                        localStore.clearLocalChanges();
                        ntpStore.clearChanges();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                    syncing = false;
                    notifyResult(false);
                    return;
                }
                syncing = false;
                notifyResult(true);
            }
        }.execute("");
    }


    /**
     * Called from the upload task's background thread. It sends the exported file's text as the
     * "content" parameter. It returns "" when the file is empty or the reply is not HTTP 200.
     */
    private String postBookmarks(final String filePath) {
        syncing = true;
        final File f = new File(filePath);
        String content = FileUtils.readFile(f);
        if (!TextUtils.isEmpty(content)) {
            RequestEncoder encoder = new RequestEncoder() {
                @Override
                protected void addParams(JSONObject params) {
                    try {
                        params.put("content", content);
                    } catch (JSONException e) {
                        AppUtils.logError(e);
                    }
                }
            };

            ApiRequest request = new ApiRequest();
            request.path = API_UPDATE;
            request.body = encoder.encode(context).getBytes();
            request.host = BookmarkSyncManager.getHost();
            request.clientId = BookmarkSyncManager.getClientId();
            request.clientSecret = BookmarkSyncManager.getClientSecret();
            request.headers = buildHeaders();
            ApiResponse response = ApiClient.execute(request);
            if (response != null && response.statusCode == HttpURLConnection.HTTP_OK && response.body != null) {
                return new String(response.body);
            }
        }
        return "";
    }

    /**
     * Deleting any existing file first means the seek lands at offset 0, so the content replaces
     * the file instead of being appended. The result is true once open and write succeed, which
     * includes empty content producing an empty file. Bytes use the platform default charset.
     */
    public static boolean writeFile(String filePath, String content) {
        boolean ret = false;
        File f = new File(filePath);
        if (f.exists() && f.isFile()) {
            f.delete();
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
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
        return ret;
    }

    /**
     * Authorization is "" when getBearerToken finds no usable token.
     */
    private Map<String, String> buildHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", getBearerToken());
        headers.put("X-CLIENT-SECRET-ENCRYPT", "cbc");
        return headers;
    }

    /**
     * Returns "" with no account, an expired account or an empty token; otherwise it returns
     * "Bearer " followed by the token.
     */
    private String getBearerToken() {
        if (accountInfo == null || accountInfo.isExpired()) {
            return "";
        }
        if (TextUtils.isEmpty(accountInfo.accessToken)) return "";
        return "Bearer " + accountInfo.accessToken;
    }

    private static String getClientId() {
        return DeviceInfo.getInstance().getClientId();
    }

    private static String getClientSecret() {
        return DeviceInfo.getInstance().getClientSecret();
    }

    private static String getHost() {
        return DeviceInfo.getInstance().getHost();
    }

    /**
     * -1 gives the not-yet text. An age between 0 and 60,000 ms gives "just now". Otherwise a
     * format pattern is chosen by comparing local-time year, month and day: same day uses the
     * today pattern, same year the this-year pattern, else the default. A check time in the future
     * skips "just now" and is formatted as a date.
     */
    public static String getLastSyncTimeText(Context context) {
        long lastCheckTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(CHECK_BOOKMARKS_TIME, -1);
        long now = System.currentTimeMillis();
        if (lastCheckTime < 0) return context.getString(R.string.sync_time_not_yet);
        else if (0 < now - lastCheckTime && now - lastCheckTime < 60 * 1000) {
            return context.getString(R.string.sync_time_just_now);
        } else {
            Date syncDate = new Date(lastCheckTime);
            Date currentDate = new Date(now);
            String pattern = "";
            if (syncDate.getYear() == currentDate.getYear()) {
                if (syncDate.getMonth() == currentDate.getMonth() &&
                        syncDate.getDate() == currentDate.getDate()) {
                    pattern = context.getString(R.string.sync_time_today);
                } else {
                    pattern = context.getString(R.string.sync_time_this_year);
                }
            } else {
                pattern = context.getString(R.string.sync_time_default);
            }
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            return formatter.format(syncDate);
        }
    }

    /**
     * Only plain files directly in LocalBookmarkStore.DIR whose names start with the download
     * prefix are deleted, and subdirectories are skipped. A missing directory makes listFiles
     * return null, and nothing happens.
     */
    private void deleteDownloadedFiles() {
        String path = LocalBookmarkStore.DIR;
        File fileFolder = new File(path);
        File[] files = fileFolder.listFiles();
        if (null != files && files.length > 0) {
            ArrayList<File> tmps = new ArrayList<>();
            for (File file : files) {
                if (file.isDirectory()) continue;
                tmps.add(file);
            }
            for (File file : tmps) {
                try {
                    String filePath = file.getName();
                    if (!TextUtils.isEmpty(filePath) && filePath.startsWith(DOWNLOAD_TEMP_FILE)) {
                        file.delete();
                    }
                } catch (Exception e) {
                    AppUtils.logError(e);
                    continue;
                }
            }
        }
    }
}
