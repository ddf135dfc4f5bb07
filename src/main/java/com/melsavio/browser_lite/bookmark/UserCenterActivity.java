/*
 * Account screen that places the AccountManager's views in a container and adds its own panel: an
 * auto-sync switch, the last sync time and a manual sync button. onCreate wires everything. When
 * no user is stored it loads one, starts a bookmark sync and registers syncCallback, which updates
 * the sync views and the toolbar's wrench menu. A user-info change from AccountManager opens a
 * logout dialog, and a logout closes the screen. onDestroy removes the sync callback and both
 * account listeners, so the shared managers stop calling this screen.
 */
package com.melsavio.browser_lite.bookmark;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.model.UserInfo;
import com.melsavio.account.manager.AccountListener;
import com.melsavio.account.manager.AccountManager;
import com.melsavio.account.manager.LogoutListener;
import com.melsavio.account.manager.UserInfoListener;
import com.melsavio.browser_lite.BaseActivity;
import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.view.ToolBar;
import com.melsavio.browser_lite.view.swicthview.SwitchButton;
import com.melsavio.browser_lite.view.toolbar.WrenchMenu;
import com.melsavio.ui.common.layout.CommonListRow1;

public class UserCenterActivity extends BaseActivity {

    /**
     * Created on the first showLogoutDialog call and reused after that.
     */
    private LogoutDialog logoutDialog = null;
    private View autoSyncView;
    private ViewGroup container;
    /**
     * Shared manager taken from BrowserUiController. Any listener this screen adds to it is
     * removed in onDestroy.
     */
    private BookmarkSyncManager syncManager;
    /**
     * This view and the two below are assigned only in buildAutoSyncView, which syncCallback
     * relies on having run.
     */
    private TextView lastSyncTimeView;
    private TextView manualSyncText;
    private ProgressBar syncProgress;
    /**
     * Kept in a field so onDestroy can remove the same instance it added.
     */
    private UserInfoListener userInfoListener;
    private LogoutListener logoutListener;
    /**
     * Runs when a sync ends. On both outcomes it hides the spinner and shows the button again; on
     * success it also shows the new sync time and refreshes the wrench menu. It does not
     * unregister itself.
     */
    private BookmarkSyncManager.SyncListener syncCallback = new BookmarkSyncManager.SyncListener() {
        @Override
        public void onSyncResult(Boolean ok, int errorCode, String errorStr) {
            manualSyncText.setVisibility(View.VISIBLE);
            syncProgress.setVisibility(View.GONE);
            if (ok) {
                String timeStr = BookmarkSyncManager.getLastSyncTimeText(UserCenterActivity.this);
                String text = getString(R.string.account_last_sync_time, timeStr);
                lastSyncTimeView.setText(text);
                refreshToolbar();
                Toast.makeText(UserCenterActivity.this, getResources().getString(R.string.account_manual_sync_success),
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UserCenterActivity.this, getResources().getString(R.string.account_manual_sync_failed),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_container);
        // Fetched before the auto-sync view is built, because the manual sync click handler uses
        // it.
        syncManager = BrowserUiController.getInstance(this).getBookmarkSyncManager();
        container = findViewById(R.id.container);
        // Hands AccountManager the container for its own views.
        AccountManager.getInstance().bindContainer(this, container);
        // Built here so it can be passed to setCustomView below.
        autoSyncView = buildAutoSyncView(this);

        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        // With no stored user, one is loaded. When it arrives it is initialised, the toolbar is
        // refreshed, a sync starts and then the callback is registered unless the screen is
        // closing. Load errors are ignored.
        if (userInfo == null) {
            AccountManager.getInstance().loadUser(this, new AccountListener() {
                @Override
                public void onAccountChanged(UserInfo userInfo) {
                    // Initialises the loaded user before anything else reads the account.
                    userInfo.init(UserCenterActivity.this);
                    refreshToolbar();
                    syncManager.syncNow();
                    // A screen left meanwhile gets no sync result.
                    if (!isFinishing()) {
                        syncManager.addListener(syncCallback);
                    }
                }

                @Override
                public void onAccountError(String error) {

                }
            });
        } else {
            // A stored user is initialised directly; this path starts no sync and registers no
            // sync callback.
            userInfo.init(this);
        }

        AccountManager.getInstance().setCustomView(autoSyncView);
        userInfoListener = new UserInfoListener() {
            @Override
            public void onUserInfoChanged(UserInfo userInfo) {
                // Every user-info change, whatever its content, opens the logout dialog.
                showLogoutDialog(userInfo);
            }
        };
        AccountManager.getInstance().addUserInfoListener(userInfoListener);
        logoutListener = new LogoutListener() {
            @Override
            public void onLogout() {
                // A logout reported by AccountManager closes this screen.
                finish();
            }
        };
        AccountManager.getInstance().addLogoutListener(logoutListener);
    }

    private void showLogoutDialog(final UserInfo info) {
        // Nothing is shown when no account is stored. The dialog and its listeners are built only
        // once, so they keep the account and info from the first call.
        final UserInfo currentAccountInfo = AccountManager.getInstance().getUserInfo(this);
        if (currentAccountInfo != null) {
            if (logoutDialog == null) {
                logoutDialog = new LogoutDialog(UserCenterActivity.this);
                CompoundButton.OnCheckedChangeListener listener =
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Saves the checkbox state straight into the keep-bookmark
                                // preference.
                                PrefsUtil.putBoolean(UserCenterActivity.this, "keep_bookmark_after_logout", isChecked);
                            }
                        };
                logoutDialog.setOnCheckedChangeListener(listener);
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        switch (view.getId()) {
                            case R.id.btn_left:
                                // The left button cancels: it resets the keep flag to false and
                                // dismisses the dialog.
                                PrefsUtil.putBoolean(UserCenterActivity.this, "keep_bookmark_after_logout", false);
                                logoutDialog.dismiss();
                                break;
                            case R.id.btn_right:
                                // The right button logs out, resets the stored bookmark version
                                // and last-check time to -1, refreshes the menu, passes the info
                                // to the controller and closes the screen.
                                currentAccountInfo.logout(UserCenterActivity.this);
                                PrefsUtil.putInt(UserCenterActivity.this, "current_bookmarks_version_key", -1);
                                PrefsUtil.putLong(UserCenterActivity.this, "last_check_bookmarks_time", -1L);
                                refreshToolbar();
                                logoutDialog.dismiss();
                                BrowserUiController.getInstance(null).setAccount(info);
                                finish();
                                break;
                        }
                    }
                };
                logoutDialog.setLeftClickListener(clickListener);
                logoutDialog.setRightClickListener(clickListener);
                logoutDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The first Back press, not a key repeat, acts as cancel and is consumed;
                        // every other key is passed on.
                        if (keyCode == KeyEvent.KEYCODE_BACK &&
                                event.getRepeatCount() == 0) {
                            PrefsUtil.putBoolean(UserCenterActivity.this, "keep_bookmark_after_logout", false);
                            logoutDialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
            }
            // Resets the flag on every showing, so it stays false unless the box is checked during
            // this showing.
            PrefsUtil.putBoolean(this, "keep_bookmark_after_logout", false);
            logoutDialog.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards to AccountManager without calling super.
        AccountManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the base class handle the result first, then forwards it to AccountManager.
        AccountManager.getInstance().handlePermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the sync callback so a sync ending after destroy does not reach this
        // screen's views, and the account listeners so the account manager lets this screen go.
        if (syncManager != null) {
            syncManager.removeListener(syncCallback);
        }
        AccountManager.getInstance().removeUserInfoListener(userInfoListener);
        AccountManager.getInstance().removeLogoutListener(logoutListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // The menu is refreshed before Back is handled. The screen closes only when
        // AccountManager.handleBack returns false.
        refreshToolbar();
        if (!AccountManager.getInstance().handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Skips the refresh when there is no toolbar or no wrench menu.
     */
    private void refreshToolbar() {
        ToolBar toolBar = BrowserUiController.getInstance(null).getToolBar();
        if (toolBar != null) {
            WrenchMenu wrenchMenu = toolBar.getWrenchMenu();
            if (wrenchMenu != null) {
                wrenchMenu.refresh();
            }
        }
    }

    private View buildAutoSyncView(final Context context) {
        // Inflated without a parent, because AccountManager places it through setCustomView.
        final View view = LayoutInflater.from(context).inflate(R.layout.account_custom_layout, null, false);
        CommonListRow1 autosyncBookmark = view.findViewById(R.id.account_autosync_bookmark);
        autosyncBookmark.getTitleView().setTextColor(getResources().getColor(R.color.text_color_normal_light));
        autosyncBookmark.setTitleText(R.string.bookmark_and_newtabs);
        SwitchButton switchView = (SwitchButton) getLayoutInflater().inflate(R.layout.swicth_view, null, false);
        switchView.setFocusable(true);
        switchView.setClickable(true);
        // The switch starts on when the preference is absent, and each change is saved right away.
        switchView.setCheckedImmediately(PrefsUtil.getBooleanOrDefault(context, "autosync_bookmark", true));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                PrefsUtil.putBoolean(context, "autosync_bookmark", isCheck);
            }
        });
        autosyncBookmark.setRightView(switchView);

        lastSyncTimeView = view.findViewById(R.id.account_last_sync_time);
        // Filled in when the view is built; after that only a successful sync in syncCallback
        // updates it.
        String timeStr = BookmarkSyncManager.getLastSyncTimeText(context);
        String text = context.getString(R.string.account_last_sync_time, timeStr);
        lastSyncTimeView.setText(text);

        syncProgress = view.findViewById(R.id.account_manual_sync_progress);
        manualSyncText = view.findViewById(R.id.account_manual_sync);
        manualSyncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When refreshAccount returns true, the callback is registered and the button is
                // swapped for the spinner until syncCallback restores it. When it returns false,
                // the failure toast is shown at once.
                boolean success = syncManager.refreshAccount();
                if (success) {
                    syncManager.addListener(syncCallback);
                    manualSyncText.setVisibility(View.GONE);
                    syncProgress.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(UserCenterActivity.this, getResources().getString(R.string.account_manual_sync_failed),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
