package com.melsavio.network;

/**
 * Stand-in for the maker's network library (not the maker's code): the HTTP status and body of a
 * reply, the body also when the status is an error.
 */
public class ApiResponse {
    public int statusCode;
    public byte[] body;
}
