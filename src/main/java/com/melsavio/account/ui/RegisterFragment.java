/*
 * Builds a phone-or-email form that requests a verification code, both for sign-up and, when
 * setIsFromForgetPw(true) is set, for password recovery. The mode, recovery flag and prefilled
 * account must be set before the view is attached, because onAttachedToWindow inflates the layout
 * and initViews reads them to pick the starting tab, labels, visible fields and focus. Tab clicks
 * switch a two-page ViewAnimator. The send buttons or the enter key call sendIdentifyCode, which
 * validates input, shows a VerifyDialog and, on confirm, posts the code request and passes the
 * filled VerifyRequest to the RegisterListener. During sign-up, an already-registered error
 * instead opens a ConfirmDialog, and its answer also goes to the listener.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.melsavio.account.AppResources;
import com.melsavio.account.callback.ActionCallback;
import com.melsavio.account.model.CountryInfo;
import com.melsavio.account.model.VerifyRequest;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.views.TabLineLayout;
import com.melsavio.common.RequestEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view inflates its own layout into itself and is the single click handler for both tabs and
 * both send buttons.
 */
public class RegisterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used for inflation, string and drawable lookups, dialogs and every ApiClient call made here.
     */
    private Context context;
    private RegisterListener listener;
    /**
     * Chooses only the starting page; later tab clicks do not change it, and each send path passes
     * its own isPhone flag instead.
     */
    private boolean registerByEmail = false;
    /**
     * In recovery mode the tab labels change, the username rows are hidden, username validation is
     * skipped, and the request scenario becomes "recover".
     */
    private boolean isFromForgetPw = false;

    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }

    /**
     * Every call into this listener is guarded by a null check, so results arriving while no
     * listener is set are dropped.
     */
    public interface RegisterListener {
        void onCodeSent(VerifyRequest verifyRequest);
        void onAccountConfirmed(String account);
        void onAccountRejected(String account);
    }

    private ViewAnimator viewAnimator;
    private TabLineLayout phoneTab, emailTab;

    private RelativeLayout phoneUsernameLayout;
    private EditText phoneUsernameEdit;
    private RelativeLayout countryLayout;
    private TextView countryNameText, countryCodeText;
    private EditText phoneNumEdit;
    private EditText emailEdit;
    private EditText emailUsernameEdit;
    private LinearLayout headPhotoLayout;
    private ImageView headPhotoImg;
    /**
     * One instance is created in initViews and then changed in place by setCountry; its code and
     * isoCode feed both the VerifyRequest and the JSON request body.
     */
    private CountryInfo selectedCountry;
    private RelativeLayout emailUsernameLayout;
    /**
     * Prefilled into the email field when registerByEmail is true, otherwise into the phone field;
     * null or empty leaves the field blank.
     */
    private String account;
    /**
     * Holds at most one dialog, because dismissVerifyDialog clears the old one before a new one is
     * stored.
     */
    private VerifyDialog verifyDialog;

    public void setRegisterByEmail(boolean byEmail) {
        registerByEmail = byEmail;
    }

    public void setIsFromForgetPw(boolean fromForgetPw) {
        isFromForgetPw = fromForgetPw;
    }


    public void setAccount(String account) {
        this.account = account;
    }

    public RegisterFragment(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Views are built on attach rather than in the constructor, so the setters above must
        // already have run by this point.
        // A view attached again drops the content built at its last attach.
        removeAllViews();
        LayoutInflater.from(context).inflate(AppResources.Layout.register, this, true);
        initViews(this);
    }

    /**
     * Order matters here: selectedCountry is created before the first setSelectCountry, and
     * updateTabState runs only after every view it touches has been looked up.
     */
    private void initViews(View rootView) {
        viewAnimator = rootView.findViewById(AppResources.Id.register_view_animator);
        headPhotoImg = rootView.findViewById(AppResources.Id.register_head_photo_img);
        phoneTab = rootView.findViewById(AppResources.Id.register_phone_tab);
        emailTab = rootView.findViewById(AppResources.Id.register_email_tab);
        phoneTab.setOnClickListener(this);
        emailTab.setOnClickListener(this);
        phoneUsernameLayout = rootView.findViewById(AppResources.Id.register_phone_username_layout);
        phoneNumEdit = rootView.findViewById(AppResources.Id.register_phone_num_edit);
        phoneUsernameEdit = rootView.findViewById(AppResources.Id.register_phone_username);
        countryLayout = rootView.findViewById(AppResources.Id.register_country_layout);
        countryNameText = rootView.findViewById(AppResources.Id.register_country_name);
        countryCodeText = rootView.findViewById(AppResources.Id.register_country_code);
        headPhotoLayout = rootView.findViewById(AppResources.Id.register_head_photo_layout);
        emailUsernameLayout = rootView.findViewById(AppResources.Id.register_email_username_layout);
        emailEdit = rootView.findViewById(AppResources.Id.register_email_edit);
        emailUsernameEdit = rootView.findViewById(AppResources.Id.register_email_username);
        AccountUtils.setupFields(phoneUsernameEdit, phoneNumEdit, countryNameText, emailEdit, emailUsernameEdit);

        rootView.findViewById(AppResources.Id.register_phone_send_identify_code).setOnClickListener(this);
        rootView.findViewById(AppResources.Id.register_phone_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context)?AppResources.Drawable.gameassistant_cz_blue_btn:AppResources.Drawable.cz_blue_btn);

        rootView.findViewById(AppResources.Id.register_email_send_identify_code).setOnClickListener(this);
        rootView.findViewById(AppResources.Id.register_email_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context)?AppResources.Drawable.gameassistant_cz_blue_btn:AppResources.Drawable.cz_blue_btn);

        AccountUtils.setupPhoneInput(phoneNumEdit);
        // Pressing enter in the phone number or email field sends the code on that channel, the
        // same as the matching send button.
        AccountUtils.bindEnterAction(context, phoneNumEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(true);
            }
        });
        AccountUtils.bindEnterAction(context, emailEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(false);
            }
        });
        // From the phone username field, the action moves focus to the phone number field instead
        // of sending.
        AccountUtils.bindFocusAction(context, phoneUsernameEdit, new Runnable() {
            @Override
            public void run() {
                phoneNumEdit.requestFocus();
            }
        });
        // Each tap fetches the country list again with an anonymous request whose body carries
        // only the default fields, then opens a picker built from the "countries" array.
        countryLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.path = "/v1/user/countries";
                apiRequest.anonymous = true;
                apiRequest.body = new RequestEncoder().buildDefaultBody(context).getBytes();

                new ApiClient(context, apiRequest, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String json) {
                        // A response without a "countries" array, or any error while building the
                        // picker, is caught here, and no picker is shown.
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            String countries = jsonObject.getJSONArray("countries").toString();
                            CountryPickerDialog countryPickerDialog = new CountryPickerDialog(context, countries, new CountryPickerDialog.CountryPickerListener() {
                                @Override
                                public void onCountrySelected(CountryInfo country) {
                                    setSelectCountry(country);
                                }
                            });
                            countryPickerDialog.show();
                        } catch (Exception e) {
                        }
                    }

                    // A failed fetch leaves the current country unchanged.
                    @Override
                    public void onFailure(String msg) {
                    }
                });

            }
        });

        selectedCountry = new CountryInfo();
        // The default country is applied through the same path as a picked one, so the code and
        // name labels are filled from the start.
        setSelectCountry(AccountUtils.getDefaultCountry(context));
        AccountUtils.applyAvatarFrame(0, headPhotoImg, headPhotoLayout, Color.WHITE, -1);
        updateTabState();
        AccountUtils.prepareInput(emailEdit);
        AccountUtils.prepareInput(emailUsernameEdit);
        AccountUtils.prepareInput(phoneNumEdit);
        AccountUtils.prepareInput(phoneUsernameEdit);
        // In recovery the username rows are hidden, so focus goes straight to the email or phone
        // field; in sign-up it starts on the matching username field.
        if (registerByEmail) {
            AccountUtils.requestFocusOn(isFromForgetPw ? emailEdit : emailUsernameEdit);
        } else {
            AccountUtils.requestFocusOn(isFromForgetPw ? phoneNumEdit : phoneUsernameEdit);
        }
    }


    /**
     * The view is freshly inflated, so the animator starts on its first page, the phone form; one
     * showNext moves it to the email page. This runs once per attach.
     */
    private void updateTabState() {
        if (registerByEmail) {
            phoneTab.setTabSelected(false);
            emailTab.setTabSelected(true);
            viewAnimator.showNext();
            if (!TextUtils.isEmpty(account)) {
                emailEdit.setText(account);
            }
        } else {
            phoneTab.setTabSelected(true);
            emailTab.setTabSelected(false);
            if (!TextUtils.isEmpty(account)) {
                phoneNumEdit.setText(account);
            }
        }
        if (isFromForgetPw) {
            phoneTab.setText(AccountUtils.getString(context, AppResources.StringRes.forget_pw_for_phone));
            emailTab.setText(AccountUtils.getString(context, AppResources.StringRes.forget_pw_for_email));
            emailUsernameLayout.setVisibility(GONE);
            phoneUsernameLayout.setVisibility(GONE);
        } else {
            phoneTab.setText(AccountUtils.getString(context, AppResources.StringRes.register_for_phone));
            emailTab.setText(AccountUtils.getString(context, AppResources.StringRes.register_for_email));
            emailUsernameLayout.setVisibility(VISIBLE);
            phoneUsernameLayout.setVisibility(VISIBLE);
        }
    }

    /**
     * Writes into the shared selectedCountry and the two labels. For example, code "44" shows
     * "+44" in the code label.
     */
    private void setCountry(String name, String iso, String code) {
        selectedCountry.name = name;
        selectedCountry.isoCode = iso;
        selectedCountry.code = code;
        countryCodeText.setText("+" + code);
        countryNameText.setText(name);
    }

    private void setSelectCountry(CountryInfo countryInfo) {
        setCountry(countryInfo.name, countryInfo.isoCode, countryInfo.code);
    }

    /**
     * Reads and trims all four fields, validates the ones for the chosen channel, builds a
     * VerifyRequest and shows a confirm dialog; the network call happens only when that dialog is
     * confirmed.
     */
    private void sendIdentifyCode(final boolean isPhone) {
        String phone = phoneNumEdit.getText().toString().trim();
        String phoneUsername = phoneUsernameEdit.getText().toString().trim();
        String email = emailEdit.getText().toString().trim();
        String emailUsername = emailUsernameEdit.getText().toString().trim();

        String message, tip, title;
        if (isPhone) {
            // Java parses this as (!isFromForgetPw && invalid username) || invalid phone. In
            // recovery only the phone is checked; in sign-up both must pass, and either failure
            // returns before any dialog appears.
            if (!isFromForgetPw && !AccountUtils.isValidUsername(context, phoneUsername) || !AccountUtils.isValidPhone(context, phone)) {
                return;
            } else {
                // The code label already carries the "+", so the dialog shows something like "+44"
                // followed by the formatted number.
                message = countryCodeText.getText().toString().trim() + " " + AccountUtils.formatPhone(phoneNumEdit.getText().toString().trim());
                title = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_phone_title);
                tip = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_phone_tip);
            }
        } else {
            // Same grouping as the phone check: recovery validates only the email, sign-up
            // validates the username and the email.
            if (!isFromForgetPw && !AccountUtils.isValidUsername(context, emailUsername) || !AccountUtils.isValidEmail(context, email)) {
                return;
            } else {
                message = email;
                title = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_email_title);
                tip = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_email_tip);
            }
        }
        // Any dialog still open from an earlier send is dismissed before the new one replaces it
        // in the field.
        dismissVerifyDialog();
        // Captured by the dialog and network callbacks below; it holds the values as read at the
        // top of this method.
        final VerifyRequest verifyRequest = new VerifyRequest();
        verifyRequest.countryCode = selectedCountry.code;
        verifyRequest.email = email;
        verifyRequest.username = isPhone ? phoneUsername : emailUsername;
        verifyRequest.isPhone = isPhone;
        verifyRequest.phone = phone;
        verifyRequest.countryIsoCode = selectedCountry.isoCode;
        // 2: password recovery, 1: registration
        verifyRequest.scenario = isFromForgetPw ? 2 : VerifyRequest.SCENARIO_REGISTER;
        verifyDialog = new VerifyDialog(context, title, tip, message, true, new ActionCallback() {
            @Override
            public void onConfirm() {
                dismissVerifyDialog();
                ApiRequest apiRequest = new ApiRequest();
                // The endpoint follows the channel of the button or enter action that started the
                // send.
                apiRequest.path = isPhone ? "/v1/user/mobile_token" : "/v1/user/email_token";
                try {
                    // buildRequestBody reads the edit fields again at confirm time. Its result is
                    // stored on verifyRequest, so the listener receives the exact body that was
                    // sent.
                    verifyRequest.requestBody = buildRequestBody(isPhone);
                    // If building or encoding throws, the exception is only printed and the
                    // request below still runs.
                    apiRequest.body = new RequestEncoder().encode(context, verifyRequest.requestBody).getBytes();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                apiRequest.anonymous = true;
                apiRequest.flags = 17;
                new ApiClient(context, apiRequest, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String msg) {
                        try {
                            JSONObject object = new JSONObject(msg);
                            // getInt throws when "rate_limit" is missing or not a number; the
                            // catch then skips onCodeSent.
                            verifyRequest.rateLimit = object.getInt("rate_limit");
                            // The body handed on is the one the code was requested with.
                            if (listener != null) {
                                listener.onCodeSent(verifyRequest);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        // Only these two error codes, and only during sign-up, open the confirm
                        // dialog; every other failure, and any failure in recovery, does nothing
                        // here.
                        if ((error.equals("user.email_registered") || error.equals("user.mobile_registered")) && verifyRequest.scenario == VerifyRequest.SCENARIO_REGISTER) {
                            // The email error reports the email field's value and the mobile error
                            // the phone value, both as read when sending began.
                            final String accountValue = error.equals("user.email_registered") ? email : phone;
                            ConfirmDialog dialog = new ConfirmDialog(context, accountValue, new ActionCallback() {
                                @Override
                                public void onConfirm() {
                                    if (listener != null) {
                                        listener.onAccountConfirmed(accountValue);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    if (listener != null) {
                                        listener.onAccountRejected(accountValue);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                dismissVerifyDialog();
            }
        });
        verifyDialog.show();
    }

    /**
     * Safe to call with no dialog open; it dismisses the dialog and clears the field so a later
     * send starts fresh.
     */
    private void dismissVerifyDialog() {
        if (verifyDialog != null) {
            verifyDialog.dismiss();
            verifyDialog = null;
        }
    }

    /**
     * Builds the JSON body from the current fields. For phone it looks like
     * {"country_iso_code":…,"country_code":…,"mobile":…,"scenario":"register"}; for email it has
     * only "email" and "scenario".
     */
    private String buildRequestBody(boolean isPhone) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (isPhone) {
            jsonObject.put("country_iso_code", selectedCountry.isoCode);
            jsonObject.put("country_code", selectedCountry.code);
            jsonObject.put("mobile", phoneNumEdit.getText().toString().trim());
        } else {
            jsonObject.put("email", emailEdit.getText().toString().trim());
        }
        jsonObject.put("scenario", isFromForgetPw ? "recover" : "register");
        return jsonObject.toString();
    }

    @Override
    public void onClick(View v) {
        // Tab clicks only switch the page; the send buttons go through the same validation path as
        // the enter key.
        final int viewId = v.getId();
        if (viewId == AppResources.Id.register_phone_tab) {
            // ViewAnimator wraps around when stepping, so without the selected check a second tap
            // on the active tab would flip the page while the tab highlight stayed put.
            if (!phoneTab.selected) {
                viewAnimator.showPrevious();
                phoneTab.setTabSelected(true);
                emailTab.setTabSelected(false);
            }
        } else if (viewId == AppResources.Id.register_email_tab) {
            if (!emailTab.selected) {
                viewAnimator.showNext();
                emailTab.setTabSelected(true);
                phoneTab.setTabSelected(false);
            }
        } else if (viewId == AppResources.Id.register_phone_send_identify_code) {
            sendIdentifyCode(true);
        } else if (viewId == AppResources.Id.register_email_send_identify_code) {
            sendIdentifyCode(false);
        }
    }
}
