/*
 * Asks whether to open another app through the given Intent, with a checkbox to remember the
 * choice. When checked, the answer is stored in the "Open_third_party_applications" preferences
 * under packageKey: 1 after allowing and 2 after denying. Allowing then dismisses the dialog and
 * starts the Intent, and denying only dismisses it.
 */
package com.melsavio.browser_lite.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;

import java.util.Locale;

public class OpenAppDialog extends Dialog implements View.OnClickListener {
    private CheckBox checkBox;
    private Intent intent;
    private String appName;
    private String packageKey;
    private View contentView;

    public OpenAppDialog(@NonNull Context context, int themeResId, Intent intent,
                         String packageKey, String appName) {
        super(context, themeResId);
        this.intent = intent;
        this.packageKey = packageKey;
        this.appName = appName;
    }

    /**
     * Builds the view in onCreate, fixes the width at 280dp, and blocks cancelling by outside
     * touches, so the user must pick a button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_open_app, null);
        setContentView(contentView);
        setCanceledOnTouchOutside(false);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = AppUtils.dpToPx(getContext(), 280f);
        window.setAttributes(params);
        bindViews();
    }

    private void bindViews() {
        checkBox = contentView.findViewById(R.id.cb);
        contentView.findViewById(R.id.btn_not_allow).setOnClickListener(this);
        contentView.findViewById(R.id.btn_allow).setOnClickListener(this);
        TextView textView = contentView.findViewById(R.id.txt_msg);
        String msg = getContext().getResources()
                .getString(R.string.open_third_app_message);
        // Non-Chinese locales get spaces around the quoted name, while Chinese joins it directly.
        // For example, with appName "Maps" the suffix is ' "Maps" app' versus '"Maps"app'.
        String language = Locale.getDefault().getLanguage();
        if (language != null && !language.equals("zh")) {
            msg = msg + " \"" + appName + "\" app";
        } else {
            msg = msg + "\"" + appName + "\"app";
        }
        textView.setText(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_not_allow:
                denyAndClose();
                break;
            case R.id.btn_allow:
                allowAndOpen();
                break;
        }
    }

    private void allowAndOpen() {
        if (checkBox.isChecked()) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("Open_third_party_applications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(packageKey, 1);
            // commit writes synchronously, so the choice is stored before the dialog closes and
            // the other app starts.
            editor.commit();
        }
        if (isShowing()) {
            dismiss();
        }
        getContext().startActivity(intent);
    }

    private void denyAndClose() {
        if (checkBox.isChecked()) {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences("Open_third_party_applications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(packageKey, 2);
            editor.commit();
        }
        if (isShowing()) {
            dismiss();
        }
    }
}
