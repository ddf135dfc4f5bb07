package com.melsavio.appupdate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melsavio.stubs.ServerSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's app updater (not the maker's code). checkUpdate reads the latest release's description
 * from the update service (ServerSetting.get() + "/appupdate/latest?package=..."), compares its versionName with
 * the installed one (dotted numbers) and reports onUpdateFound, or onFailure: STATUS_NO_UPDATE when it is not newer
 * (or was ignored, on a silent check) or none is published (404), STATUS_ERROR when the service cannot be read.
 * applyChoice 1 downloads the full package and hands it to the installer, 3 ignores that version. This stand-in has no patcher, so it never uses a delta package.
 * Callbacks arrive on the main thread.
 */
public class AppUpdater {
    public static final int STATUS_NO_UPDATE = 0;
    public static final int STATUS_ERROR = 1;

    private static AppUpdater instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UpdateListener listener;
    private UpdateInfo lastInfo;

    public interface UpdateListener {
        void onFailure(int status, String msg);

        void onFailure(String msg);

        void onPrepared(UpdateInfo info);

        boolean isPersistent();

        void onUpdateFound(UpdateInfo info);
    }

    private AppUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdater(context);
        }
        return instance;
    }

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /** manual: the user asked, so an ignored version is still reported. */
    public void checkUpdate(final boolean manual) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    UpdateInfo latest = null;
                    try {
                        latest = UpdateInfo.parse(read(ServerSetting.get() + "/appupdate/latest?package="
                                + URLEncoder.encode(context.getPackageName(), "UTF-8")));
                    } catch (FileNotFoundException e) {
                        // no release published for this package: nothing newer
                    }
                    final UpdateInfo info = latest;
                    boolean ignored = info != null && !manual && info.versionName.equals(prefs().getString("ignored_version", null));
                    if (info != null && compareVersions(info.versionName, installed) > 0 && !ignored) {
                        lastInfo = info;
                        post(new Callback() {
                            public void call(UpdateListener l) {
                                l.onUpdateFound(info);
                            }
                        });
                    } else {
                        post(new Callback() {
                            public void call(UpdateListener l) {
                                l.onFailure(STATUS_NO_UPDATE, "You have the latest version");
                            }
                        });
                    }
                } catch (final Exception e) {
                    post(new Callback() {
                        public void call(UpdateListener l) {
                            l.onFailure(STATUS_ERROR, "Update check failed: " + e.getMessage());
                        }
                    });
                }
            }
        }, "appupdate").start();
    }

    /** Dotted version names compared number by number; a missing part counts as 0 ("1.2" equals "1.2.0"). */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int na = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
            int nb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
            if (na != nb) {
                return na < nb ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean canUseDelta(UpdateInfo info) {
        return false;
    }

    public static File getDownloadFile(Context context, UpdateInfo info, boolean delta) {
        return new File(context.getCacheDir(), "update-" + info.versionName + (delta ? ".patch" : ".apk"));
    }

    public boolean needsDownload(UpdateInfo info, boolean delta, File file) {
        UpdateInfo.Package p = delta ? info.deltaPackage : info.fullPackage;
        return !(file.isFile() && p != null && file.length() == p.size);
    }

    /** 1 = download now and install, 2 = cancel, 3 = ignore this version. */
    public void applyChoice(int choice, final Bundle flags) {
        final UpdateInfo info = lastInfo;
        if (info == null) {
            return;
        }
        if (choice == 3) {
            prefs().edit().putString("ignored_version", info.versionName).apply();
        } else if (choice == 1) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final File file = getDownloadFile(context, info, false);
                    try {
                        if (!flags.getBoolean("app_update_file_already_downloaded")) {
                            download(info.fullPackage.url, file);
                        }
                    } catch (final IOException e) {
                        post(new Callback() {
                            public void call(UpdateListener l) {
                                l.onFailure(e.getMessage());
                            }
                        });
                        return;
                    }
                    post(new Callback() {
                        public void call(UpdateListener l) {
                            l.onPrepared(info);
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            install(file);
                        }
                    });
                }
            }, "appupdate-download").start();
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("app_update", Context.MODE_PRIVATE);
    }

    private interface Callback {
        void call(UpdateListener l);
    }

    private void post(final Callback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UpdateListener l = listener;
                if (l != null) {
                    callback.call(l);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw code == HttpURLConnection.HTTP_NOT_FOUND ? new FileNotFoundException("HTTP " + code) : new IOException("HTTP " + code);
        }
        return conn;
    }

    private static String read(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        } finally {
            conn.disconnect();
        }
    }
}
