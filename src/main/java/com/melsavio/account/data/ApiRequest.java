/*
 * Mutable holder that callers fill field by field before passing it to ApiClient.
 */
package com.melsavio.account.data;

/**
 * A call to the account service: the path, the encoded body and how it is authorised. An
 * anonymous call carries no token; one that requires authorisation fails without a token.
 */
public class ApiRequest {
    public String path;
    public byte[] body;
    /**
     * Overrides the stored account's token. When null, ApiClient falls back to the stored token
     * unless anonymous is set.
     */
    public String accessToken;
    public boolean authRequired;
    public boolean anonymous;
    public int flags;
}
