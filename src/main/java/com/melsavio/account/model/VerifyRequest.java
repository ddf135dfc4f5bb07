/*
 * Holds one verification-code request as public fields filled in by callers: isPhone says whether
 * phone with its country codes or email applies, and the SCENARIO constants give values for
 * scenario.
 */
package com.melsavio.account.model;

/**
 * One verification-code request: the account it went to (phone or e-mail), what it is for and the
 * JSON body sent to the token endpoint, which the code submission repeats.
 */
public class VerifyRequest {
    public static final int SCENARIO_REGISTER = 1;
    public static final int SCENARIO_BIND = 3;

    public boolean isPhone;
    public String phone;
    public String email;
    public String countryCode;
    public String countryIsoCode;
    public String username;
    public String accessToken;
    public int scenario;
    public int rateLimit;
    public String requestBody;
}
