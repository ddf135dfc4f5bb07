package com.melsavio.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's cloud-file service (ad-block rule files): GET /cloudfile/<name> gives the file put under
 * that name, 404 for any other name. Files are put by the run (put, clear), also before the server starts.
 */
public class RuleFileService {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static void register(StubServer stub) {
        stub.handle("/cloudfile/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/cloudfile/".length());
            byte[] body = files.get(name);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    public static void put(String name, String content) {
        files.put(name, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void clear() {
        files.clear();
    }
}
