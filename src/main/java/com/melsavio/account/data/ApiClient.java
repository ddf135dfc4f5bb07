/*
 * Performs one JSON POST to the account service for each instance created. The constructor first
 * resolves the bearer token, then either fails at once or starts a thread that sends the request
 * and reads the reply. Every outcome goes through deliver, which posts to the main looper, so
 * callbacks never run on the worker thread. There is no way to cancel a request, so callers check
 * their own state when the callback arrives, as UserInfoLoader does with isFinishing.
 */
package com.melsavio.account.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melsavio.account.model.UserInfo;
import com.melsavio.stubs.ServerSetting;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one request to the account service on a background thread as soon as it is built. The
 * callback runs on the main thread: onSuccess with the reply body, or onFailure with the
 * service's error code ("network_error" when it cannot be reached).
 */
public class ApiClient {
    /**
     * Exactly one of these two methods is called for each ApiClient created.
     */
    public interface ApiCallback {
        void onSuccess(String json);

        void onFailure(String errorCode);
    }

    /**
     * Bound to the main looper, so every deliver call, including the early denial in the
     * constructor, runs its callback on the UI thread after the constructor has returned.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(final Context context, final ApiRequest request, final ApiCallback callback) {
        // Token order: the request's own accessToken first, then the stored account's token, and
        // the stored token is skipped for anonymous requests.
        String token = request.accessToken;
        if (token == null && !request.anonymous) {
            UserInfo stored = AccountStore.getAccount(context);
            token = stored != null ? stored.accessToken : null;
        }
        // Example: with anonymous true the header is always omitted, even when a token was set;
        // with anonymous false and no token anywhere, the result is null.
        final String authorization = request.anonymous || token == null ? null : "Bearer " + token;
        // An authRequired request that has no token never touches the network and fails with
        // "oauth.access_denied".
        if (request.authRequired && authorization == null) {
            deliver(callback, false, "oauth.access_denied");
            return;
        }
        // A new plain thread is started for each request, with no pool or queue, so concurrent
        // requests run in parallel and their callbacks may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(request, authorization, callback);
            }
        }).start();
    }

    private static void send(ApiRequest request, String authorization, ApiCallback callback) {
        try {
            // request.path is appended directly to what ServerSetting.get() returns, so paths
            // start with "/" as in "/v1/user/info".
            HttpURLConnection conn = (HttpURLConnection) new URL(ServerSetting.get() + request.path).openConnection();
            // Times out after 10 s when connecting and 20 s when reading; a timeout throws and
            // ends up as "network_error".
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            try (OutputStream out = conn.getOutputStream()) {
                // A null body is sent as an empty POST body.
                out.write(request.body != null ? request.body : new byte[0]);
            }
            int status = conn.getResponseCode();
            // Statuses of 400 and above are read from the error stream, and read turns a missing
            // stream into "{}".
            String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
            // Only 200 counts as success, so any other status goes to onFailure, including other
            // 2xx codes.
            if (status == HttpURLConnection.HTTP_OK) {
                deliver(callback, true, body);
            } else {
                // The error code is taken from the reply's "error_code" field. Example: a 404
                // whose error body is missing is read as "{}" and gives "http_404". A body that is
                // not a JSON object throws and is reported as "network_error".
                deliver(callback, false, new JSONObject(body).optString("error_code", "http_" + status));
            }
        } catch (Exception e) {
            // Any failure while connecting, sending, reading or parsing is reported as the single
            // code "network_error".
            deliver(callback, false, "network_error");
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        if (in == null) {
            // An empty JSON object, so the error path above can still parse it.
            return "{}";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream. The buffer is never empty, so read cannot
        // return 0 here.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The reply is decoded as UTF-8, matching the charset declared in the request's
        // Content-Type.
        return out.toString("UTF-8");
    }

    private static void deliver(final ApiCallback callback, final boolean ok, final String value) {
        // The ok flag and value are captured as finals, so the posted runnable carries them across
        // threads.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(value);
                } else {
                    callback.onFailure(value);
                }
            }
        });
    }
}
