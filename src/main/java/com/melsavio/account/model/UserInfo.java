/*
 * Holds the signed-in user's token, token expiry and profile, and converts them to and from JSON.
 * update merges a service reply into an existing object, keeping any field the reply leaves out.
 * toJson and fromJson give the form AccountStore keeps. Storing the account, logging out and
 * refreshing in the background all go through AccountStore, and logging out also notifies
 * AccountManager's logout listeners.
 */
package com.melsavio.account.model;

import android.content.Context;

import com.melsavio.account.data.AccountStore;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.manager.AccountManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user: the access token with its expiry, and the profile the account service keeps.
 */
public class UserInfo {
    public String accessToken;
    /** Expiry of the access token, in ms since the epoch; 0 = none. */
    public long expiresAt;
    /** "mobile" or "email": the account the user registered with. */
    public String accountType = "";
    public String name;
    public String phone;
    public String email;
    public String countryCode;
    public String countryIsoCode;
    public String avatarUrl;

    public boolean isExpired() {
        // A zero expiresAt never expires. Example: after update with expires_in 3600 at time T,
        // isExpired turns true once the clock reaches T + 3,600,000 ms.
        return expiresAt > 0 && System.currentTimeMillis() >= expiresAt;
    }

    /** Makes this the stored, current account. */
    public void init(Context context) {
        // Overwrites whatever account was stored before.
        AccountStore.save(context, this);
    }

    /** Forgets the account on this device and tells the logout listeners. */
    public void logout(Context context) {
        // The account is cleared before the listeners run, so any listener reading AccountStore
        // sees no account.
        AccountStore.clear(context);
        AccountManager.getInstance().notifyLogout();
    }

    /** Reloads the profile from the account service in the background and stores it. */
    public void refresh(final Context context) {
        ApiRequest request = new ApiRequest();
        request.path = "/v1/user/info";
        // Uses this object's own token. Because authRequired is set, a null token fails before any
        // request is sent, and failures are ignored.
        request.accessToken = accessToken;
        request.authRequired = true;
        new ApiClient(context, request, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                try {
                    update(new JSONObject(json));
                    // Saves only while some account is still stored, so a refresh that finishes
                    // after logout does not bring the account back. This object has been updated
                    // either way.
                    if (AccountStore.getAccount(context) != null) {
                        AccountStore.save(context, UserInfo.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errorCode) {
            }
        });
    }

    /** Takes the fields the account service sends (sign-in and profile replies). */
    public void update(JSONObject json) throws JSONException {
        // optString with the current value as fallback keeps a field unchanged when the reply
        // leaves the key out, so partial replies merge rather than replace.
        accessToken = json.optString("access_token", accessToken);
        if (json.has("expires_in")) {
            // expires_in is in seconds and becomes an absolute time in milliseconds. Example: a
            // value of 600 gives now + 600,000.
            expiresAt = System.currentTimeMillis() + json.getLong("expires_in") * 1000;
        }
        accountType = json.optString("account_type", accountType);
        name = json.optString("name", name);
        phone = json.optString("mobile", phone);
        email = json.optString("email", email);
        countryCode = json.optString("country_code", countryCode);
        countryIsoCode = json.optString("country_iso_code", countryIsoCode);
        avatarUrl = json.optString("avatar_url", avatarUrl);
    }

    public static UserInfo fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        UserInfo info = new UserInfo();
        info.update(json);
        // Applied after update because the stored form carries expires_at rather than expires_in.
        // A missing key gives 0, which means the token never expires.
        info.expiresAt = json.optLong("expires_at");
        return info;
    }

    public String toJson() {
        try {
            // org.json's put with a null value removes the key, so null fields are left out here
            // and come back as null from fromJson, except accountType, which starts as "".
            return new JSONObject().put("access_token", accessToken).put("expires_at", expiresAt)
                    .put("account_type", accountType).put("name", name).put("mobile", phone)
                    .put("email", email).put("country_code", countryCode)
                    .put("country_iso_code", countryIsoCode).put("avatar_url", avatarUrl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
