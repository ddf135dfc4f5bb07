package com.melsavio.stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the maker's sign-in/account service (not the maker's code), on the stub server:
 * accounts live in memory. /v1/user/countries lists a few countries; /v1/user/mobile_token and
 * /email_token issue a 6-digit code for a scenario (register, recover, bind), which
 * /v1/user/verify checks to register, sign in or bind and answers with the profile and a new access
 * token; /v1/user/info and /profile/update (name, avatar as base64 PNG) read and change the
 * profile; /v1/user/avatar serves avatars. A code "sent" is what lastCode returns (no SMS/e-mail
 * here). Accounts are kept for the life of the process. Errors come as {"error_code", "error"}; an unknown token gives oauth.access_denied.
 */
public class AccountService {
    static final long TOKEN_LIFETIME_S = 7 * 24 * 3600;

    static class Account {
        int id;
        String name;
        String accountType;
        String mobile;
        String countryCode;
        String countryIsoCode;
        String email;
        byte[] avatar;
    }

    private static final Map<Integer, Account> accounts = new HashMap<>();
    private static final Map<String, Account> tokens = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, String> lastCodes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static String baseUrl;

    public static void register(final StubServer stub) {
        synchronized (AccountService.class) {
            baseUrl = stub.url();
        }
        stub.handle("/v1/user/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                error(exchange, 500, "server.error", String.valueOf(e));
            }
        });
    }

    /** The last code issued for a phone number or e-mail address (what the user would receive). */
    public static synchronized String lastCode(String account) {
        return lastCodes.get(account);
    }

    /** Creates an account directly and returns an access token for it. */
    public static synchronized String createAccount(String name) {
        Account account = newAccount();
        account.name = name;
        account.accountType = "email";
        account.email = name + "@example.com";
        return issueToken(account);
    }

    /** The account id an access token belongs to, or -1. */
    static synchronized int accountOf(String authorization) {
        Account account = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        return account != null ? account.id : -1;
    }

    private static synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/v1/user/avatar")) {
            String query = exchange.getRequestURI().getQuery();
            Account account = accounts.get(Integer.parseInt(query.substring(query.indexOf('=') + 1)));
            if (account == null || account.avatar == null) {
                error(exchange, 404, "user.not_found", "no avatar");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, account.avatar.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(account.avatar);
            }
            return;
        }
        JSONObject body = readJson(exchange);
        Account caller = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""));
        switch (path) {
            case "/v1/user/countries":
                JSONArray countries = new JSONArray();
                String[][] list = {{"United States", "US", "1"}, {"United Kingdom", "GB", "44"}, {"Germany", "DE", "49"},
                        {"France", "FR", "33"}, {"India", "IN", "91"}, {"China", "CN", "86"}, {"Japan", "JP", "81"}};
                for (String[] c : list) {
                    countries.put(new JSONObject().put("name", c[0]).put("iso_code", c[1]).put("code", c[2]));
                }
                StubServer.reply(exchange, 200, "application/json", new JSONObject().put("countries", countries).toString());
                return;
            case "/v1/user/mobile_token":
            case "/v1/user/email_token": {
                boolean mobile = path.endsWith("mobile_token");
                String target = mobile ? body.optString("mobile") : body.optString("email");
                String scenario = body.optString("scenario");
                Account owner = find(mobile, target);
                if ("bind".equals(scenario) && caller == null) {
                    error(exchange, 401, "oauth.access_denied", "unknown access token");
                } else if (("register".equals(scenario) || "bind".equals(scenario)) && owner != null) {
                    error(exchange, 400, mobile ? "user.mobile_registered" : "user.email_registered", "registered already");
                } else if ("recover".equals(scenario) && owner == null) {
                    error(exchange, 400, "user.not_found", "no such account");
                } else if (target.isEmpty() || !scenario.matches("register|recover|bind")) {
                    error(exchange, 400, "request.invalid", "account and scenario needed");
                } else {
                    String code = String.format("%06d", random.nextInt(1000000));
                    codes.put(scenario + ":" + target, code);
                    lastCodes.put(target, code);
                    StubServer.reply(exchange, 200, "application/json", new JSONObject().put("rate_limit", 60).toString());
                }
                return;
            }
            case "/v1/user/verify": {
                boolean mobile = body.has("mobile");
                String target = mobile ? body.optString("mobile") : body.optString("email");
                String scenario = body.optString("scenario");
                String code = codes.get(scenario + ":" + target);
                if (code == null || !code.equals(body.optString("code"))) {
                    error(exchange, 400, "user.code_invalid", "wrong verification code");
                    return;
                }
                Account account;
                if ("register".equals(scenario)) {
                    if (find(mobile, target) != null) {
                        error(exchange, 400, mobile ? "user.mobile_registered" : "user.email_registered", "registered already");
                        return;
                    }
                    account = newAccount();
                    account.name = body.optString("name");
                    account.accountType = mobile ? "mobile" : "email";
                } else if ("bind".equals(scenario)) {
                    if (caller == null) {
                        error(exchange, 401, "oauth.access_denied", "unknown access token");
                        return;
                    }
                    account = caller;
                } else {
                    account = find(mobile, target);
                }
                codes.remove(scenario + ":" + target);
                if (mobile) {
                    account.mobile = target;
                    account.countryCode = body.optString("country_code");
                    account.countryIsoCode = body.optString("country_iso_code");
                } else {
                    account.email = target;
                }
                JSONObject reply = profile(account);
                if (!"bind".equals(scenario)) {
                    reply.put("access_token", issueToken(account));
                }
                StubServer.reply(exchange, 200, "application/json", reply.toString());
                return;
            }
            case "/v1/user/info":
            case "/v1/user/profile/update":
                if (caller == null) {
                    error(exchange, 401, "oauth.access_denied", "unknown access token");
                    return;
                }
                if (body.has("name")) {
                    caller.name = body.getString("name");
                }
                if (body.has("avatar")) {
                    caller.avatar = Base64.getDecoder().decode(body.getString("avatar"));
                }
                StubServer.reply(exchange, 200, "application/json", profile(caller).toString());
                return;
            default:
                error(exchange, 404, "request.not_found", path);
        }
    }

    private static Account newAccount() {
        Account account = new Account();
        account.id = accounts.size() + 1;
        accounts.put(account.id, account);
        return account;
    }

    private static String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    private static Account find(boolean mobile, String target) {
        for (Account account : accounts.values()) {
            if (target.equals(mobile ? account.mobile : account.email)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject profile(Account account) throws Exception {
        JSONObject json = new JSONObject().put("expires_in", TOKEN_LIFETIME_S)
                .put("account_type", account.accountType).put("name", account.name);
        json.put("mobile", account.mobile).put("country_code", account.countryCode)
                .put("country_iso_code", account.countryIsoCode).put("email", account.email);
        if (account.avatar != null) {
            json.put("avatar_url", baseUrl + "/v1/user/avatar?id=" + account.id);
        }
        return json;
    }

    static JSONObject readJson(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String text = body.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String body = "{\"error_code\":\"" + code + "\",\"error\":\"" + message.replace("\"", "'") + "\"}";
        StubServer.reply(exchange, status, "application/json", body);
    }
}
