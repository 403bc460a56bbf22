package com.naver.glink.android.sdk.ui.base;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.StringRes;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.util.BusProvider;

/**
 * Base of the SDK's plain screens: receives bus events while resumed, posts events, and shows
 * load errors as a toast that hideError takes back.
 */
public class BaseFragment extends Fragment {

    private Toast errorToast;

    @Override
    public void onResume() {
        super.onResume();
        // Register and unregister follow resume and pause. Events posted while paused never reach
        // this screen.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    public void postEvent(Object event) {
        BusProvider.getBus().post(event);
    }

    /**
     * Reloads the screen's data; screens that load data override it.
     */
    public void refresh() {
    }

    /**
     * Shows the response's error message, or the network error when it has none.
     */
    public void showError(Response response) {
        // getString needs an attached fragment, so a detached screen shows nothing.
        if (getActivity() == null) {
            return;
        }
        // A null response, or one without a message, falls back to the network error text.
        showErrorText(response != null && response.hasErrorMessage()
                ? response.getError().errorMessage : getString(R.string.network_error));
    }

    public void showErrorMessage(@StringRes int messageRes) {
        if (getActivity() == null) {
            return;
        }
        showErrorText(getString(messageRes));
    }

    private void showErrorText(String message) {
        // The previous toast is cancelled first, so only the latest error stays on screen.
        hideError();
        errorToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
        errorToast.show();
    }

    public void hideError() {
        if (errorToast != null) {
            errorToast.cancel();
            errorToast = null;
        }
    }

    /**
     * Leaves the screen as it was before any input: the keyboard and any error go away.
     */
    public void resetViewState() {
        hideError();
        // The error goes even when detached. Hiding the keyboard needs the view's window token.
        if (getActivity() == null || getView() == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Hands the video url to a player app.
     */
    public void playVideo(String url) {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showErrorMessage(R.string.video_error_message);
        }
    }
}
