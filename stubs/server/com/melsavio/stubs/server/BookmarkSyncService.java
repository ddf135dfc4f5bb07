package com.melsavio.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's bookmark sync service (not the maker's code), on the stub server: per
 * account (known by its access token, from AccountService) one content string and a version
 * counter. /v1/bookmark/version gives {"version"} (0 = nothing stored), /content gives
 * {"version", "content"}, /update stores the posted "content" and gives the next version. A
 * request without a known token gets HTTP 401 with error_code oauth.access_denied.
 */
public class BookmarkSyncService {
    private static final Map<Integer, String> contents = new HashMap<>();
    private static final Map<Integer, Integer> versions = new HashMap<>();

    public static void register(StubServer stub) {
        stub.handle("/v1/bookmark/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                AccountService.error(exchange, 500, "server.error", String.valueOf(e));
            }
        });
    }

    /** What is stored for the account of an access token: {version, content}, or null. */
    public static synchronized String[] stored(String token) {
        int id = AccountService.accountOf("Bearer " + token);
        return versions.containsKey(id) ? new String[]{String.valueOf(versions.get(id)), contents.get(id)} : null;
    }

    /** Stores content for the account of an access token as another device would; returns the version. */
    public static synchronized int put(String token, String content) {
        int id = AccountService.accountOf("Bearer " + token);
        int version = versions.containsKey(id) ? versions.get(id) + 1 : 1;
        versions.put(id, version);
        contents.put(id, content);
        return version;
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        JSONObject body = AccountService.readJson(exchange);
        int id = AccountService.accountOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (id < 0) {
            AccountService.error(exchange, 401, "oauth.access_denied", "unknown access token");
            return;
        }
        int version = versions.containsKey(id) ? versions.get(id) : 0;
        JSONObject reply = new JSONObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/v1/bookmark/version":
                reply.put("version", version);
                break;
            case "/v1/bookmark/content":
                reply.put("version", version).put("content", contents.containsKey(id) ? contents.get(id) : "");
                break;
            case "/v1/bookmark/update":
                if (!body.has("content")) {
                    AccountService.error(exchange, 400, "request.invalid", "content needed");
                    return;
                }
                version++;
                versions.put(id, version);
                contents.put(id, body.getString("content"));
                reply.put("version", version);
                break;
            default:
                AccountService.error(exchange, 404, "request.not_found", exchange.getRequestURI().getPath());
                return;
        }
        StubServer.reply(exchange, 200, "application/json", reply.toString());
    }
}
