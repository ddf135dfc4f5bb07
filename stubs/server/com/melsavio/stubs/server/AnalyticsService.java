package com.melsavio.stubs.server;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the maker's analytics service: POST /analytics/event with a form (category, label, extra,
 * value, param.*) records the event; the run reads them with events().
 */
public class AnalyticsService {
    private static final List<Map<String, String>> events = new CopyOnWriteArrayList<>();

    public static void register(StubServer stub) {
        events.clear();
        stub.handle("/analytics/event", exchange -> {
            events.add(StubServer.params(exchange));
            StubServer.reply(exchange, 200, "text/plain", "ok");
        });
    }

    public static List<Map<String, String>> events() {
        return events;
    }
}
