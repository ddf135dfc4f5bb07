package com.melsavio.cloudfile;

import android.app.ActivityThread;
import android.app.Application;

import com.melsavio.stubs.ServerSetting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's cloud-file library (not the maker's code): fetches the named files (ad-block rule files)
 * from the cloud-file service at ServerSetting.get() + "/cloudfile/<name>", keeps each in the app's files folder
 * (cloudfile/<name>, where RuleFile finds it) and calls the listeners registered for that name with its local
 * path. A name the service does not hold, or a failed fetch, calls no listener. ndFlag is 1 when the file is new
 * or its content changed, else 0.
 */
public class CloudFileManager {
    private static final CloudFileManager INSTANCE = new CloudFileManager();

    private final Map<String, List<OnFileReadyListener>> listeners = new HashMap<>();
    private final Set<String> requested = new LinkedHashSet<>();

    public interface OnFileReadyListener {
        void onFileReady(String name, int ndFlag, String path);
    }

    public static CloudFileManager getInstance() {
        return INSTANCE;
    }

    public static Request createRequest() {
        return new Request();
    }

    /** The folder that holds the fetched files. */
    public static File getDir() {
        Application app = ActivityThread.currentApplication();
        return new File(app.getFilesDir(), "cloudfile");
    }

    public synchronized void registerListener(String name, OnFileReadyListener listener) {
        List<OnFileReadyListener> list = listeners.get(name);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(name, list);
        }
        list.add(listener);
    }

    /** Fetches every submitted name on a background thread; the flag is not used by this stand-in. */
    public void start(boolean flag) {
        final List<String> names;
        synchronized (this) {
            names = new ArrayList<>(requested);
        }
        final File dir = getDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String name : names) {
                    fetch(dir, name);
                }
            }
        }, "cloudfile").start();
    }

    private void fetch(File dir, String name) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.get() + "/cloudfile/" + name).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return;
            }
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = in.readAllBytes();
            }
            conn.disconnect();
            dir.mkdirs();
            File file = new File(dir, name);
            int ndFlag = file.exists() && Arrays.equals(data, Files.readAllBytes(file.toPath())) ? 0 : 1;
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            List<OnFileReadyListener> list;
            synchronized (this) {
                list = listeners.containsKey(name) ? new ArrayList<>(listeners.get(name)) : new ArrayList<OnFileReadyListener>();
            }
            for (OnFileReadyListener listener : list) {
                listener.onFileReady(name, ndFlag, file.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** A list of file names to fetch at the next start(). */
    public static class Request {
        private final List<String> names = new ArrayList<>();

        public Request add(String name) {
            names.add(name);
            return this;
        }

        public void submit() {
            synchronized (INSTANCE) {
                INSTANCE.requested.addAll(names);
            }
        }
    }
}
