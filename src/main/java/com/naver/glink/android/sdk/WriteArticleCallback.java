/*
 * Handles a failed article post from the write screen by choosing a dialog from the server's
 * error. A missing response or error gets a connection alert. A join-required error gets a confirm
 * dialog, and its confirm opens the profile join screen through JoinDialogListener. After a
 * completed join the write screen reopens with the article it was first opened with.
 */
package com.naver.glink.android.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.profile.ProfileFragmentFactory;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;

final class WriteArticleCallback
        implements WriteFragment.OnWriteFailedListener {

    final Activity activity;
    final WritingArticle article;

    WriteArticleCallback(Activity activity, WritingArticle article) {
        this.activity = activity;
        this.article = article;
    }

    @Override
    public void onWriteFailed(Responses.WriteArticleResponse response, VolleyError error) {
        // A null response and a response without an error both count as a connection problem; the
        // Volley error is not examined.
        if (response == null || response.getError() == null) {
            DialogHelper.showAlert(activity.getFragmentManager(), activity.getString(R.string.internet_not_connected_error));
            return;
        }

        if (response.getError().isNeedJoinError()) {
            DialogHelper.showConfirm(activity.getFragmentManager(), response.getError().errorMessage,
                    new JoinDialogListener(this));

            // The SDK screen is detached right away, while the confirm dialog stays on the
            // activity's own fragment manager.
            GlinkSdk.detachGlinkSafely(activity);
        } else {
            // Any other server error shows its message, and the SDK screen is detached only when
            // the alert is clicked.
            DialogHelper.showAlert(activity.getFragmentManager(),
                    response.getError().errorMessage, new DialogHelper.ConfirmDialogListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlinkSdk.detachGlinkSafely(activity);
                        }
                    });
        }
    }

    void showProfileJoin() {
        ProfileFragmentFactory profileFragment = ProfileFragmentFactory.newInstance(true);
        profileFragment.setOnJoinListener(new ProfileFragmentFactory.JoinListener() {
            @Override
            public void onJoinResponse(Responses.JoinResponse response) {
                // A pending application only shows a toast. A completed join detaches the SDK
                // screen and reopens the write screen with the original article.
                if (response.isApply) {
                    Toast.makeText(activity, R.string.waiting_join_apply_message, Toast.LENGTH_LONG).show();
                } else {
                    GlinkSdk.detachGlinkSafely(activity);
                    GlinkSdk.showWriteScreen(activity, article);
                }
            }
        });

        GlinkSdk.showGlink(activity, profileFragment, true);
    }
}
