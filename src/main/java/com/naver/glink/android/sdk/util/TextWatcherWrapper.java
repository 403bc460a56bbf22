/*
 * TextWatcher that forwards each callback to an optional delegate; built with the no-argument
 * constructor, every callback does nothing, so a subclass can override only the callbacks it
 * needs.
 */
package com.naver.glink.android.sdk.util;

import android.text.Editable;
import android.text.TextWatcher;

public class TextWatcherWrapper implements TextWatcher {
    /**
     * Null when built without a watcher; each callback checks it before forwarding.
     */
    private final TextWatcher delegate;

    public TextWatcherWrapper() {
        this.delegate = null;
    }

    public TextWatcherWrapper(TextWatcher watcher) {
        this.delegate = watcher;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        if (delegate != null) {
            delegate.beforeTextChanged(charSequence, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (delegate != null) {
            delegate.onTextChanged(charSequence, start, before, count);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if (delegate != null) {
            delegate.afterTextChanged(editable);
        }
    }
}
