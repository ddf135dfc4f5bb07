/*
 * Shows the signed-in user's profile page: avatar, editable username, and buttons for password,
 * bind settings, account and logout, with each action handed to a UserCenterListener. On each
 * attach it inflates the layout, binds the stored UserInfo, reloads it from the server and binds
 * again when the fresh data arrives; an expired record is bound only after the reload.
 * bindUserInfo copies the account fields into accountInfo, the VerifyRequest passed to the
 * password and bind-settings callbacks. Activity and permission results arrive through listeners
 * set on the AccountManager singleton and go to the AvatarPicker made by the last avatar click.
 */
package com.melsavio.account.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.AppResources;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.model.VerifyRequest;
import com.melsavio.account.data.AccountStore;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.data.UserInfoLoader;
import com.melsavio.account.manager.AccountManager;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.AvatarLoader;
import com.melsavio.account.util.AvatarPicker;
import com.melsavio.browser_lite.stats.StatsHelper;
import com.melsavio.common.RequestEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Logout, password and bind-settings clicks first leave username edit mode before calling into
     * the listener.
     */
    public interface UserCenterListener {
        void onLogout();
        void onAlterPassword(VerifyRequest info);
        void onMyAccountClicked();
        void onBindSettings(VerifyRequest info);
    }

    /**
     * Set by casting the constructor's context, so a context that is not an Activity throws
     * ClassCastException at construction.
     */
    private Activity activity;
    private UserCenterListener listener;
    private ImageView headPhotoImg;
    private TextView usernameText;
    private EditText usernameEdit = null;
    private RelativeLayout photoLayout;
    /**
     * Replaced by each reload result, and read back from AccountManager after a successful rename.
     */
    private UserInfo userInfo;
    /**
     * A single instance, created in the constructor and rewritten by every bind, so the listener
     * always gets the same object with the latest fields.
     */
    private VerifyRequest accountInfo;
    private ViewGroup customContainer;
    private LinearLayout editUsernameLayout;

    /**
     * Stays null until the avatar or photo frame is clicked; the result listeners ignore results
     * while it is null.
     */
    private AvatarPicker avatarPicker;
    private ImageView editActionIcon = null;

    public UserCenterFragment(Context context) {
        super(context);
        accountInfo = new VerifyRequest();
        this.activity = (Activity) context;
    }

    public void setListener(UserCenterListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again drops the content built at its last attach.
        removeAllViews();
        LayoutInflater.from(activity).inflate(AppResources.Layout.user_center_fragment, this, true);
        initViews(this);

        // These assignments overwrite whatever listeners the singleton held, so after this attach
        // only this view's picker receives activity and permission results.
        AccountManager.getInstance().activityResultListener = new AccountManager.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (avatarPicker != null) {
                    avatarPicker.onActivityResult(requestCode, resultCode, data);
                }
            }
        };
        AccountManager.getInstance().permissionResultListener = new AccountManager.PermissionResultListener() {
            @Override
            public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                if (avatarPicker != null) {
                    avatarPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        };
    }

    private void initViews(final View rootView) {
        userInfo = AccountManager.getInstance().getUserInfo(activity);
        if (userInfo.isExpired()) {
            // The stored record is expired, so nothing is bound until the reload succeeds; on
            // failure the page stays unbound and an access-denied error is shown.
            UserInfoLoader.load(activity, userInfo, true, false, new UserInfoLoader.UserInfoCallback() {
                @Override
                public void onLoaded(UserInfo userInfo) {
                    UserCenterFragment.this.userInfo = userInfo;
                    bindUserInfo(rootView, UserCenterFragment.this.userInfo);
                }

                @Override
                public void onFailed() {
                    AccountUtils.showError(activity, "oauth.access_denied");
                }
            });
        } else {
            // Show the stored info, then reload it
            bindUserInfo(rootView, userInfo);
            // The stored record is bound above, so a failed refresh leaves it on screen without
            // any message.
            UserInfoLoader.load(activity, userInfo, true, new UserInfoLoader.UserInfoCallback() {
                @Override
                public void onLoaded(UserInfo userInfo) {
                    UserCenterFragment.this.userInfo = userInfo;
                    bindUserInfo(rootView, UserCenterFragment.this.userInfo);
                }

                @Override
                public void onFailed() {
                }
            });
        }

        // These two listeners are set once per attach; the rest are set in bindUserInfo, which can
        // run twice per attach.
        rootView.findViewById(AppResources.Id.user_center_my_account_title).setOnClickListener(this);
        rootView.findViewById(AppResources.Id.user_center_logout_btn).setOnClickListener(this);
    }

    /**
     * Runs on every successful load, so everything here must tolerate being repeated on the same
     * inflated views.
     */
    private void bindUserInfo(final View rootView, final UserInfo userInfo) {
        // accountType must be non-null; only the exact value "mobile" marks the account as
        // phone-based.
        accountInfo.isPhone = userInfo.accountType.equals("mobile");
        accountInfo.phone = userInfo.phone;
        accountInfo.countryCode = userInfo.countryCode;
        accountInfo.countryIsoCode = userInfo.countryIsoCode;
        accountInfo.username = userInfo.name;

        rootView.findViewById(AppResources.Id.user_center_alter_password_btn).setOnClickListener(this);
        rootView.findViewById(AppResources.Id.user_center_bind_settings_btn).setOnClickListener(this);
        // Recreating the editor on every bind resets it to display mode with the latest name.
        initUsernameEditor(rootView);
        AccountUtils.prepareInput(usernameEdit);

        photoLayout = rootView.findViewById(AppResources.Id.user_center_photo_layout);
        photoLayout.setOnClickListener(this);
        headPhotoImg = rootView.findViewById(AppResources.Id.user_center_head_photo_img);
        headPhotoImg.setOnClickListener(this);
        // The token goes into the same accountInfo that the password and bind-settings callbacks
        // receive.
        accountInfo.accessToken = userInfo.accessToken;
        final int strokeWidth = activity.getResources().getDimensionPixelSize(AppResources.Dimen.circle_avatar_frame_stroke_more_width);
        // A frame with resource 0 is drawn first, then replaced by the loaded bitmap or by the
        // default avatar resource.
        AccountUtils.applyAvatarFrame(0, headPhotoImg, photoLayout, Color.WHITE, strokeWidth);
        AvatarLoader.load(activity, userInfo.avatarUrl, new AvatarLoader.AvatarCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                AccountUtils.applyAvatarFrame(bitmap, headPhotoImg, photoLayout, Color.WHITE, strokeWidth);
            }

            @Override
            public void onDefaultAvatar(int resource) {
                AccountUtils.applyAvatarFrame(resource, headPhotoImg, photoLayout, Color.WHITE, strokeWidth);
            }
        });

        customContainer = rootView.findViewById(AppResources.Id.custom_container);
        // Clearing first keeps repeated binds from stacking copies in the container.
        customContainer.removeAllViews();
        final View customView = AccountManager.getInstance().getCustomView();
        if (customView != null) {
            // A View can have only one parent, and addView throws IllegalStateException if it
            // still has one, so the shared custom view is detached from its previous host first.
            ViewGroup customParentView = (ViewGroup) customView.getParent();
            if (customParentView != null) {
                customParentView.removeView(customView);
            }
            customContainer.addView(customView);
        }
    }

    private void initUsernameEditor(View rootView) {
        editUsernameLayout = rootView.findViewById(AppResources.Id.user_center_edit_username_layout);
        editActionIcon = rootView.findViewById(AppResources.Id.user_center_edit_username_action);
        usernameEdit = rootView.findViewById(AppResources.Id.user_center_username_edittext);
        usernameText = rootView.findViewById(AppResources.Id.user_center_username_textview);
        AccountUtils.bindEditToggle(usernameEdit, usernameText);
        usernameText.setText(userInfo.name);
        usernameText.setBackgroundDrawable(null);
        usernameEdit.setVisibility(View.GONE);
        usernameText.setVisibility(View.VISIBLE);
        editUsernameLayout.setClickable(true);
        editActionIcon.setImageResource(AppResources.Drawable.user_center_edit_icon);

        AccountUtils.bindEnterAction(activity, usernameEdit, new Runnable() {
            @Override
            public void run() {
                submitUsername();
            }
        });
        editUsernameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing starts only from display mode: it copies the shown name, puts the cursor
                // at its end and opens the keyboard.
                if (usernameEdit.getVisibility() != View.VISIBLE) {
                    setEditTextState(true);
                    usernameEdit.setText(usernameText.getText().toString().trim());
                    usernameEdit.setSelection(usernameEdit.getText().toString().trim().length());
                    usernameEdit.requestFocus();
                    AccountUtils.setKeyboardVisible(activity, usernameEdit, true);
                }
            }
        });
        editActionIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUsername();
            }
        });

        // Back on ACTION_UP leaves edit mode and consumes the key; ACTION_DOWN returns false, so
        // the down event is not consumed.
        usernameEdit.setOnKeyListener(new OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        setEditTextState(false);
                        result = true;
                    }
                }
                return result;
            }
        });
        // In display mode only the row is clickable, and in edit mode only the icon;
        // setEditTextState swaps the two.
        editActionIcon.setClickable(false);
    }

    private void submitUsername() {
        // Removes every space, not just the ends, so "Ann Lee" becomes "AnnLee" before it is
        // validated.
        final String username = usernameEdit.getText().toString().trim().replace(" ", "");
        if (AccountUtils.isValidUsername(activity, username)) {
            // An unchanged name just returns to display mode without sending a request.
            if(TextUtils.equals(username,usernameText.getText().toString().trim())){
                usernameText.setText(username);
                setEditTextState(false);
            }else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", username);
                    final ApiRequest apiRequest = new ApiRequest();
                    apiRequest.path = "/v1/user/profile/update";
                    apiRequest.accessToken = userInfo.accessToken;
                    apiRequest.body = new RequestEncoder().encode(activity, jsonObject.toString()).getBytes();
                    new ApiClient(activity, apiRequest, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(String json) {
                            StatsHelper.logEvent("account_modify_username");
                            // The record is re-read from AccountManager, given the new name,
                            // saved, and then the manager is refreshed so other views pick it up.
                            userInfo = AccountManager.getInstance().getUserInfo(activity);
                            usernameText.setText(username);
                            userInfo.name = username;
                            AccountStore.save(activity, userInfo);
                            setEditTextState(false);
                            AccountManager.getInstance().refresh();
                            Toast.makeText(activity, activity.getResources().getString(AppResources.StringRes.alter_success), Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(String errorCode) {
                            // On failure edit mode stays open with the typed name, so the user can
                            // correct it.
                            AccountUtils.showError(activity, errorCode);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing until initUsernameEditor has run, since the row view is still null before the
     * first bind.
     */
    private void setEditTextState(boolean editting) {
        if (editUsernameLayout != null) {
            if (editting) {
                usernameEdit.setVisibility(View.VISIBLE);
                usernameText.setVisibility(View.GONE);
                editActionIcon.setClickable(true);
                editUsernameLayout.setClickable(false);
                editActionIcon.setImageResource(AppResources.Drawable.user_center_done_icon);
            } else {
                // The keyboard is hidden only when the username field holds focus.
                if (usernameEdit.isFocused()) {
                    AccountUtils.setKeyboardVisible(activity, usernameEdit, false);
                }
                usernameEdit.setVisibility(View.GONE);
                usernameText.setVisibility(View.VISIBLE);
                editActionIcon.setClickable(false);
                editUsernameLayout.setClickable(true);
                editActionIcon.setImageResource(AppResources.Drawable.user_center_edit_icon);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int resId = v.getId();
        if (resId == AppResources.Id.user_center_alter_password_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onAlterPassword(accountInfo);
            }
        } else if (resId == AppResources.Id.user_center_bind_settings_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onBindSettings(accountInfo);
            }
        } else if (resId == AppResources.Id.user_center_logout_btn) {
            setEditTextState(false);
            if (listener != null) {
                listener.onLogout();
            }
        } else if (resId == AppResources.Id.user_center_head_photo_img) {
            setEditTextState(false);
            // A new picker replaces any earlier one and becomes the target of the activity and
            // permission forwarding set up in onAttachedToWindow.
            avatarPicker = new AvatarPicker(activity, this, headPhotoImg, photoLayout,false,true);
        } else if (resId == AppResources.Id.user_center_photo_layout) {
            setEditTextState(false);
            avatarPicker = new AvatarPicker(activity, this, headPhotoImg, photoLayout,false,false);
        } else if (resId == AppResources.Id.user_center_my_account_title) {
            if (listener != null) {
                // When the username field is focused, the listener call is delayed by 120 ms, so
                // the setEditTextState(false) below, which also hides the keyboard, runs first.
                if (usernameEdit != null && usernameEdit.isFocused()) {
                    usernameEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMyAccountClicked();
                        }
                    }, 120);
                } else {
                    listener.onMyAccountClicked();
                }
            }
            setEditTextState(false);
        }
    }

    /**
     * Keeps child 0 and removes every later child. For example, with three children, indices 1 and
     * 2 go and the method returns true; with one child or none, it returns false.
     */
    public boolean clearCustomViews() {
        if (getChildCount() > 1) {
            removeViews(1, getChildCount() - 1);
            return true;
        }
        return false;
    }

}
