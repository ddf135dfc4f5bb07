package com.melsavio.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Stand-in for the maker's network library (not the maker's code): execute posts the request's
 * body (JSON) to request.host + request.path over plain HTTP and blocks until the reply is read.
 * It returns null when the host cannot be reached. Call it off the main thread.
 */
public class ApiClient {
    public static ApiResponse execute(ApiRequest request) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(request.host + request.path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (request.clientId != null) {
                conn.setRequestProperty("X-CLIENT-ID", request.clientId);
            }
            if (request.clientSecret != null) {
                conn.setRequestProperty("X-CLIENT-SECRET", request.clientSecret);
            }
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.body != null ? request.body : new byte[0]);
            }
            ApiResponse response = new ApiResponse();
            response.statusCode = conn.getResponseCode();
            InputStream in = response.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            response.body = in != null ? read(in) : null;
            return response;
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
