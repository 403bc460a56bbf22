package com.naver.glink.android.sdk.api.listener;

import android.app.Activity;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.Response;

/**
 * Callbacks of a request. onFinally follows onSuccess or onFailure on every path.
 */
public abstract class RequestListener<T extends Response> {
    /**
     * true when the listener shows failures itself; otherwise a failure is shown as a toast.
     */
    private final boolean handlesFailure;

    /**
     * With the no-argument constructor, failures are shown as a toast.
     */
    public RequestListener() {
        this(false);
    }

    public RequestListener(boolean handlesFailure) {
        this.handlesFailure = handlesFailure;
    }

    public void onSuccess(T response) {
    }

    public void onFailure(T response, VolleyError error) {
        Activity activity = GlinkSdk.getCurrentActivity();
        // Without a current activity the failure is not shown at all.
        if (handlesFailure || activity == null) {
            return;
        }
        // A null response, as after a transport error, falls back to the network_error string.
        String message = response != null && response.hasErrorMessage()
                ? response.getError().errorMessage : activity.getString(R.string.network_error);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void onFinally(T response, VolleyError error) {
    }
}
