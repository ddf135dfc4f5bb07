/*
 * Shows one bind-or-replace screen for either the phone number or the email, chosen by fromPhone
 * before the view is attached. On each attach it reloads the stored account, inflates the layout
 * and builds only the matching section. That section's title and current-value line depend on
 * whether the account already holds that contact. Tapping send or pressing enter validates the
 * input and asks the user to confirm in VerifyDialog. Only then does it post to the mobile or
 * email token endpoint, and on success it hands the filled VerifyRequest to the
 * BindDetailListener, while the back title hides the keyboard and calls onBack after a short
 * delay.
 */
package com.melsavio.account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsavio.account.AppResources;
import com.melsavio.account.callback.ActionCallback;
import com.melsavio.account.data.AccountStore;
import com.melsavio.account.data.ApiClient;
import com.melsavio.account.data.ApiRequest;
import com.melsavio.account.model.CountryInfo;
import com.melsavio.account.model.UserInfo;
import com.melsavio.account.model.VerifyRequest;
import com.melsavio.account.util.AccountUtils;
import com.melsavio.account.views.LimitWidthLayout;
import com.melsavio.common.RequestEncoder;

import org.json.JSONObject;

public class BindDetailFragment extends BaseFragment implements View.OnClickListener {
    private FrameLayout baseLayout;
    private LimitWidthLayout phoneLayout;
    private EditText phoneEdit;
    private RelativeLayout countryLayout;
    private TextView countryCodeView;
    private TextView countryNameView;
    private TextView phoneStatusView;
    private LimitWidthLayout emailLayout;
    private EditText emailEdit;
    private TextView emailStatusView;
    /**
     * Country whose code and ISO code go into a phone request; created in initPhoneSection and
     * then only updated field by field through setCountry, so it stays null in email mode.
     */
    private CountryInfo selectedCountry;
    /**
     * Read only in initViews, so it must be set before the view is attached; a later change takes
     * effect at the next attach. The default false selects the email section.
     */
    private boolean fromPhone = false;
    private TextView titleView;
    /**
     * Account loaded at each attach; supplies the current phone or email shown as status and the
     * access token sent with the code request.
     */
    private UserInfo userInfo;
    private BindDetailListener listener;
    private Context context;

    /**
     * The context is kept for inflating, string and resource lookups, API clients and the dialogs
     * opened from this view.
     */
    public BindDetailFragment(Context context) {
        super(context);
        this.context = context;
    }

    public void setFromPhone(boolean fromPhone) {
        this.fromPhone = fromPhone;
    }

    /**
     * May be null; both call sites check before calling it.
     */
    public void setListener(BindDetailListener l) {
        listener = l;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The stored account is fetched again on every attach. Both sections
        // read its phone or email, so it must not be null here.
        userInfo = AccountStore.getAccount(context);
        // A view attached again drops the content built at its last attach.
        removeAllViews();
        LayoutInflater.from(context).inflate(AppResources.Layout.bind_detail_fragment, this, true);
        initViews(this);
    }

    /**
     * Only the section picked by fromPhone has its views looked up, so fields of the other section
     * stay unset; onClick relies on emailEdit being null to tell the phone section apart.
     */
    private void initViews(View contentview) {
        baseLayout = contentview.findViewById(AppResources.Id.bind_detail_fragment_base_layout);
        phoneLayout = contentview.findViewById(AppResources.Id.bind_detail_fragment_phone_layout);
        emailLayout = contentview.findViewById(AppResources.Id.bind_detail_fragment_email_layout);
        titleView = findViewById(AppResources.Id.bind_detail_fragment_back_title);

        // In game-assistant mode the top bar takes the theme color instead of the layout's own
        // background.
        if (AccountUtils.isGameAssistant(context)) {
            View topLayout = contentview.findViewById(AppResources.Id.bind_top_layout);
            topLayout.setBackgroundColor(AccountUtils.getThemeColor(context));
        }

        if (fromPhone) {
            phoneLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            initPhoneSection(contentview);
        } else {
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            initEmailSection(contentview);
        }

        titleView.setOnClickListener(this);
    }

    private void initPhoneSection(View contentview) {
        phoneEdit = contentview.findViewById(AppResources.Id.bind_detail_fragment_phone_num_edit);
        countryLayout = contentview.findViewById(AppResources.Id.bind_detail_fragment_country_layout);
        countryCodeView = contentview.findViewById(AppResources.Id.bind_detail_fragment_country_code);
        countryNameView = contentview.findViewById(AppResources.Id.bind_detail_fragment_country_name);
        AccountUtils.linkCountryName(phoneEdit, countryNameView);
        phoneStatusView = contentview.findViewById(AppResources.Id.bind_detail_fragment_phone_status);
        contentview.findViewById(AppResources.Id.bind_detail_fragment_phone_send_identify_code).setOnClickListener(this);

        contentview.findViewById(AppResources.Id.bind_detail_fragment_phone_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context) ? AppResources.Drawable.gameassistant_cz_blue_btn : AppResources.Drawable.cz_blue_btn);
        // Pressing enter in the phone field runs the same path as the send button.
        AccountUtils.bindEnterAction(context, phoneEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(true);
            }
        });
        // The country list is fetched from the server on every tap and the picker opens only once
        // a response parses; the JSON array text of "countries" is handed to the dialog, and a
        // picked country replaces the shown code and name.
        countryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ApiRequest request = new ApiRequest();
                request.path = "/v1/user/countries";
                RequestEncoder requestEncoder = new RequestEncoder();
                // The body is only the default encoded body, with no fields of its own.
                request.body = requestEncoder.buildDefaultBody(context).getBytes();

                new ApiClient(context, request, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObj = new JSONObject(response);
                            String countries = jsonObj.getJSONArray("countries").toString();
                            new CountryPickerDialog(context, countries, new CountryPickerDialog.CountryPickerListener() {
                                @Override
                                public void onCountrySelected(CountryInfo c) {
                                    setSelectCountry(c);
                                }
                            }).show();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onFailure(String response) {

                    }
                });

            }

        });
        // selectedCountry must exist before setSelectCountry, because setCountry writes into its
        // fields; the default country's values are copied in rather than the default object being
        // kept.
        selectedCountry = new CountryInfo();
        setSelectCountry(AccountUtils.getDefaultCountry(context));

        AccountUtils.initInputStyle(phoneEdit);
        AccountUtils.initInputWatcher(phoneEdit);

        // With no stored phone the title reads as bind and the status line is hidden; otherwise
        // the title reads as replace and the tip's placeholder gets, for example, countryCode 86
        // as "+86 " followed by the formatted number.
        String phone = userInfo.phone;
        if (TextUtils.isEmpty(phone)) {
            titleView.setText(getResources().getString(AppResources.StringRes.bind_phone));
            phoneStatusView.setVisibility(View.GONE);
        } else {
            titleView.setText(getResources().getString(AppResources.StringRes.replace_phone));
            phoneStatusView.setVisibility(View.VISIBLE);
            String phoneTip = AccountUtils.getString(context, AppResources.StringRes.bind_current_phone_tip);
            phoneStatusView.setText(String.format(phoneTip, "+" + userInfo.countryCode + " " + AccountUtils.formatPhone(phone)));
        }
    }

    private void initEmailSection(View contentview) {
        emailEdit = contentview.findViewById(AppResources.Id.bind_detail_fragment_email_edit);
        AccountUtils.prepareViews(new View[]{emailEdit});
        emailStatusView = contentview.findViewById(AppResources.Id.bind_detail_fragment_email_status);
        contentview.findViewById(AppResources.Id.bind_detail_fragment_email_send_identify_code).setOnClickListener(this);

        contentview.findViewById(AppResources.Id.bind_detail_fragment_email_send_identify_code).setBackgroundResource(AccountUtils.isGameAssistant(context) ? AppResources.Drawable.gameassistant_cz_blue_btn : AppResources.Drawable.cz_blue_btn);
        // Pressing enter in the email field sends the email code, like the email send button.
        AccountUtils.bindEnterAction(context, emailEdit, new Runnable() {
            @Override
            public void run() {
                sendIdentifyCode(false);
            }
        });

        AccountUtils.initInputStyle(emailEdit);
        AccountUtils.initInputWatcher(emailEdit);

        // Same choice as for the phone: an empty or null email gives the bind title with no status
        // line, otherwise the replace title and the current address in the tip.
        String email = userInfo.email;
        if (TextUtils.isEmpty(email)) {
            titleView.setText(getResources().getString(AppResources.StringRes.bind_email));
            emailStatusView.setVisibility(View.GONE);
        } else {
            titleView.setText(getResources().getString(AppResources.StringRes.replace_email));
            emailStatusView.setVisibility(View.VISIBLE);
            String emailTip = AccountUtils.getString(context, AppResources.StringRes.bind_current_email_tip);
            emailStatusView.setText(String.format(emailTip, email));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources.Id.bind_detail_fragment_phone_send_identify_code) {
            sendIdentifyCode(true);
        } else if (id == AppResources.Id.bind_detail_fragment_email_send_identify_code) {
            sendIdentifyCode(false);
        } else if (id == AppResources.Id.bind_detail_fragment_back_title) {
            // A non-null emailEdit means the email section was built, so its keyboard is hidden;
            // otherwise the phone field's is.
            if (emailEdit != null) {
                AccountUtils.setKeyboardVisible(context, emailEdit, false);
            } else {
                AccountUtils.setKeyboardVisible(context, phoneEdit, false);
            }
            // onBack runs 150 ms after the keyboard hide call rather than at once; with no
            // listener the tap only hides the keyboard.
            if (null != listener)
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBack();
                    }
                }, 150);
        }
    }

    /**
     * Copies the values into selectedCountry and shows the code with a leading plus, so code "44"
     * displays as "+44" next to the name.
     */
    private void setCountry(String name, String iso, String code) {
        selectedCountry.name = name;
        selectedCountry.isoCode = iso;
        selectedCountry.code = code;
        countryCodeView.setText("+" + code);
        countryNameView.setText(name);
    }

    /**
     * c must be non-null; its fields are copied, so later changes to c do not reach
     * selectedCountry.
     */
    private void setSelectCountry(CountryInfo c) {
        setCountry(c.name, c.isoCode, c.code);
    }

    /**
     * isPhone is true for phone, false for email. Invalid input returns before any dialog opens. The
     * server request is sent only after the user confirms the target in VerifyDialog.
     */
    private void sendIdentifyCode(final boolean isPhone) {
        // All fields start null; phone mode fills phone and cc, email mode fills only mail, so the
        // unused fields reach the request as null.
        String phone = null;
        String cc = null;
        String mail = null;
        String title = null;
        String tip = null;
        String target = null;

        if (isPhone) {
            // Trimmed before validation, so surrounding spaces neither fail the check nor reach
            // the server.
            phone = phoneEdit.getText().toString().trim();
            cc = selectedCountry.code;
            if (!AccountUtils.isValidPhone(context, phone)) {
                return;
            }
            title = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_phone_title);
            tip = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_phone_tip);
            // Text shown in the dialog for the user to confirm, e.g. "+1 " plus the formatted
            // number; for email it is the address as typed after trimming.
            target = "+" + cc + " " + AccountUtils.formatPhone(phone);
        } else {
            mail = emailEdit.getText().toString().trim();
            if (!AccountUtils.isValidEmail(context, mail)) {
                return;
            }
            title = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_email_title);
            tip = AccountUtils.getString(context, AppResources.StringRes.varify_dialog_email_tip);
            target = mail;
        }

        // Final copies let the confirm callback capture the values checked above.
        final String finalPhone = phone;
        final String finalCc = cc;
        final String finalMail = mail;
        new VerifyDialog(context, title, tip, target, true, new ActionCallback() {
            @Override
            public void onConfirm() {

                // The request is filled only on confirm, with the bind scenario and the access
                // token of the account loaded at attach.
                final VerifyRequest request = new VerifyRequest();
                request.scenario = VerifyRequest.SCENARIO_BIND;
                request.isPhone = isPhone;
                request.email = finalMail;
                request.phone = finalPhone;
                request.countryCode = finalCc;
                request.accessToken = userInfo.accessToken;

                ApiRequest apiRequest = new ApiRequest();
                apiRequest.accessToken = userInfo.accessToken;
                apiRequest.path = isPhone ? "/v1/user/mobile_token" : "/v1/user/email_token";
                final JSONObject jsonObject = new JSONObject();
                try {
                    // Phone mode sends the ISO code, dial code and number; email mode sends the
                    // address; both add scenario "bind" before the JSON text is encoded as the
                    // body.
                    if (isPhone) {
                        jsonObject.put("country_iso_code", selectedCountry.isoCode);
                        jsonObject.put("country_code", finalCc);
                        jsonObject.put("mobile", finalPhone);
                    } else {
                        jsonObject.put("email", finalMail);
                    }
                    jsonObject.put("scenario", "bind");
                    RequestEncoder requestEncoder = new RequestEncoder();
                    apiRequest.body = requestEncoder.encode(context, jsonObject.toString()).getBytes();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Marks the call as needing authorization, alongside the access token set above.
                apiRequest.authRequired = true;

                new ApiClient(context, apiRequest, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            // The response must carry an integer rate_limit; without it getInt
                            // throws and the listener is not called.
                            JSONObject responseObject = new JSONObject(response);
                            request.rateLimit = responseObject.getInt("rate_limit");
                            // Holds the unencoded JSON text, while the encoded form went only into
                            // the API body.
                            request.requestBody = jsonObject.toString();
                            if (null != listener) {
                                listener.onVerifyRequest(request);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onFailure(String response) {
                        // A failed request shows its response text as an error and does not call
                        // the listener.
                        AccountUtils.showError(context, response);
                    }
                });

            }

            @Override
            public void onCancel() {

            }
        }).show();
    }

    /**
     * Receives the outcome of this screen: a ready verify request or a back press.
     */
    public interface BindDetailListener {
        /**
         * Called with the filled request, including rateLimit and requestBody, after the code
         * request succeeds.
         */
        void onVerifyRequest(VerifyRequest request);

        /**
         * Called from the back title, 150 ms after the keyboard is told to hide.
         */
        void onBack();
    }
}
