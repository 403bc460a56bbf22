package com.naver.glink.android.sdk.ui.base;

import android.app.ListFragment;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's list screens (layouts with @android:id/list): receives bus events while
 * resumed, posts events, hides the keyboard, and shows load errors as a toast that onLoaded takes
 * back.
 */
public class BaseListFragment extends ListFragment {

    private Toast errorToast;
    private final List<Runnable> pendingOnResume = new ArrayList<>();

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getBus().register(this);

        // The list is copied and cleared before running, so runnables that queue more work do not
        // change the list being walked. Runnables run in the order added.
        List<Runnable> pending = new ArrayList<>(pendingOnResume);
        pendingOnResume.clear();
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }

    /**
     * Runs now when resumed, else at the next onResume.
     */
    public void runWhenResumed(Runnable runnable) {
        if (isResumed()) {
            runnable.run();
        } else {
            // Each runnable queued here runs once, at the next onResume.
            pendingOnResume.add(runnable);
        }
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
     * Reloads the list; screens that load data override it.
     */
    public void refresh() {
    }

    /**
     * Shows the response's error message, or the network error when it has none.
     */
    public void showResponseError(Response response) {
        if (getActivity() == null) {
            return;
        }
        // This cancels any earlier error toast, so only one error toast is shown at a time.
        onLoaded();
        errorToast = Toast.makeText(getActivity(), response != null && response.hasErrorMessage()
                ? response.getError().errorMessage : getString(R.string.network_error), Toast.LENGTH_SHORT);
        errorToast.show();
    }

    /**
     * A load succeeded: an error still on screen is taken back.
     */
    public void onLoaded() {
        if (errorToast != null) {
            errorToast.cancel();
            errorToast = null;
        }
    }

    public void hideKeyboard() {
        if (getView() != null) {
            hideKeyboardFrom(getView());
        }
    }

    public void hideKeyboardFrom(View view) {
        // Does nothing when detached or when no view is given.
        if (getActivity() == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
