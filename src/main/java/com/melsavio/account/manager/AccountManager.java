/*
 * Acts as the account module's single entry point, reached through getInstance. It keeps a stack
 * of Screen records for the container handed to bindContainer, and always shows the top record as
 * a freshly built fragment view. The fragment listener fields turn button presses into pushes onto
 * the stack or into the code dialog. submitCode then talks to the account service and, on success,
 * stores the user and either steps back to the bind screen or resets the stack to the user centre.
 * All methods are expected to be called on the main thread, which is also where ApiClient delivers
 * its callbacks.
 */
package com.melsavio.account.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melsavio.account.AppResources;
import com.melsavio.account.data.AccountStore;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.model.VerifyRequest;
import com.melsavio.account.ui.BindDetailFragment;
import com.melsavio.account.ui.BindFragment;
import com.melsavio.account.ui.RegisterFragment;
import com.melsavio.account.ui.UserCenterFragment;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.common.RequestEncoder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The account module's entry point. It knows the stored user, shows the account screens in the
 * container a screen hands over (the user centre when signed in, else sign-in by registration or
 * recovery code), routes the screens' listeners between them and signs in when a code is
 * confirmed. Back steps through the screens shown.
 */
public class AccountManager {
    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionResultListener {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Screen kinds. show builds the registration screen for SCREEN_REGISTER and for any kind that
     * is not listed here.
     */
    private static final int SCREEN_USER_CENTER = 0;
    private static final int SCREEN_BIND = 1;
    private static final int SCREEN_BIND_DETAIL = 2;
    private static final int SCREEN_REGISTER = 3;

    /** One shown screen: its kind and what it was opened with. */
    private static class Screen {
        int kind;
        /**
         * For bind detail, phone selects the phone form; for registration, phone together with
         * account selects the phone or email form.
         */
        boolean phone;
        boolean recover;
        String account;

        Screen(int kind) {
            this.kind = kind;
        }
    }

    /**
     * One manager serves the whole app; it keeps references to the most recently bound activity
     * and container.
     */
    private static AccountManager instance;

    public ActivityResultListener activityResultListener;
    public PermissionResultListener permissionResultListener;

    private Activity activity;
    private ViewGroup container;
    private View customView;
    private AccountListener accountListener;
    private final List<UserInfoListener> userInfoListeners = new ArrayList<>();
    private final List<LogoutListener> logoutListeners = new ArrayList<>();
    /**
     * Navigation stack. The last entry is the one shown, bindContainer starts it with exactly one
     * entry, and handleBack never removes that first entry.
     */
    private final List<Screen> screens = new ArrayList<>();

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public UserInfo getUserInfo(Context context) {
        return AccountStore.getAccount(context);
    }

    /**
     * Returns the same stored UserInfo as getUserInfo, typed as Object.
     */
    public Object getAccount(Context context) {
        return AccountStore.getAccount(context);
    }

    /**
     * Shows the user centre, or the sign-in flow when nobody is signed in, in the container. The
     * listeners of an earlier screen are dropped.
     */
    public void bindContainer(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        // Clears the sign-in listener as well, so loadUser has to be called after bindContainer or
        // its listener is lost.
        accountListener = null;
        activityResultListener = null;
        permissionResultListener = null;
        userInfoListeners.clear();
        logoutListeners.clear();
        screens.clear();
        // Example: when AccountStore holds a user the stack becomes [USER_CENTER]; when it holds
        // none, the stack becomes [REGISTER] with phone false and account null.
        push(new Screen(getUserInfo(activity) != null ? SCREEN_USER_CENTER : SCREEN_REGISTER));
    }

    /** Signs in through the flow shown in the bound container; the listener gets the new user. */
    public void loadUser(Activity activity, AccountListener listener) {
        // Only stores the listener. The activity argument is not used, and the flow itself is
        // whatever the bound container already shows.
        accountListener = listener;
    }

    public void setCustomView(View view) {
        customView = view;
    }

    public View getCustomView() {
        return customView;
    }

    /** Redraws the screen shown. */
    public void refresh() {
        if (!screens.isEmpty()) {
            // show builds a new fragment every time, so anything typed into the previous view is
            // not carried over.
            show(screens.get(screens.size() - 1));
        }
    }

    /** Goes back one screen; false when the first screen is shown. */
    public boolean handleBack() {
        // Example: with [REGISTER, REGISTER(recover)] the recover entry is removed, registration
        // is redrawn and true is returned; with a single entry it returns false so the host can
        // handle back itself.
        if (screens.size() > 1) {
            screens.remove(screens.size() - 1);
            refresh();
            return true;
        }
        return false;
    }

    /**
     * Forwards the result to whichever listener is currently assigned to the public field;
     * bindContainer resets that field to null.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionResultListener != null) {
            permissionResultListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void addUserInfoListener(UserInfoListener listener) {
        userInfoListeners.add(listener);
    }

    public void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    public void removeUserInfoListener(UserInfoListener listener) {
        userInfoListeners.remove(listener);
    }

    public void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    /** Called by UserInfo.logout. */
    public void notifyLogout() {
        // Iterates over a copy, so a listener may remove itself during onLogout without a
        // ConcurrentModificationException.
        for (LogoutListener listener : new ArrayList<>(logoutListeners)) {
            listener.onLogout();
        }
    }

    /**
     * Pushing always displays the new screen immediately.
     */
    private void push(Screen screen) {
        screens.add(screen);
        show(screen);
    }

    private void show(Screen screen) {
        View view;
        if (screen.kind == SCREEN_USER_CENTER) {
            UserCenterFragment fragment = new UserCenterFragment(activity);
            fragment.setListener(userCenterListener);
            view = fragment;
        } else if (screen.kind == SCREEN_BIND) {
            BindFragment fragment = new BindFragment(activity);
            fragment.setListener(bindListener);
            view = fragment;
        } else if (screen.kind == SCREEN_BIND_DETAIL) {
            BindDetailFragment fragment = new BindDetailFragment(activity);
            fragment.setFromPhone(screen.phone);
            fragment.setListener(bindDetailListener);
            view = fragment;
        } else {
            RegisterFragment fragment = new RegisterFragment(activity);
            fragment.setIsFromForgetPw(screen.recover);
            // Email mode needs both phone false and an account. Example: a new registration screen
            // (account null) opens in phone mode, while recoverScreen with an account containing
            // "@" opens in email mode.
            fragment.setRegisterByEmail(!screen.phone && screen.account != null);
            fragment.setAccount(screen.account);
            fragment.setListener(registerListener);
            view = fragment;
        }
        // The container holds only the current screen's view, so earlier fragments are discarded
        // and rebuilt from their Screen records when the user goes back.
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a registration screen in recover mode with the account already filled in, used both
     * for changing the password and for signing in to an existing account.
     */
    private Screen recoverScreen(String account, boolean phone) {
        Screen screen = new Screen(SCREEN_REGISTER);
        screen.recover = true;
        screen.account = account;
        screen.phone = phone;
        return screen;
    }

    private final UserCenterFragment.UserCenterListener userCenterListener = new UserCenterFragment.UserCenterListener() {
        @Override
        public void onLogout() {
            // Passes whatever AccountStore holds at this moment, which is null if the account has
            // already been cleared. The loop runs over a copy so listeners may unregister during
            // the call.
            UserInfo userInfo = getUserInfo(activity);
            for (UserInfoListener listener : new ArrayList<>(userInfoListeners)) {
                listener.onUserInfoChanged(userInfo);
            }
        }

        @Override
        public void onAlterPassword(VerifyRequest info) {
            // A phone account passes its phone number, otherwise its email, and the recover screen
            // is set to the matching mode.
            push(recoverScreen(info.isPhone ? info.phone : info.email, info.isPhone));
        }

        @Override
        public void onMyAccountClicked() {
            push(new Screen(SCREEN_BIND));
        }

        // The VerifyRequest is not used; this opens the same bind overview as onMyAccountClicked.
        @Override
        public void onBindSettings(VerifyRequest info) {
            push(new Screen(SCREEN_BIND));
        }
    };

    private final BindFragment.BindFragmentListener bindListener = new BindFragment.BindFragmentListener() {
        @Override
        public void onBindClick(boolean phone) {
            // A new entry is pushed, so back from the detail screen returns to the bind overview.
            Screen screen = new Screen(SCREEN_BIND_DETAIL);
            screen.phone = phone;
            push(screen);
        }

        @Override
        public void onBack() {
            handleBack();
        }
    };

    private final BindDetailFragment.BindDetailListener bindDetailListener = new BindDetailFragment.BindDetailListener() {
        @Override
        public void onVerifyRequest(VerifyRequest request) {
            askCode(request);
        }

        @Override
        public void onBack() {
            handleBack();
        }
    };

    private final RegisterFragment.RegisterListener registerListener = new RegisterFragment.RegisterListener() {
        @Override
        public void onCodeSent(VerifyRequest verifyRequest) {
            askCode(verifyRequest);
        }

        // An account containing "@" opens recovery in email mode; any other account opens it in
        // phone mode.
        @Override
        public void onAccountConfirmed(String account) {
            // The account exists already: sign in to it by a recovery code.
            push(recoverScreen(account, !account.contains("@")));
        }

        @Override
        public void onAccountRejected(String account) {
        }
    };

    /** Asks for the code sent to the account, then submits it. */
    private void askCode(final VerifyRequest request) {
        // Numeric input only. Cancel has no listener, so it just dismisses the dialog without
        // submitting anything.
        final EditText codeEdit = new EditText(activity);
        codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeEdit.setHint(AppResources.StringRes.verify_code_hint);
        new AlertDialog.Builder(activity)
                .setTitle(AppResources.StringRes.verify_code_title)
                .setView(codeEdit)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is trimmed, and an empty code is still submitted.
                        submitCode(request, codeEdit.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sends the code with the body of the code request to the account service: a bind updates the
     * signed-in account, a registration or recovery signs in.
     */
    private void submitCode(final VerifyRequest request, String code) {
        // A bind attaches a phone or email to the signed-in account; every other scenario signs in
        // with a new UserInfo.
        final boolean bind = request.scenario == VerifyRequest.SCENARIO_BIND;
        ApiRequest apiRequest = new ApiRequest();
        apiRequest.path = "/v1/user/verify";
        try {
            // requestBody must be a JSON object string. If it fails to parse or encode, the method
            // returns without showing an error and without notifying accountListener.
            JSONObject body = new JSONObject(request.requestBody);
            body.put("code", code);
            // Only registration sends the chosen user name along with the code.
            if (request.scenario == VerifyRequest.SCENARIO_REGISTER) {
                body.put("name", request.username);
            }
            apiRequest.body = new RequestEncoder().encode(activity, body.toString()).getBytes();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A bind uses the token from the request and requires it. Other calls are anonymous, so a
        // stale stored token is never sent with a sign-in.
        if (bind) {
            apiRequest.accessToken = request.accessToken;
            apiRequest.authRequired = true;
        } else {
            apiRequest.anonymous = true;
        }
        // Captures the activity at submit time, so a reply that arrives after bindContainer was
        // called with another activity can be recognised.
        final Activity target = activity;
        new ApiClient(activity, apiRequest, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String json) {
                // A bind merges the reply into the stored account; a sign-in starts from an empty
                // UserInfo, and update then fills in the token and profile.
                UserInfo userInfo = bind ? getUserInfo(target) : new UserInfo();
                try {
                    userInfo.update(new JSONObject(json));
                } catch (Exception e) {
                    // A reply that is not JSON is treated as the failure "invalid_reply", which
                    // shows the error and, for a sign-in, tells accountListener.
                    onFailure("invalid_reply");
                    return;
                }
                // The account is saved even when the screens have since moved to another activity;
                // only the navigation below is skipped.
                AccountStore.save(target, userInfo);
                if (target != activity) {
                    return;
                }
                if (bind) {
                    // back to the bind overview, which shows the new account data
                    handleBack();
                } else {
                    // Clearing the stack first makes the user centre the only entry, so back
                    // cannot return to the sign-in screens.
                    screens.clear();
                    push(new Screen(SCREEN_USER_CENTER));
                    if (accountListener != null) {
                        accountListener.onAccountChanged(userInfo);
                    }
                }
            }

            @Override
            public void onFailure(String errorCode) {
                AccountUtils.showError(target, errorCode);
                // Bind failures only show the error; sign-in failures also reach the listener, but
                // only while the same activity is still bound.
                if (!bind && accountListener != null && target == activity) {
                    accountListener.onAccountError(errorCode);
                }
            }
        });
    }
}
