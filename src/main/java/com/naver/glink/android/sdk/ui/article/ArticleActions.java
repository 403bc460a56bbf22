/*
 * Static helpers that an article screen calls to edit an article, delete it, or show its images in
 * a viewer. Editing first checks for a network connection and then pushes a write screen onto the
 * activity. Deleting runs in two passes: the first call asks the user to confirm, and the confirm
 * callback calls it again with confirmed set. Only then is the delete request sent, built by
 * `Requests` or `GRequests` depending on `GlinkSdk.isKorean()`. The image viewer is added under a
 * fixed fragment tag, so a second one is not opened while one is still attached.
 */
package com.naver.glink.android.sdk.ui.article;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.base.ActivityStateUtils;
import com.naver.glink.android.sdk.ui.base.ArticleEventListener;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.ui.widget.image.ImageViewerFragment;
import com.naver.glink.android.sdk.util.NetworkUtils;

import java.util.List;

/**
 * 게시물 관련 액션 헬퍼
 */
public class ArticleActions {

    static void editArticle(final Fragment fragment, int articleId) {
        // With no connection the method shows an alert and returns, so no write screen is built or
        // pushed.
        if (!NetworkUtils.isNetworkConnected(fragment.getActivity())) {
            DialogHelper.showAlert(fragment.getFragmentManager(),
                    fragment.getString(R.string.internet_not_connected_error));
            return;
        }

        WriteFragment writeFragment = WriteFragment.newInstance(WritingArticle.builder(-1, articleId).build());
        writeFragment.setFailureListener(new WriteFragment.OnWriteFailedListener() {
            @Override
            public void onWriteFailed(Responses.WriteArticleResponse response, VolleyError volleyError) {
                String errorMessage;
                // A transport error takes precedence and is shown as the not-connected message.
                // Otherwise the server's error message is read from the response, which is
                // expected to be non-null in that case.
                if (volleyError != null) {
                    errorMessage = fragment.getResources().getString(R.string.internet_not_connected_error);
                } else {
                    errorMessage = response.getError().errorMessage;
                }
                DialogHelper.showAlert(fragment.getFragmentManager(), errorMessage, new DialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming the alert goes back from the write screen that failed to load
                        // or save.
                        ActivityStateUtils.goBack(fragment.getActivity());
                    }
                });
            }
        });
        ActivityStateUtils.pushFragment(fragment.getActivity(), writeFragment);
    }

    static void deleteArticle(final Fragment fragment, final int articleNo, boolean confirmed) {
        // The first pass only shows the confirm dialog. The dialog's confirm callback re-enters
        // this method with confirmed set to true, so the request is sent only after the user
        // agrees.
        if (!confirmed) {
            DialogHelper.showConfirm(fragment.getFragmentManager(), fragment.getString(R.string.delete_confirm_message), new DialogHelper.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    deleteArticle(fragment, articleNo, true);
                }
            });
            return;

        } else {
            (GlinkSdk.isKorean() ? Requests.deleteArticleRequest(articleNo) : GRequests.deleteArticleRequest(articleNo))
                    .execute(fragment.getActivity(), new RequestListener(true) {

                // On success the tab stack is popped to its last child. The calling fragment gets
                // a `DeletedArticle` event only if it implements `ArticleEventListener`.
                public void handleSuccess(Responses.SuccessResponse response) {
                    TabNavigator.popToLastChild();

                    if (fragment instanceof ArticleEventListener) {
                        ((ArticleEventListener) fragment).onEvent(new DeletedArticle(articleNo));
                    }
                }

                public void handleFailure(Responses.SuccessResponse response, VolleyError error) {
                    // An alert is shown only when the server returned an error message. A failure
                    // with no response, or with no message, shows nothing here.
                    if (response != null && response.hasErrorMessage()) {
                        DialogHelper.showAlert(fragment.getFragmentManager(), response.getError().errorMessage);
                    }
                }

                // The listener callbacks receive the generic `Response` and cast it to
                // `SuccessResponse` before handing it to the typed handlers above.
                @Override
                public void onFailure(Response response, VolleyError error) {
                    handleFailure((Responses.SuccessResponse) response, error);
                }

                @Override
                public void onSuccess(Response response) {
                    handleSuccess((Responses.SuccessResponse) response);
                }
            });
        }
    }

    public static void showImageDialog(Activity activity, int imagePos, List<String> imageURLs) {
        FragmentManager fm = activity.getFragmentManager();
        // If a fragment tagged "image" is still attached, the call does nothing, so repeated taps
        // do not stack viewers.
        Fragment prevDialog = fm.findFragmentByTag("image");

        if (prevDialog != null) {
            return;
        }

        ImageViewerFragment dialog = ImageViewerFragment.newInstance(imagePos, imageURLs);

        fm.beginTransaction().add(dialog, "image").commit();
    }

    /**
     * Event payload sent to the article fragment after a delete, carrying the number of the
     * article that was removed.
     */
    public static class DeletedArticle extends BaseModel {
        public final int articleNo;

        DeletedArticle(int articleNo) {
            this.articleNo = articleNo;
        }
    }
}
