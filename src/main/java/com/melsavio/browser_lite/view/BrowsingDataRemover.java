/*
 * Shows modal dialogs that erase browser data. The full dialog offers five checkboxes whose states
 * persist in preferences under "check-*" keys, each defaulting to checked. On Remove it runs the
 * chosen WebViewSettingsManager clear calls in a BackgroundTask while a progress bar shows, then
 * calls the optional callback and closes. The history-only dialog stores its checkbox state under
 * "ClearHistory", clears history the same way, and ends with a toast. Each constructor builds and
 * shows its dialog itself, so creating an instance or calling a static show method is all a caller
 * does.
 */
package com.melsavio.browser_lite.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.WebViewSettingsManager;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.BackgroundTask;

public class BrowsingDataRemover {

    /**
     * Called once a removal task finishes, including when a clear step threw; it is not called on
     * Cancel or when Remove is pressed with nothing selected.
     */
    public interface OnRemoveCallback {
        void onRemove();
    }

    public static void show(Context context) {
        new BrowsingDataRemover(context);
    }

    public static void show(Context context, OnRemoveCallback callback) {
        new BrowsingDataRemover(context, callback);
    }

    /**
     * Opens the history-only dialog rather than the five-option one.
     */
    public static void showClearHistory(Context context) {
        new BrowsingDataRemover(context, true);
    }

    /**
     * Builds the dialog through a separate instance made by the two-argument constructor with a
     * null callback, so nothing is notified when removal ends.
     */
    public BrowsingDataRemover(final Context context) {
        new BrowsingDataRemover(context, null);
    }

    /**
     * Builds and shows the five-option dialog at once, 280 dp wide (converted to pixels) and as
     * tall as its content; callback may be null.
     */
    public BrowsingDataRemover(final Context context, final OnRemoveCallback callback) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.browsing_data_remover_layout, null);
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.addContentView(v, new ViewGroup.LayoutParams(AppUtils.dpToPx(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox historyCheckBox = v.findViewById(R.id.browsing_data_remover_history);
        // Each box starts from its saved preference, true if never saved, and every toggle writes
        // straight back, so choices carry over to the next opening even when the dialog is
        // cancelled.
        historyCheckBox.setChecked(PrefsUtil.getBooleanOrDefault(context, "check-history", true));
        historyCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(context, "check-history", isChecked);
            }
        });
        final CheckBox cacheCheckBox = v.findViewById(R.id.browsing_data_remover_cache);
        cacheCheckBox.setChecked(PrefsUtil.getBooleanOrDefault(context, "check-cache", true));
        cacheCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(context, "check-cache", isChecked);
            }
        });
        final CheckBox cookiesCheckBox = v.findViewById(R.id.browsing_data_remover_cookies);
        cookiesCheckBox.setChecked(PrefsUtil.getBooleanOrDefault(context, "check-cookies", true));
        cookiesCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(context, "check-cookies", isChecked);
            }
        });
        final CheckBox formDataCheckBox = v.findViewById(R.id.browsing_data_remover_formdata);
        formDataCheckBox.setChecked(PrefsUtil.getBooleanOrDefault(context, "check-formdata", true));
        formDataCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(context, "check-formdata", isChecked);
            }
        });
        final CheckBox passwordCheckBox = v.findViewById(R.id.browsing_data_remover_password);
        passwordCheckBox.setChecked(PrefsUtil.getBooleanOrDefault(context, "check-password", true));
        passwordCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean(context, "check-password", isChecked);
            }
        });
        final View cancel = v.findViewById(R.id.browsing_data_remover_cancel);
        final View remove = v.findViewById(R.id.browsing_data_remover_remove);
        final ProgressBar progressBar = v
                .findViewById(R.id.browsing_data_remover_progressbar);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With all five boxes off there is no work, so the dialog closes without starting
                // a task or calling the callback.
                if (!historyCheckBox.isChecked() && !cacheCheckBox.isChecked()
                        && !cookiesCheckBox.isChecked()
                        && !formDataCheckBox.isChecked()
                        && !passwordCheckBox.isChecked()) {
                    // nothing is selected, just dismiss
                    dlg.dismiss();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                new BackgroundTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return removeInBackground((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onRemoveFinished((Void) result);
                    }

                    // The boxes are read when this runs, so the set cleared is whatever is checked
                    // at that moment. A null manager skips every step. An exception stops the
                    // remaining steps, is logged as a warning, and still leads to
                    // onRemoveFinished; for example, if clearCache throws, checked cookies, form
                    // data and passwords stay uncleared.
                    protected Void removeInBackground(Void... params) {
                        try {
                            WebViewSettingsManager manager = WebViewSettingsManager
                                    .getInstance(context);
                            if (manager != null) {
                                if (historyCheckBox.isChecked()) {
                                    manager.clearHistory();
                                }
                                if (cacheCheckBox.isChecked()) {
                                    manager.clearCache();
                                }
                                if (cookiesCheckBox.isChecked()) {
                                    manager.clearCookies();
                                }
                                if (formDataCheckBox.isChecked()) {
                                    manager.clearFormData();
                                }
                                if (passwordCheckBox.isChecked()) {
                                    manager.clearPasswords();
                                }
                            }
                        } catch (Exception e) {
                            Log.w("BrowsingDataRemover",
                                    "Browsing data remover ", e);
                        }
                        return null;
                    }

                    // The callback runs before the progress bar is hidden and the dialog closed.
                    protected void onRemoveFinished(Void result) {
                        if (callback != null) {
                            callback.onRemove();
                        }
                        progressBar.setVisibility(View.GONE);
                        dlg.dismiss();
                    }

                }.start(new Void[0]);
            }
        });
        // The bar stays hidden until Remove starts work.
        progressBar.setVisibility(View.GONE);
        dlg.show();
    }

    /**
     * Builds and shows the history-only dialog at the same size as the full one. Its checkbox does
     * not choose what is cleared: OK always clears history, and the box's state is only stored.
     */
    public BrowsingDataRemover(final Context context, boolean historyOnly) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.browsing_history_remover_layout, null);
        final Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.addContentView(v, new ViewGroup.LayoutParams(AppUtils.dpToPx(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT));
        final CheckBox checkBox = v.findViewById(R.id.clear_history_dialog_checkbox);
        final View cancel = v.findViewById(R.id.clear_history_dialog_cancel);
        final View remove = v.findViewById(R.id.clear_history_dialog_ok);
        final ProgressBar progressBar = v
                .findViewById(R.id.clear_history_dialog_progressbar);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no nothing-selected shortcut here, since every OK clears history.
                progressBar.setVisibility(View.VISIBLE);
                new BackgroundTask() {

                    @Override
                    protected Object doInBackground(Object[] params) {
                        return removeInBackground((Void[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        onRemoveFinished((Void) result);
                    }

                    protected Void removeInBackground(Void... voids) {
                        try {
                            WebViewSettingsManager manager = WebViewSettingsManager
                                    .getInstance(context);
                            if (manager != null) {
                                // The preference is written only when a manager exists and before
                                // clearing, so it is stored even if clearHistory then throws.
                                PrefsUtil.putBoolean(context, "ClearHistory", checkBox.isChecked());
                                manager.clearHistory();
                            }
                        } catch (Exception e) {
                            Log.w("BrowsingDataRemover", "Browsing data remover ", e);
                        }
                        return null;
                    }

                    // Runs after a failure or a skipped clear too, so the finished toast appears
                    // either way.
                    protected void onRemoveFinished(Void aVoid) {
                        progressBar.setVisibility(View.GONE);
                        dlg.dismiss();
                        Toast.makeText(context, R.string.history_clear_finished, Toast.LENGTH_SHORT).show();
                    }
                }.start(new Void[0]);
            }
        });
        progressBar.setVisibility(View.GONE);
        dlg.show();
    }
}
