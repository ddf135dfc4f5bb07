/*
 * Callback that AccountManager invokes with the currently stored account when the user centre
 * reports a logout.
 */
package com.melsavio.account.manager;

import com.melsavio.account.model.UserInfo;

/**
 * Told when the user asks to leave the account shown in the user centre.
 */
public interface UserInfoListener {
    void onUserInfoChanged(UserInfo userInfo);
}
