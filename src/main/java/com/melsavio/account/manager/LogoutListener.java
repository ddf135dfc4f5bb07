/*
 * Callback that AccountManager.notifyLogout invokes after UserInfo.logout has cleared the stored
 * account.
 */
package com.melsavio.account.manager;

/**
 * Told when the account has been logged out.
 */
public interface LogoutListener {
    void onLogout();
}
