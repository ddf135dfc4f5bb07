/*
 * The back key is reported to the listener only when it is released. The event then still goes
 * through the normal pre-IME handling, so the keyboard behaves as usual.
 */
package com.melsavio.browser_lite.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 重写OnKeyPreIme，监听后退按键
 */
public class FastSearchEditText extends EditText {

    /**
     * Optional; when it is null, back presses are handled only by the default behavior.
     */
    private BackKeyListener backKeyListener;

    public FastSearchEditText(Context context) {
        this(context, null);
    }

    public FastSearchEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastSearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != backKeyListener) {
                backKeyListener.onBackKey();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnKeyPreImeForBackListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    /**
     * Package-private, so only classes in this package can supply a back-key handler.
     */
    interface BackKeyListener {
        void onBackKey();
    }
}
