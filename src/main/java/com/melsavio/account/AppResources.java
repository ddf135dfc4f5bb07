/*
 * Maps the account module's resource names onto the ids in the app's generated R class, with one
 * nested holder class per resource type. Module code reads ids through these holders, for example
 * AccountManager.askCode uses StringRes.verify_code_title and StringRes.verify_code_hint for its
 * code dialog. Each field is a static int copied from R when its nested class is first loaded, so
 * the value equals R's id for the same name in this build. The fields are not compile-time
 * constants, so they cannot be used as switch case labels; compare them with if/else instead.
 */
package com.melsavio.account;

import com.melsavio.browser_lite.R;

/**
 * The account module's resource ids, as the app's R holds them. Not final, like a library module's R.
 */
public final class AppResources {
    /**
     * Private constructor: the class only groups the nested holders and is never instantiated.
     */
    private AppResources() {
    }

    /**
     * Layout resource ids; each field carries the id of the R.layout entry with the same name.
     */
    public static final class Layout {
        /**
         * Assigning to any of these public static fields changes the id every later reader sees,
         * because nothing in the class guards them.
         */
        public static int bind_detail_fragment = R.layout.bind_detail_fragment;
        public static int bind_fragment = R.layout.bind_fragment;
        public static int register = R.layout.register;
        public static int user_center_fragment = R.layout.user_center_fragment;
    }

    /**
     * View ids used inside the layouts. Most names carry a per-screen prefix
     * (bind_detail_fragment_, bind_fragment_, register_, user_center_), while bind_top_layout and
     * custom_container have none.
     */
    public static final class Id {
        public static int bind_detail_fragment_back_title = R.id.bind_detail_fragment_back_title;
        public static int bind_detail_fragment_base_layout = R.id.bind_detail_fragment_base_layout;
        /**
         * Country name and code views on the bind detail screen mirror register_country_name and
         * register_country_code on the registration screen.
         */
        public static int bind_detail_fragment_country_code = R.id.bind_detail_fragment_country_code;
        public static int bind_detail_fragment_country_layout = R.id.bind_detail_fragment_country_layout;
        public static int bind_detail_fragment_country_name = R.id.bind_detail_fragment_country_name;
        public static int bind_detail_fragment_email_edit = R.id.bind_detail_fragment_email_edit;
        public static int bind_detail_fragment_email_layout = R.id.bind_detail_fragment_email_layout;
        public static int bind_detail_fragment_email_send_identify_code = R.id.bind_detail_fragment_email_send_identify_code;
        public static int bind_detail_fragment_email_status = R.id.bind_detail_fragment_email_status;
        public static int bind_detail_fragment_phone_layout = R.id.bind_detail_fragment_phone_layout;
        public static int bind_detail_fragment_phone_num_edit = R.id.bind_detail_fragment_phone_num_edit;
        public static int bind_detail_fragment_phone_send_identify_code = R.id.bind_detail_fragment_phone_send_identify_code;
        public static int bind_detail_fragment_phone_status = R.id.bind_detail_fragment_phone_status;
        public static int bind_fragment_back_title = R.id.bind_fragment_back_title;
        public static int bind_fragment_email_button = R.id.bind_fragment_email_button;
        public static int bind_fragment_email_summary = R.id.bind_fragment_email_summary;
        public static int bind_fragment_email_title = R.id.bind_fragment_email_title;
        public static int bind_fragment_head_photo_img = R.id.bind_fragment_head_photo_img;
        public static int bind_fragment_phone_button = R.id.bind_fragment_phone_button;
        public static int bind_fragment_phone_summary = R.id.bind_fragment_phone_summary;
        public static int bind_fragment_phone_title = R.id.bind_fragment_phone_title;
        public static int bind_fragment_photo_layout = R.id.bind_fragment_photo_layout;
        public static int bind_fragment_username_textview = R.id.bind_fragment_username_textview;
        public static int bind_top_layout = R.id.bind_top_layout;
        public static int custom_container = R.id.custom_container;
        /**
         * Registration has separate phone and email controls (the _tab, _edit, _send_identify_code
         * and _username ids), which RegisterFragment picks between through setRegisterByEmail.
         */
        public static int register_country_code = R.id.register_country_code;
        public static int register_country_layout = R.id.register_country_layout;
        public static int register_country_name = R.id.register_country_name;
        public static int register_email_edit = R.id.register_email_edit;
        public static int register_email_send_identify_code = R.id.register_email_send_identify_code;
        public static int register_email_tab = R.id.register_email_tab;
        public static int register_email_username = R.id.register_email_username;
        public static int register_email_username_layout = R.id.register_email_username_layout;
        public static int register_head_photo_img = R.id.register_head_photo_img;
        public static int register_head_photo_layout = R.id.register_head_photo_layout;
        public static int register_phone_num_edit = R.id.register_phone_num_edit;
        public static int register_phone_send_identify_code = R.id.register_phone_send_identify_code;
        public static int register_phone_tab = R.id.register_phone_tab;
        public static int register_phone_username = R.id.register_phone_username;
        public static int register_phone_username_layout = R.id.register_phone_username_layout;
        /**
         * Id of the view that switches between the registration screen's phone and email panels.
         */
        public static int register_view_animator = R.id.register_view_animator;
        public static int user_center_alter_password_btn = R.id.user_center_alter_password_btn;
        public static int user_center_bind_settings_btn = R.id.user_center_bind_settings_btn;
        public static int user_center_edit_username_action = R.id.user_center_edit_username_action;
        public static int user_center_edit_username_layout = R.id.user_center_edit_username_layout;
        public static int user_center_head_photo_img = R.id.user_center_head_photo_img;
        public static int user_center_logout_btn = R.id.user_center_logout_btn;
        public static int user_center_my_account_title = R.id.user_center_my_account_title;
        public static int user_center_photo_layout = R.id.user_center_photo_layout;
        public static int user_center_username_edittext = R.id.user_center_username_edittext;
        public static int user_center_username_textview = R.id.user_center_username_textview;
    }

    /**
     * Named StringRes rather than String, because a nested class called String would shadow
     * java.lang.String inside AppResources and force every use of the real type to be fully
     * qualified.
     */
    public static final class StringRes {
        public static int account_error = R.string.account_error;
        public static int account_registered_tip = R.string.account_registered_tip;
        public static int alter_success = R.string.alter_success;
        public static int alter_text = R.string.alter_text;
        public static int bind_current_email_tip = R.string.bind_current_email_tip;
        public static int bind_current_phone_tip = R.string.bind_current_phone_tip;
        public static int bind_email = R.string.bind_email;
        public static int bind_email_already_tip = R.string.bind_email_already_tip;
        public static int bind_email_unbind_tip = R.string.bind_email_unbind_tip;
        public static int bind_function = R.string.bind_function;
        public static int bind_phone = R.string.bind_phone;
        public static int bind_phone_already_tip = R.string.bind_phone_already_tip;
        public static int bind_phone_unbind_tip = R.string.bind_phone_unbind_tip;
        public static int bind_text = R.string.bind_text;
        public static int country_picker_title = R.string.country_picker_title;
        public static int default_country_code = R.string.default_country_code;
        public static int default_country_iso = R.string.default_country_iso;
        public static int email_invalid = R.string.email_invalid;
        public static int forget_pw_for_email = R.string.forget_pw_for_email;
        public static int forget_pw_for_phone = R.string.forget_pw_for_phone;
        public static int phone_invalid = R.string.phone_invalid;
        public static int register_for_email = R.string.register_for_email;
        public static int register_for_phone = R.string.register_for_phone;
        public static int replace_email = R.string.replace_email;
        public static int replace_phone = R.string.replace_phone;
        public static int username_invalid = R.string.username_invalid;
        /**
         * The varify_ names are copied as they appear in R; renaming one here without renaming the
         * resource breaks the R reference at compile time.
         */
        public static int varify_dialog_email_tip = R.string.varify_dialog_email_tip;
        public static int varify_dialog_email_title = R.string.varify_dialog_email_title;
        public static int varify_dialog_phone_tip = R.string.varify_dialog_phone_tip;
        public static int varify_dialog_phone_title = R.string.varify_dialog_phone_title;
        /**
         * Passed as resource ids to EditText.setHint(int) and AlertDialog.Builder.setTitle(int) in
         * AccountManager.askCode, which resolve them to text.
         */
        public static int verify_code_hint = R.string.verify_code_hint;
        public static int verify_code_title = R.string.verify_code_title;
    }

    /**
     * Color resource ids, copied from R.color.
     */
    public static final class ColorRes {
        public static int text_blue_color = R.color.text_blue_color;
        public static int white = R.color.white;
    }

    /**
     * Dimension resource id, copied from R.dimen.
     */
    public static final class Dimen {
        public static int circle_avatar_frame_stroke_more_width = R.dimen.circle_avatar_frame_stroke_more_width;
    }

    /**
     * Drawable resource ids. alter_btn, bind_btn and cz_blue_btn each also have a gameassistant_
     * prefixed field, and each of those reads a separate R.drawable entry.
     */
    public static final class Drawable {
        public static int alter_btn = R.drawable.alter_btn;
        public static int bind_btn = R.drawable.bind_btn;
        public static int cz_blue_btn = R.drawable.cz_blue_btn;
        public static int icon_head = R.drawable.icon_head;
        public static int gameassistant_alter_btn = R.drawable.gameassistant_alter_btn;
        public static int gameassistant_bind_btn = R.drawable.gameassistant_bind_btn;
        public static int gameassistant_cz_blue_btn = R.drawable.gameassistant_cz_blue_btn;
        public static int user_center_done_icon = R.drawable.user_center_done_icon;
        public static int user_center_edit_icon = R.drawable.user_center_edit_icon;
    }
}
