/*
 * Confirm listener that, when the dialog is confirmed, asks its WriteArticleCallback to open the
 * profile join screen.
 */
package com.naver.glink.android.sdk;

import android.content.DialogInterface;

import com.naver.glink.android.sdk.ui.DialogHelper;

class JoinDialogListener extends DialogHelper.ConfirmDialogListener {

    final WriteArticleCallback callback;

    JoinDialogListener(WriteArticleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onConfirm(DialogInterface dialog, int which) {
        callback.showProfileJoin();
    }
}
