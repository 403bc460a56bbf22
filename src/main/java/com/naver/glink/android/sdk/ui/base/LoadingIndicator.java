package com.naver.glink.android.sdk.ui.base;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The SDK's one blocking progress dialog. Only one is shown at a time; showing again replaces it,
 * and hiding when none is shown does nothing.
 */
public class LoadingIndicator {

    private static ProgressDialog dialog;

    public static void show(Context context, CharSequence message) {
        show(context, message, false);
    }

    /**
     * @param withProgress shows a 0..100 bar that addProgress moves forward
     */
    public static void show(Context context, CharSequence message, boolean withProgress) {
        // Drops any dialog already shown, so only one exists and no earlier one stays on screen
        // with no reference to close it.
        hide();

        dialog = new ProgressDialog(context);
        // Not cancelable, so only hide takes it away and the static field stays in step with what
        // is on screen.
        dialog.setCancelable(false);
        dialog.setMessage(message);
        if (withProgress) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setProgress(0);
        }
        dialog.show();
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static void addProgress(int progress) {
        if (dialog != null) {
            dialog.incrementProgressBy(progress);
        }
    }

    public static void hide() {
        if (dialog == null) {
            return;
        }

        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window of a finished activity is already gone.
        }
        // Cleared even when dismiss threw, so the next show or hide does not touch the dead
        // dialog.
        dialog = null;
    }
}
