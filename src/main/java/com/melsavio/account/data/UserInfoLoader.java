/*
 * Fetches /v1/user/info with the given user's own token and merges the reply into that same
 * UserInfo object, so the caller's instance is changed in place. It can then persist the result
 * and show the service error, and it reports through UserInfoCallback on the main thread, because
 * ApiClient delivers there.
 */
package com.melsavio.account.data;

import android.app.Activity;

import com.melsavio.account.model.UserInfo;
import com.melsavio.account.util.AccountUtils;

import org.json.JSONObject;

/**
 * Reloads a user's profile (and renews the token's expiry) from the account service.
 */
public class UserInfoLoader {
    public interface UserInfoCallback {
        void onLoaded(UserInfo userInfo);

        void onFailed();
    }

    /**
     * Same as the five-argument load with showError set to false.
     */
    public static void load(Activity activity, UserInfo userInfo, boolean save, UserInfoCallback callback) {
        load(activity, userInfo, save, false, callback);
    }

    /**
     * save stores the reloaded info as the current account; showError shows the service's error.
     * Nothing is delivered once the activity is finishing.
     */
    public static void load(final Activity activity, final UserInfo userInfo, final boolean save,
                            final boolean showError, final UserInfoCallback callback) {
        ApiRequest request = new ApiRequest();
        request.path = "/v1/user/info";
        // The token comes from the passed user, not from AccountStore, so a user that has not been
        // saved yet can be reloaded. Because authRequired is set, a null token fails with
        // oauth.access_denied and leads to onFailed.
        request.accessToken = userInfo.accessToken;
        request.authRequired = true;
        new ApiClient(activity, request, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                if (activity.isFinishing()) {
                    return;
                }
                try {
                    // A reply that is not JSON reports onFailed without showing any error, even
                    // when showError is true.
                    userInfo.update(new JSONObject(json));
                } catch (Exception e) {
                    callback.onFailed();
                    return;
                }
                // Saving happens only after the merge has succeeded, so a failed reply never
                // overwrites the stored account.
                if (save) {
                    AccountStore.save(activity, userInfo);
                }
                callback.onLoaded(userInfo);
            }

            @Override
            public void onFailure(String errorCode) {
                if (activity.isFinishing()) {
                    return;
                }
                if (showError) {
                    AccountUtils.showError(activity, errorCode);
                }
                callback.onFailed();
            }
        });
    }
}
