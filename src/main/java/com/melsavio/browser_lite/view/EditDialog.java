/*
 * Builds and shows a small modal input dialog whose labels, visible fields, buttons and checkbox
 * depend on an int mode, for entering or editing a title and a URL. The static show call runs the
 * private EditDialog constructor, which creates an InputDialog and wires the confirm listener with
 * the mode. It then fills the dialog for that mode, asks for the soft keyboard and shows it.
 * InputDialog inflates a single layout and hides its title and URL sections until their setters
 * reveal them. Pressing OK hands the mode, both field texts and the checkbox state to the
 * listener, whose boolean result decides whether the dialog closes.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.EditTextHelper;

public class EditDialog {
    /**
     * Mode values are distinct, from 1 to 7; the chosen one is handed back unchanged to onConfirm
     * so the caller can tell which action was confirmed.
     */
    public static final int LB_ADD = 1;
    public static final int LB_EDIT_FOLDER = 2;
    public static final int LB_EDIT = 3;
    public static final int ST_URL = 4;
    public static final int JS_ADD = 5;
    public static final int JS_ALTER_TITLE = 6;
    public static final int JS_RESET = 7;


    /**
     * The instance is never kept, because the constructor does all the work. In modes that hide a
     * field, the matching argument is ignored: LB_ADD and LB_EDIT_FOLDER ignore url, ST_URL
     * ignores title, and JS_RESET ignores both.
     */
    private EditDialog(Context context, int mode, String title, String url, OnInputConfirmListener l) {

        InputDialog dialog = new InputDialog(context);
        // The mode is captured here by the OK handler; later setOkButton calls pass null, so this
        // handler stays in place.
        dialog.setOnConfirmListener(l, mode);

        // Every mode except JS_ADD shows the soft keyboard for the title field once the dialog is up
        boolean editTitle = true;
        switch (mode) {
            case LB_ADD:
                dialog.setTitleText(context.getString(R.string.string_newfolder));
                dialog.setUrlInput("", "", false);
                dialog.setTitleInput(context.getString(R.string.bookmark_popup_title), title, true);
                // Selects the whole prefilled title so typing replaces it; a 7-character title
                // gives a selection from 0 to 7.
                dialog.titleEdit.setSelection(0, dialog.titleEdit.length());
                break;
            case LB_EDIT_FOLDER:
                dialog.setTitleText(context.getString(R.string.string_modify));
                dialog.setUrlInput("", "", false);
                dialog.setTitleInput(context.getString(R.string.bookmark_popup_title), title, true);
                dialog.titleEdit.setSelection(0, dialog.titleEdit.length());
                break;
            case LB_EDIT:
                dialog.setTitleText(context.getString(R.string.string_modify));
                dialog.setUrlInput(context.getString(R.string.bookmark_popup_url), url, true);
                dialog.setTitleInput(context.getString(R.string.bookmark_popup_title), title, true);
                dialog.titleEdit.setSelection(0, dialog.titleEdit.length());
                break;
            case ST_URL:
                dialog.setTitleText(context.getString(R.string.preferences_startup_url));
                dialog.setUrlInput(context.getString(R.string.bookmark_popup_url), url, true);
                dialog.setTitleInput("", "", false);
                // Only the URL field is visible in this mode, so the URL is selected instead of
                // the title.
                dialog.urlEdit.setSelection(0, dialog.urlEdit.length());
                break;
            case JS_ADD:
                dialog.setTitleText(context.getString(R.string.bookmarks_add));
                dialog.setUrlInput(context.getString(R.string.bookmark_popup_url), url, true);
                dialog.setTitleInput(context.getString(R.string.bookmark_popup_title), title, true);
                // Only the label changes: a null listener leaves the confirm handler set above
                // untouched.
                dialog.setOkButton(context.getString(R.string.string_add), null);
                // The checkbox starts unchecked and visible; its state reaches the listener as
                // isNTP.
                dialog.setCheckBox(context.getString(R.string.add_ntp_title), false, true);
                // Focus goes to dummyEdit so neither visible field starts focused, and with
                // editTitle false no keyboard is requested.
                dialog.dummyEdit.requestFocus();
                editTitle = false;
                break;
            case JS_ALTER_TITLE:
                dialog.setTitleText(context.getString(R.string.ntp_alter_title_name));
                dialog.setUrlInput(context.getString(R.string.bookmark_popup_url), url, true);
                dialog.setTitleInput(context.getString(R.string.ntp_title), title, true);
                dialog.setOkButton(context.getString(R.string.string_modify), null);
                // The URL stays visible but not editable, and its prefilled text is still passed
                // to onConfirm.
                dialog.urlEdit.setEnabled(false);
                dialog.titleEdit.setSelection(0, dialog.titleEdit.length());
                break;
            case JS_RESET:
                dialog.setTitleText(context.getString(R.string.custom_reset_title));
                // No input is shown in this mode, and both fields hold empty text, so onConfirm
                // receives "" for title and url.
                dialog.setMessageText(context.getString(R.string.custom_reset_msg));
                dialog.setUrlInput("", "", false);
                dialog.setTitleInput("", "", false);
                dialog.setOkButton(context.getString(R.string.custom_reset), null);
                break;
        }
        // ST_URL targets the URL field. Every other mode but JS_ADD targets titleEdit, including
        // JS_RESET and LB_ADD, where only one field or none is shown.
        if (mode==ST_URL) {
            EditTextHelper.showSoftInput(context, dialog.urlEdit);
        } else if (editTitle) {
            EditTextHelper.showSoftInput(context, dialog.titleEdit);
        }
        dialog.show();

        // Runs after show(), once the dialog window exists. editTitle is still true for ST_URL, so
        // in that mode this call targets titleEdit too.
        if (editTitle) {
            AppUtils.setSoftInputVisible(context, dialog.titleEdit, true);
        }
    }

    /**
     * The context must be an Activity, because the dismiss listener casts it and would throw
     * ClassCastException when the dialog closes.
     */
    public static void show(Context context, int mode, String title, String url, OnInputConfirmListener l) {
        new EditDialog(context, mode, title, url, l);
    }

    public interface OnInputConfirmListener {
        /**
         * Returning true closes the dialog; returning false keeps it open with the entered text
         * intact.
         */
        boolean onConfirm(int mode, String title, String url, boolean isNTP);
    }

    /**
     * Fields are package-private so EditDialog's constructor can reach titleEdit, urlEdit and
     * dummyEdit directly.
     */
    public static final class InputDialog extends Dialog {
        final TextView titleView, messageView;
        final View middleView;
        final LinearLayout middleLayout;
        final View cancelButton;
        final View titleContainer;
        final TextView titleInfoView;
        final EditText titleEdit;
        final View urlContainer;
        final TextView urlInfoView;
        final EditText urlEdit;
        final CheckBox checkBox;
        final FrameLayout customContainer;
        final View okButton;
        /**
         * In the shown code this serves only as a focus target for JS_ADD.
         */
        final EditText dummyEdit;

        public InputDialog(Context context) {
            super(context);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // A touch outside does not close the dialog, so it closes through the cancel button, a
            // back press or an OK that returns true.
            setCanceledOnTouchOutside(false);
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Hides the keyboard for whichever view of the activity holds focus at
                    // dismissal.
                    Activity activity = (Activity) context;
                    View edit = activity.getCurrentFocus();
                    AppUtils.setSoftInputVisible(context, edit, false);
                }
            });
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_layout, null);
            // The width is fixed at 280 dp, converted to pixels, and the height wraps the content.
            addContentView(view, new ViewGroup.LayoutParams(AppUtils.dpToPx(context, 280.0F), ViewGroup.LayoutParams.WRAP_CONTENT));
            titleView = view.findViewById(R.id.dialog_title);
            messageView = view.findViewById(R.id.dialog_message);
            titleContainer = view.findViewById(R.id.dialog_title_container);
            // Stays hidden until setTitleInput is called with visible set to true; the URL
            // container below works the same way.
            titleContainer.setVisibility(View.GONE);
            titleInfoView = view.findViewById(R.id.dialog_title_info);
            titleEdit = view.findViewById(R.id.dialog_title_edit);
            urlContainer = view.findViewById(R.id.dialog_url_container);
            urlContainer.setVisibility(View.GONE);
            urlInfoView = view.findViewById(R.id.dialog_url_info);
            urlEdit = view.findViewById(R.id.dialog_url_edit);
            checkBox = view.findViewById(R.id.dialog_checkbox);
            customContainer = view.findViewById(R.id.dialog_custom_container);
            okButton = view.findViewById(R.id.dialog_ok);
            middleLayout = view.findViewById(R.id.middle_layout);
            cancelButton = view.findViewById(R.id.dialog_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            middleView = view.findViewById(R.id.dialog_middle);
            middleLayout.setVisibility(View.GONE);
            dummyEdit = view.findViewById(R.id.dummy_edit);
        }

        public void setCustomView(View customView) {
            // Clearing first makes repeated calls replace the custom view instead of stacking
            // views.
            customContainer.removeAllViews();
            customContainer.setVisibility(View.VISIBLE);
            customContainer.addView(customView);
        }

        public View getCustomContainer() {
            return customContainer;
        }

        public void setTitleText(String title) {
            titleView.setText(title);
        }

        public void setMessageText(String message) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);

        }

        public void setCheckBox(String text, boolean checked, boolean visible) {
            // The visible flag only toggles the container; the text and checked state are updated
            // either way.
            findViewById(R.id.dialog_checkbox_container).setVisibility(visible ? View.VISIBLE : View.GONE);
            checkBox.setText(text);
            checkBox.setChecked(checked);
        }

        public void setOkButton(String text, View.OnClickListener l) {
            ((TextView) okButton).setText(text);
            // A null listener keeps whatever handler is already set, which is how EditDialog
            // relabels OK without losing confirmation.
            if (l != null) {
                okButton.setOnClickListener(l);
            }
        }

        public void setCancelButton(String text, View.OnClickListener l) {
            ((TextView) cancelButton).setText(text);
            // With a null listener, the default handler from the constructor still dismisses the
            // dialog.
            if (l != null) {
                cancelButton.setOnClickListener(l);
            }
        }

        public void setTitleInput(String info, String text, boolean visible) {
            // The text is set even when the section is hidden, and a hidden field's text is still
            // reported to onConfirm.
            titleContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            titleInfoView.setText(info);
            titleEdit.setText(text);
        }

        public void setUrlInput(String info, String text, boolean visible) {
            urlContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            urlInfoView.setText(info);
            urlEdit.setText(text);
        }

        public String getTitleText() {
            return titleEdit.getText().toString();
        }

        public String getUrlText() {
            return urlEdit.getText().toString();
        }

        public EditText getUrlEdit() {
            return urlEdit;
        }

        public EditText getTitleEdit() {
            return titleEdit;
        }

        public void setOnConfirmListener(final OnInputConfirmListener listener, final int mode) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Texts are read at click time, and isNTP carries the checkbox state even when
                    // its container is hidden.
                    boolean close = listener.onConfirm(mode, titleEdit.getText().toString(), urlEdit.getText().toString(), checkBox.isChecked());
                    // A false result leaves the dialog open so the user can keep editing.
                    if (close) {
                        dismiss();
                    }
                }
            });
        }
    }
}
