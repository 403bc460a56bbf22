/*
 * Each execute builds a fresh inner Volley call that snapshots the builder's URL, headers and
 * body, tags it with the activity and adds it to the shared queue. Parsing runs in
 * parseNetworkResponse. The success and error paths both meet in deliver, which either starts a
 * login and resends or hands the outcome to finish. finish calls onSuccess or onFailure and then
 * onFinally on the caller's listener.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.login.LoginManager;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.Multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * One API call sent through the SDK's Volley queue; the answer is parsed into the builder's
 * response class (JSON, or XML with a parser) and handed to a {@link RequestListener} on the main
 * thread. An answer whose error asks for a login starts the login and, once it succeeds, sends the
 * call once more.
 */
public class Request<T extends Response> {
    private static final String LOG_TAG = "GlinkRequest";
    /**
     * One Gson is shared by every request; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();

    private final Builders.Builder builder;
    private final XmlNetworkResponseParser xmlParser;
    /**
     * Read only when execute builds a call, so a change affects later sends only.
     */
    private int timeoutMs;
    private boolean retryLoginError = true;
    /**
     * Holds only the latest send, so cancel after a login resend stops the resent call.
     */
    private com.android.volley.Request<T> call;

    public Request(Builders.Builder builder, int timeoutMs) {
        this(builder, timeoutMs, null);
    }

    public Request(Builders.Builder builder, int timeoutMs, XmlNetworkResponseParser xmlParser) {
        this.builder = builder;
        this.timeoutMs = timeoutMs;
        this.xmlParser = xmlParser;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public void setRetryLoginError(boolean retryLoginError) {
        this.retryLoginError = retryLoginError;
    }

    public String getUrl() {
        return builder.getUrl();
    }

    public Map<String, String> getHeaders() {
        return builder.headers();
    }

    public void execute(Activity activity, RequestListener<T> listener) {
        execute(activity, 0, listener);
    }

    /**
     * @param retryCount how many times this call was sent again after a login; a login is asked
     *                   for only on the first try
     */
    public void execute(final Activity activity, final int retryCount, final RequestListener<T> listener) {
        call = new Call(activity, retryCount, listener);
        // Tagging by activity lets cancelAllRequests drop every call of that activity at once.
        call.setTag(activity);
        call.setShouldCache(false);
        // No Volley retries: a timeout fails at once, and the login path is the only resend.
        call.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyQueue.getInstance(activity).getRequestQueue().add(call);
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    public static void cancelAllRequests(Activity activity) {
        VolleyQueue.getInstance(activity).getRequestQueue().cancelAll(activity);
    }

    @SuppressWarnings("unchecked")
    T parse(byte[] data) throws Exception {
        if (xmlParser != null) {
            return (T) xmlParser.parse(data, builder.responseClass);
        }
        T response = (T) GSON.fromJson(new String(data, "UTF-8"), builder.responseClass);
        // Gson yields null for an empty body, so a blank instance from the no-argument constructor
        // takes its place. It counts as success when its error is null.
        return response != null ? response : (T) builder.responseClass.newInstance();
    }

    private void deliver(final Activity activity, final int retryCount, final RequestListener<T> listener,
            final T response, final VolleyError error) {
        // An answer with an error object fails even if the HTTP status was fine.
        boolean failed = error != null || response == null || response.getError() != null;
        // All of these must hold. The resend uses retryCount 1, so a second login error goes
        // straight to finish and a call logs in at most once.
        if (failed && retryLoginError && retryCount == 0 && activity != null
                && response != null && response.getError() != null && response.getError().isLoginError()) {
            LoginManager.login(activity, new Glink.OnLoggedInListener() {
                @Override
                public void onLoggedIn(boolean success) {
                    if (success) {
                        // The same listener is passed on, so it still hears exactly one outcome.
                        execute(activity, retryCount + 1, listener);
                    } else {
                        // A refused login reports the first answer and its error as a failure.
                        finish(listener, response, error, true);
                    }
                }
            });
            return;
        }
        finish(listener, response, error, failed);
    }

    private void finish(RequestListener<T> listener, T response, VolleyError error, boolean failed) {
        // With no listener the outcome is dropped; otherwise onFinally always follows the other
        // callback.
        if (listener == null) {
            return;
        }
        if (failed) {
            listener.onFailure(response, error);
        } else {
            listener.onSuccess(response);
        }
        listener.onFinally(response, error);
    }

    private class Call extends com.android.volley.Request<T> {
        private final Activity activity;
        private final int retryCount;
        private final RequestListener<T> listener;
        /**
         * Taken when the call is sent, so a token cleared right after still goes with it.
         */
        private final Map<String, String> headers = builder.headers();
        private Multipart multipart;

        Call(Activity activity, int retryCount, RequestListener<T> listener) {
            // No Volley error listener is given because deliverError is overridden instead. The
            // URL is fixed here from the builder.
            super(builder.method, builder.getUrl(), null);
            this.activity = activity;
            this.retryCount = retryCount;
            this.listener = listener;
            // Any non-null parts list, even an empty one, makes the body multipart.
            if (builder.parts != null) {
                multipart = new Multipart();
                for (AbstractPart part : builder.parts) {
                    multipart.add(part);
                }
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return multipart != null ? multipart.getContentType()
                    : "application/x-www-form-urlencoded; charset=UTF-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            try {
                if (multipart != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    multipart.write(out);
                    return out.toByteArray();
                }
                // No parameters means no body; otherwise the form body uses the same encoding as
                // the query string.
                if (builder.parameters == null || builder.parameters.isEmpty()) {
                    return null;
                }
                return RequestHelper.makeQueryString(builder.parameters).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                // getBody may throw only AuthFailureError, so encoding and write failures are
                // wrapped in it.
                throw new AuthFailureError(e.toString());
            } catch (IOException e) {
                throw new AuthFailureError(e.toString());
            }
        }

        @Override
        protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse networkResponse) {
            try {
                // No cache entry is given, which agrees with caching being switched off.
                return com.android.volley.Response.success(parse(networkResponse.data), null);
            } catch (Exception e) {
                // A ParseError made from an exception carries no network answer, so deliverError
                // will not try to parse again.
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T response) {
            deliver(activity, retryCount, listener, response, null);
        }

        @Override
        public void deliverError(VolleyError error) {
            T response = null;
            // An error answer may still carry a body that says why.
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    response = parse(error.networkResponse.data);
                } catch (Exception e) {
                    // The body is dropped and the response stays null, so the failure is reported
                    // with the Volley error alone.
                    Log.d(LOG_TAG, "unreadable error answer: " + e);
                }
            }
            deliver(activity, retryCount, listener, response, error);
        }
    }
}
