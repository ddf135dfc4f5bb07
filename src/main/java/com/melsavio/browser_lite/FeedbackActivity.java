/*
 * Collects free-form feedback. A submit tap trims the text and rejects it with a toast when blank.
 * Otherwise it logs the text under the "content" key of a "feedback" stats event, thanks the user
 * and closes the form.
 */
package com.melsavio.browser_lite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melsavio.browser_lite.stats.StatsHelper;

import java.util.HashMap;

/**
 * A plain feedback form. The text is sent as a "feedback" event through StatsHelper, the app's
 * only channel to its own service.
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;

    /**
     * Launches with no extras or flags, so it expects an Activity context.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        contentEdit = findViewById(R.id.feedback_content);
        findViewById(R.id.feedback_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String content = contentEdit.getText().toString().trim();
        // Trimming first means input of only spaces or newlines counts as empty and keeps the form
        // open.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        StatsHelper.logEventWithParams(this, "feedback", params, 0);
        Toast.makeText(this, R.string.feedback_thanks, Toast.LENGTH_SHORT).show();
        // The toast and finish follow without waiting on any result from logEventWithParams.
        finish();
    }
}
