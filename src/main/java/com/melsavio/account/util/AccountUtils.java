/*
 * Static helpers for the account screens, grouped around avatars, edit fields and input checks.
 * Both avatar overloads set the image and then share drawFrame, which turns the frame's background
 * into an oval ring and pads the frame by the stroke so the image sits inside it. The isValid
 * checks all go through check, which shows a short toast on failure, so callers only branch on the
 * returned boolean. The remaining methods set keyboard actions, input types and focus, or format
 * text for display.
 */
package com.melsavio.account.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavio.account.AppResources;
import com.melsavio.account.model.CountryInfo;

import java.util.Locale;

/**
 * Helpers of the account screens: avatar frames, input fields, checks of what the user typed and
 * error messages.
 */
public class AccountUtils {

    /** Shows a round bitmap in the image and draws the frame's ring (stroke width <= 0: none). */
    public static void applyAvatarFrame(Bitmap bitmap, ImageView image, ViewGroup frame, int color, int strokeWidth) {
        // The factory takes the image's resources so the bitmap is scaled for their density;
        // setCircular then clips the drawable to a circle.
        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(image.getResources(), bitmap);
        drawable.setCircular(true);
        image.setImageDrawable(drawable);
        drawFrame(frame, color, strokeWidth);
    }

    /** As above with a drawable resource; 0 keeps the image and only draws the frame. */
    public static void applyAvatarFrame(int resource, ImageView image, ViewGroup frame, int color, int strokeWidth) {
        // 0 is never a valid resource id, so the current image stays and only the frame changes.
        if (resource != 0) {
            image.setImageResource(resource);
        }
        drawFrame(frame, color, strokeWidth);
    }

    private static void drawFrame(ViewGroup frame, int color, int strokeWidth) {
        // No frame view, or a stroke of zero or less, leaves the frame untouched, including any
        // ring and padding set by an earlier call.
        if (frame == null || strokeWidth <= 0) {
            return;
        }
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setStroke(strokeWidth, color);
        frame.setBackgroundDrawable(ring);
        // Padding every side by the stroke keeps the image inside the ring; a 6 px stroke shrinks
        // the inner area by 12 px in each direction.
        frame.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
    }

    /** The edit field that replaces a text view takes its look. */
    public static void bindEditToggle(EditText edit, TextView text) {
        // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX to copy it unchanged
        // instead of scaling it again as sp.
        edit.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, text.getTextSize());
        // The whole ColorStateList is copied, so pressed or disabled colours carry over too.
        edit.setTextColor(text.getTextColors());
    }

    /** Runs the action on the keyboard's done key or enter. */
    public static void bindEnterAction(Context context, EditText edit, final Runnable action) {
        // The IME option makes the keyboard show a done key, whose action the listener below
        // recognises.
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions may arrive with a null event, hence the null check; a hardware enter
                // key comes as a key event, and matching only ACTION_UP runs the action once per
                // press instead of on both down and up.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP)) {
                    action.run();
                    // Returning true consumes the action so the field does no default handling of
                    // its own.
                    return true;
                }
                return false;
            }
        });
    }

    /** Runs the action on the keyboard's next key. */
    public static void bindFocusAction(Context context, EditText edit, final Runnable action) {
        // A TextView keeps a single editor-action listener, so this replaces one set by
        // bindEnterAction on the same field, and the other way round.
        edit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    action.run();
                    // Consuming the next action stops the default focus move, so the action itself
                    // has to move focus if that is wanted.
                    return true;
                }
                return false;
            }
        });
    }

    public static void setKeyboardVisible(Context context, View view, boolean visible) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A missing input service or a null view makes the call do nothing.
        if (imm == null || view == null) {
            return;
        }
        if (visible) {
            // The keyboard appears for the view only if that view holds focus; SHOW_IMPLICIT
            // leaves the system free to decline.
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hiding goes by the view's window token, so any view in the same window will do.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** 2 to 20 characters; otherwise a message and false. */
    public static boolean isValidUsername(Context context, String username) {
        // Both bounds are inclusive: "ab" passes, while "a", a 21-character name and null fail.
        return check(context, username != null && username.length() >= 2 && username.length() <= 20,
                AppResources.StringRes.username_invalid);
    }

    /** 5 to 15 digits; otherwise a message and false. */
    public static boolean isValidPhone(Context context, String phone) {
        // matches needs the whole string to be digits, so "12345" passes while "1234", "+8613" and
        // "138 1234" fail.
        return check(context, phone != null && phone.matches("[0-9]{5,15}"), AppResources.StringRes.phone_invalid);
    }

    public static boolean isValidEmail(Context context, String email) {
        // The pattern checks only the form of the address, not that it exists.
        return check(context, email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches(),
                AppResources.StringRes.email_invalid);
    }

    private static boolean check(Context context, boolean valid, int message) {
        if (!valid) {
            // The toast is the only feedback; nothing is marked on the field itself.
            Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /** The account screens' dark style; the browser uses the light one. */
    public static boolean isGameAssistant(Context context) {
        return false;
    }

    public static int getThemeColor(Context context) {
        return context.getResources().getColor(AppResources.ColorRes.text_blue_color);
    }

    /**
     * Returns the id of the same colour getThemeColor resolves, for callers that need a resource
     * id rather than a colour value.
     */
    public static int getThemeTextColorRes() {
        return AppResources.ColorRes.text_blue_color;
    }

    /** Single line, done key. */
    public static void prepareInput(EditText edit) {
        if (edit != null) {
            // Null fields are skipped, so prepareViews can pass arrays that contain missing views.
            edit.setSingleLine(true);
        }
    }

    public static void prepareViews(View[] views) {
        // instanceof is false for null, so null entries and views other than EditText are passed
        // over.
        for (View view : views) {
            if (view instanceof EditText) {
                prepareInput((EditText) view);
            }
        }
    }

    public static void initInputStyle(EditText edit) {
        // Unlike prepareInput there is no null check, so the field must exist.
        edit.setSingleLine(true);
    }

    /** Typing clears an error shown on the field. */
    public static void initInputWatcher(final EditText edit) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setError(null) removes both the message and the error icon; it runs after every
                // change, including text set from code.
                edit.setError(null);
            }
        });
    }

    public static void setupFields(EditText phoneUsername, EditText phoneNum, TextView countryName,
                                   EditText email, EditText emailUsername) {
        // All five views must be non-null, as each is used without a check.
        setupPhoneInput(phoneNum);
        linkCountryName(phoneNum, countryName);
        // The email variation asks keyboards for an address layout, while both username fields get
        // plain text input.
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        phoneUsername.setInputType(InputType.TYPE_CLASS_TEXT);
        emailUsername.setInputType(InputType.TYPE_CLASS_TEXT);
    }

    public static void setupPhoneInput(EditText phone) {
        // A phone keypad can still type characters such as + or *, so isValidPhone remains the
        // real check of the number.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
    }

    /** The country name labels the phone field. */
    public static void linkCountryName(EditText phone, TextView countryName) {
        // The label is tied by the phone field's id, so that field needs an id for accessibility
        // services to link the two.
        countryName.setLabelFor(phone.getId());
    }

    public static void requestFocusOn(View view) {
        view.requestFocus();
    }

    /** "13812345678" gives "138 1234 5678": three digits, then groups of four. */
    public static String formatPhone(String phone) {
        // Null, empty and strings of up to three characters come back unchanged.
        if (TextUtils.isEmpty(phone) || phone.length() <= 3) {
            return phone;
        }
        StringBuilder out = new StringBuilder(phone.substring(0, 3));
        for (int i = 3; i < phone.length(); i += 4) {
            // For "13812345678" the loop starts at 3 and appends " 1234", then " 5678"; Math.min
            // cuts a shorter last group, so "1381234567" gives "138 1234 567".
            out.append(' ').append(phone, i, Math.min(i + 4, phone.length()));
        }
        return out.toString();
    }

    /** The country set in the resources, named in the device's language. */
    public static CountryInfo getDefaultCountry(Context context) {
        CountryInfo country = new CountryInfo();
        country.isoCode = context.getString(AppResources.StringRes.default_country_iso);
        country.code = context.getString(AppResources.StringRes.default_country_code);
        // An empty language with the ISO code as country yields that country's name in the default
        // locale, falling back to the code itself when no name is known.
        country.name = new Locale("", country.isoCode).getDisplayCountry();
        return country;
    }

    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    /** Shows the account service's error code to the user. */
    public static void showError(Context context, String errorCode) {
        // The error code fills the account_error string's placeholder, and LENGTH_LONG leaves it
        // up longer than the validation toasts.
        Toast.makeText(context, context.getString(AppResources.StringRes.account_error, errorCode),
                Toast.LENGTH_LONG).show();
    }
}
