package com.melsavio.analytics;

import com.melsavio.stubs.ServerSetting;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's analytics tracker (not the maker's code): a plain stand-in that keeps each usage event
 * and, once AnalyticsAgent has been started, posts it as a form to the analytics stand-in service at
 * ServerSetting.get() + "/analytics/event". Events tracked before the start wait until it.
 */
public class EventTracker {
    private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "analytics");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Map<String, String>> pending = new ArrayList<>();
    private boolean started;

    EventTracker() {
    }

    public void trackEvent(String category, String label, String extra, int value) {
        Map<String, String> event = new LinkedHashMap<>();
        event.put("category", category);
        event.put("label", label);
        event.put("extra", extra);
        event.put("value", String.valueOf(value));
        add(event);
    }

    public void trackEventWithParams(String event, String label, String extra, String tag1, String tag2, String tag3,
                                     int value, Map<String, String> params) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("category", event);
        fields.put("label", label);
        fields.put("extra", extra);
        fields.put("value", String.valueOf(value));
        if (params != null) {
            for (Map.Entry<String, String> p : params.entrySet()) {
                fields.put("param." + p.getKey(), p.getValue());
            }
        }
        add(fields);
    }

    synchronized void start() {
        started = true;
        for (Map<String, String> event : pending) {
            send(event);
        }
        pending.clear();
    }

    private synchronized void add(Map<String, String> event) {
        if (started) {
            send(event);
        } else {
            pending.add(event);
        }
    }

    private void send(final Map<String, String> event) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> e : event.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.get() + "/analytics/event").openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setDoOutput(true);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                    // an event that cannot be sent is dropped
                }
            }
        });
    }
}
