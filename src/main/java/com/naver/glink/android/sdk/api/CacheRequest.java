/*
 * Wraps a Request factory with a one-entry cache matched by a string tag. execute either replays
 * the kept answer to the listener, or sends a fresh request through a wrapping listener that tags
 * and stores successful answers.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;

/**
 * Keeps the last answer of one request. A call whose key equals the tag of the kept answer is
 * answered from it; any other call asks the server and keeps the new answer under its key.
 */
public abstract class CacheRequest<T extends Response> {
    private T cachedResponse;

    public abstract Request<T> createRequest();

    public T getCachedResponse() {
        return cachedResponse;
    }

    public void setCachedResponse(T response) {
        this.cachedResponse = response;
    }

    public void execute(Activity activity, RequestListener<T> listener) {
        execute(activity, null, listener);
    }

    public void execute(Activity activity, final String key, final RequestListener<T> listener) {
        final T cached = cachedResponse;
        // TextUtils.equals counts two nulls as equal, so keyless calls reuse a keyless answer.
        // With an answer kept under "p1", a call with "p1" is replayed, while a call with "p2"
        // goes to the server.
        if (cached != null && TextUtils.equals(cached.getTag(), key)) {
            if (listener != null) {
                listener.onSuccess(cached);
                listener.onFinally(cached, null);
            }
            return;
        }

        // A new Request is made each time. The true flag stops this wrapper from showing a toast,
        // and failures never replace the kept answer.
        createRequest().execute(activity, new RequestListener<T>(true) {
            @Override
            public void onSuccess(T response) {
                // Tagged before it is stored, so the next call's key is compared against it.
                response.setTag(key);
                cachedResponse = response;
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void onFailure(T response, VolleyError error) {
                if (listener != null) {
                    listener.onFailure(response, error);
                }
            }

            @Override
            public void onFinally(T response, VolleyError error) {
                if (listener != null) {
                    listener.onFinally(response, error);
                }
            }
        });
    }
}
