/*
 * Receives the result of a sign-in run through AccountManager's code flow.
 */
package com.melsavio.account.manager;

import com.melsavio.account.model.UserInfo;

/**
 * Told when a sign-in ends.
 */
public interface AccountListener {
    void onAccountChanged(UserInfo userInfo);

    /**
     * Gets the account service's error code, such as "network_error".
     */
    void onAccountError(String error);
}
