package com.melsavio.network;

import java.util.Map;

/**
 * Stand-in for the maker's network library (not the maker's code): one request to a service of
 * the maker, posted to host + path with the body and headers given; the client id and secret go
 * along as headers.
 */
public class ApiRequest {
    public String path;
    public byte[] body;
    public String host;
    public String clientId;
    public String clientSecret;
    public Map<String, String> headers;
}
