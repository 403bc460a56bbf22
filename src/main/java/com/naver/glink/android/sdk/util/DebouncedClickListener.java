/*
 * Ignores any click within 1000 ms of the last accepted one and passes the rest to onSingleClick,
 * whose exceptions are printed and not rethrown.
 */
package com.naver.glink.android.sdk.util;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {

    private long lastClickTime;
    private static final long DOUBLE_CLICK_MIN_TIME_DELTA_MILLS = 1000;

    public abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < DOUBLE_CLICK_MIN_TIME_DELTA_MILLS) {
            return;
        }

        // The timestamp is taken before the handler runs, so even a handler that throws starts the
        // wait.
        lastClickTime = SystemClock.elapsedRealtime();

        try {
            onSingleClick(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
