/*
 * The browser's root layout: it sets the app background and uses changes in its own measured
 * height to tell when the soft keyboard opens or closes. The constructor takes a saved background
 * image when the preference for it is set and falls back to a colour otherwise. Each onMeasure()
 * compares the new height with the one before. A large shrink or growth at unchanged width
 * switches the full-screen layout and notifies every registered keyboard listener.
 */
package com.melsavio.browser_lite.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melsavio.browser_lite.BrowserUiController;
import com.melsavio.browser_lite.R;
import com.melsavio.browser_lite.model.HomeTheme;
import com.melsavio.browser_lite.prefs.PrefsUtil;
import com.melsavio.browser_lite.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Root view of the browser
 */

public class RootView extends RelativeLayout {

    public interface KeyboardListener {
        void onKeyboardChanged(boolean keyboardVisible);
    }

    /**
     * Size from the previous measure pass; both start at 0, so the first pass sets them without a
     * keyboard check unless the width is also 0.
     */
    private int lastHeight = 0;
    private int lastWidth = 0;
    private Context hostContext;
    private List<KeyboardListener> keyboardListeners = new ArrayList<>();

    public RootView(Context context) {
        this(context, null);
    }

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        hostContext = context;
        // The image is used only when the preference is on, the file exists and it decodes; each
        // other case gets the plain root colour.
        if (PrefsUtil.getBooleanOrDefault(context, "custom_home_background", false)) {
            File file = new File(getContext().getFilesDir() + "/melsavio_root_bg.jpg");
            if (!file.exists()) {
                setBackgroundResource(R.color.root_bg);
            } else {
                // decodeFile returns null for an unreadable or non-image file, which leads to the
                // colour fallback.
                Bitmap bm = BitmapFactory.decodeFile(file.getPath());
                if (null != bm) {
                    BitmapDrawable ntpImage = new BitmapDrawable(getResources(), bm);
                    // The decoded drawable is also stored on the shared home theme so other views
                    // can use the same background.
                    HomeTheme.getInstance(getContext()).background = ntpImage;
                    setBackground(ntpImage);
                } else {
                    setBackgroundResource(R.color.root_bg);
                }
            }
        } else {
            setBackgroundResource(R.color.root_bg);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Keyboard checks run only while the width stays the same, so a width change such as a
        // rotation is not treated as the keyboard moving.
        if (width == lastWidth) {
            checkKeyboard(height, lastHeight);
        }
        lastHeight = height;
        lastWidth = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A change of 20% or less reports nothing. Example:
     * previous 2000, new 1200; 1200 < 1600, so this reports true if 2000 >= belowStatusBarHeight.
     * belowStatusBarHeight is the screen height in px minus the top of the visible frame.
     */
    private void checkKeyboard(int newHeight, int oldHeight) {
        Activity activity = (Activity) getContext();
        Rect r = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the visible frame is used as the status bar height.
        int statusBarHeight = r.top;
        int belowStatusBarHeight = AppUtils.dpToPx(getContext(),
                getResources().getConfiguration().screenHeightDp) - statusBarHeight;
        // Growth branch, which reports the keyboard as hidden: old 1200, new 2000 gives 1200 <
        // 1600, so it fires if 2000 >= belowStatusBarHeight.
        if (oldHeight < newHeight * 0.8f && newHeight >= belowStatusBarHeight) {
            BrowserUiController.getInstance((Activity) getContext()).applyFullScreenLayout(hostContext, false);
            // Null entries in the listener list are skipped.
            for (KeyboardListener listener : keyboardListeners) {
                if (null != listener) {
                    listener.onKeyboardChanged(false);
                }
            }
        } else if (newHeight < oldHeight * 0.8f && oldHeight >= belowStatusBarHeight) {
            BrowserUiController.getInstance((Activity) getContext()).applyFullScreenLayout(hostContext, true);
            for (KeyboardListener listener : keyboardListeners) {
                if (null != listener) {
                    listener.onKeyboardChanged(true);
                }
            }
        }
    }

    public void addKeyboardListener(KeyboardListener listener) {
        // Listeners are never removed, and adding the same one twice makes it be called twice.
        keyboardListeners.add(listener);
    }
}
