/*
 * Shows the account's binding summary: avatar, name, and for both phone and email whether it is
 * bound, each with a bind or alter button. On attach, and again on refresh, it rereads the stored
 * account and fills the views from it. Button and back taps are forwarded to BindFragmentListener
 * as onBindClick(true or false) or onBack. Button backgrounds and text colors switch when
 * game-assistant mode is on.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.account.AppResources;
import com.melsavio.account.data.AccountStore;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.util.AvatarLoader;

public class BindFragment extends BaseFragment implements View.OnClickListener {
    private TextView phoneTitleView, phoneSummaryView, emailTitleView, emailSummaryView, usernameView;
    private TextView phoneButton, emailButton;
    private ImageView avatarImage;
    private RelativeLayout photoLayout;
    private BindFragmentListener listener;
    private UserInfo userInfo;
    private Context context;

    /**
     * May be null; clicks then do nothing.
     */
    public void setListener(BindFragmentListener listener) {
        this.listener = listener;
    }

    public BindFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-read on every attach; updateViews dereferences it, so it must
        // not be null.
        userInfo = AccountStore.getAccount(context);
        // A view attached again drops the content built at its last attach.
        removeAllViews();
        LayoutInflater.from(context).inflate(AppResources.Layout.bind_fragment, this, true);
        initViews(this);
    }

    /**
     * Rereads the account and refills the views already inflated at attach; called before any
     * attach, the view lookups find nothing and updateViews cannot fill them.
     */
    public void refresh() {
        userInfo = AccountStore.getAccount(context);
        initViews(this);
    }

    private void initViews(View contentview) {
        phoneTitleView = contentview.findViewById(AppResources.Id.bind_fragment_phone_title);
        phoneSummaryView = contentview.findViewById(AppResources.Id.bind_fragment_phone_summary);
        phoneButton = contentview.findViewById(AppResources.Id.bind_fragment_phone_button);
        emailTitleView = contentview.findViewById(AppResources.Id.bind_fragment_email_title);
        emailSummaryView = contentview.findViewById(AppResources.Id.bind_fragment_email_summary);
        emailButton = contentview.findViewById(AppResources.Id.bind_fragment_email_button);
        avatarImage = contentview.findViewById(AppResources.Id.bind_fragment_head_photo_img);
        usernameView = contentview.findViewById(AppResources.Id.bind_fragment_username_textview);
        photoLayout = contentview.findViewById(AppResources.Id.bind_fragment_photo_layout);

        updateViews();
    }

    /**
     * The avatar loads through AvatarLoader; a loaded bitmap and a default avatar resource are
     * both framed the same way, in white with the stroke width read here.
     */
    private void updateViews() {

        final int strokeWidth = getResources().getDimensionPixelSize(AppResources.Dimen.circle_avatar_frame_stroke_more_width);
        AvatarLoader.load(context, userInfo.avatarUrl, new AvatarLoader.AvatarCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                AccountUtils.applyAvatarFrame(bitmap, avatarImage, photoLayout, Color.WHITE, strokeWidth);
            }

            @Override
            public void onDefaultAvatar(int res) {
                AccountUtils.applyAvatarFrame(res, avatarImage, photoLayout, Color.WHITE, strokeWidth);
            }
        });
        usernameView.setText(userInfo.name);

        String phone = userInfo.phone;
        String email = userInfo.email;

        // Each contact is handled on its own: empty or null gives the unbound tip, a generic
        // summary and a bind button with white text; otherwise the already-bound tip, the value
        // and an alter button. For example, countryCode 86 shows as "+86 " followed by the
        // formatted number.
        boolean phoneEmpty = TextUtils.isEmpty(phone);
        boolean emailEmpty = TextUtils.isEmpty(email);

        phoneTitleView.setText(getText(phoneEmpty ? AppResources.StringRes.bind_phone_unbind_tip : AppResources.StringRes.bind_phone_already_tip));
        emailTitleView.setText(getText(emailEmpty ? AppResources.StringRes.bind_email_unbind_tip : AppResources.StringRes.bind_email_already_tip));
        phoneSummaryView.setText(phoneEmpty ? getText(AppResources.StringRes.bind_function) : ("+" + userInfo.countryCode + " " + AccountUtils.formatPhone(phone)));
        emailSummaryView.setText(emailEmpty ? getText(AppResources.StringRes.bind_function) : email);

        phoneButton.setText(getText(phoneEmpty ? AppResources.StringRes.bind_text : AppResources.StringRes.alter_text));
        emailButton.setText(getText(emailEmpty ? AppResources.StringRes.bind_text : AppResources.StringRes.alter_text));

        int bindBtnId = AccountUtils.isGameAssistant(context) ? AppResources.Drawable.gameassistant_bind_btn : AppResources.Drawable.bind_btn;
        int alterBtnId = AccountUtils.isGameAssistant(context) ? AppResources.Drawable.gameassistant_alter_btn : AppResources.Drawable.alter_btn;
        phoneButton.setBackgroundResource(phoneEmpty ? bindBtnId : alterBtnId);
        emailButton.setBackgroundResource(emailEmpty ? bindBtnId : alterBtnId);

        // Alter buttons use the theme text color in game-assistant mode and blue otherwise; bind
        // buttons always use white.
        int alterBtnColor = AccountUtils.isGameAssistant(context) ? AccountUtils.getThemeTextColorRes() : AppResources.ColorRes.text_blue_color;
        phoneButton.setTextColor(getResources().getColor(phoneEmpty ? AppResources.ColorRes.white : alterBtnColor));
        emailButton.setTextColor(getResources().getColor(emailEmpty ? AppResources.ColorRes.white : alterBtnColor));

        // Listeners are set on every update; each call replaces the previous one, so repeated
        // refreshes do not stack handlers.
        phoneButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        findViewById(AppResources.Id.bind_fragment_back_title).setOnClickListener(this);
    }

    /**
     * Looks up a string resource by id.
     */
    private String getText(int stringId) {
        return getResources().getString(stringId);
    }

    /**
     * Forwards taps to the listener; with no listener set, every tap is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.Id.bind_fragment_phone_button) {
            if (listener != null) {
                listener.onBindClick(true);
            }
        } else if (id == AppResources.Id.bind_fragment_email_button) {
            if (listener != null) {
                listener.onBindClick(false);
            }
        } else if (id == AppResources.Id.bind_fragment_back_title) {
            if (listener != null) {
                listener.onBack();
            }
        }
    }

    public interface BindFragmentListener {
        /**
         * phone is true for the phone button and false for the email button.
         */
        void onBindClick(boolean phone);

        void onBack();
    }
}
