package com.naver.glink.android.sdk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that hands key events to a listener before the input method sees them, so that e.g.
 * BACK can be caught while the keyboard is up.
 */
public class PreImeKeyListeningEditText extends EditText {

    private View.OnKeyListener onKeyPreImeListener;

    public PreImeKeyListeningEditText(Context context) {
        super(context);
    }

    public PreImeKeyListeningEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreImeKeyListeningEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyPreImeListener(View.OnKeyListener listener) {
        this.onKeyPreImeListener = listener;
    }

    /**
     * The input method usually takes BACK to hide itself, so BACK is only seen here, before the
     * input method gets it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A listener that returns true consumes the event; false passes it on to the normal
        // handling, input method included.
        if (onKeyPreImeListener != null && onKeyPreImeListener.onKey(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
