/*
 * Keeps the NeoId login state: an application context for the token store and the one listener
 * waiting for a login result. login fetches the connections info, builds the login page URL with
 * its finish path and opens NeoIdInAppBrowserActivity. The browser then either calls requestToken
 * with the finish URL or, when closed without a result, calls notifyLoggedIn(false). requestToken
 * reads a JSON login response, stores the token and SNS code on success and ends in
 * notifyLoggedIn, which calls and clears the waiting listener. init has to run before the token
 * calls, since they all use the stored context.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.VolleyQueue;
import com.naver.glink.android.sdk.util.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

public class NeoIdSdkManager {

    private static String logTag = NeoIdSdkManager.class.getSimpleName();
    /**
     * Application context rather than the activity, so this static field holds no activity; null
     * until init.
     */
    private static Context appContext;
    /**
     * Only one login waits at a time: a new openLoginPage replaces an earlier listener without
     * calling it.
     */
    private static Glink.OnLoggedInListener pendingListener;

    public enum NeoIdTokenState {
        NEED_INIT,
        NEED_LOGIN,
        OK
    }

    public static String getVersion() {
        return "0.1.11";
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void clearListener() {
        pendingListener = null;
    }

    public static NeoIdTokenState getTokenState() {
        // The state comes only from the stored context and token; an empty token counts as not
        // logged in.
        if (null == appContext) {
            return NeoIdTokenState.NEED_INIT;
        } else if (TextUtils.isEmpty(NeoIdTokenStore.getToken(appContext))) {
            return NeoIdTokenState.NEED_LOGIN;
        } else {
            return NeoIdTokenState.OK;
        }
    }

    public static String getAccessToken() {
        return NeoIdTokenStore.getToken(appContext);
    }

    public static void clearToken() {
        // Empty values, which getTokenState reads as NEED_LOGIN.
        NeoIdTokenStore.setToken(appContext, "");
        NeoIdTokenStore.setSnsCode(appContext, "");
    }

    public static void login(final Activity activity, final Glink.OnLoggedInListener listener) {
        // With no network a toast is shown and the listener is never called.
        if (!NetworkUtils.isNetworkConnected(activity)) {
            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Only onSuccess is overridden here, so the login page opens only after a successful
        // connections response.
        CacheRequests.connectionsRequest.execute(activity, new RequestListener() {
            @Override
            public void onSuccess(Response response) {
                handleConnections((GResponses.ConnectionsResponse) response);
            }

            private void handleConnections(GResponses.ConnectionsResponse response) {
                openLoginPage(activity, listener, response);
            }
        });
    }

    private static void openLoginPage(Activity activity, Glink.OnLoggedInListener listener, GResponses.ConnectionsResponse response) {
        // Stored before the browser starts, so the browser's finish or requestToken can reach it
        // later.
        pendingListener = listener;

        Map<String, String> params = new HashMap<String, String>();
        params.put("cafeId", String.valueOf(GlinkSdk.getConfig().secondaryServer.cafeId));
        // channelId is sent only for a valid channel.
        if (CacheRequests.getChannelId() != Responses.Channel.INVALID_CHANNEL_ID) {
            params.put("channelId", String.valueOf(CacheRequests.getChannelId()));
        }
        params.put("clientId", GlinkSdk.getConfig().secondaryServer.clientId);
        params.put("timeZoneId", RequestHelper.getTimeZoneId());
        params.put("langCode", RequestHelper.getLangCode());
        String queryString = RequestHelper.makeQueryString(params);
        String loginPath = response.optional.apis.getLogin();
        String finishPath = response.optional.apis.finish_path;
        // Example: login path /login with cafeId 1 gives /login?cafeId=1&... with the rest of the
        // parameters in the order makeQueryString produces.
        String loginUrl = loginPath + "?" + queryString;

        Intent intent = new Intent(activity, NeoIdInAppBrowserActivity.class);
        intent.putExtra(NeoIdInAppBrowserActivity.IntentExtras.URL, loginUrl);
        // The browser matches this path against each navigation to spot the end of the login.
        intent.putExtra(NeoIdInAppBrowserActivity.IntentExtras.FINISH_URL, finishPath);
        activity.startActivity(intent);
    }

    /**
     * uri is the finish URL caught by the browser; a GET on it returns the login result as JSON.
     */
    static void requestToken(String uri) {
        Request stringGet = new StringRequest(uri, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            private void handleResponse(String response) {
                try {
                    Gson gson = new GsonBuilder().create();
                    GResponses.LoginResponse loginResponse = gson.fromJson(response,
                                                                           GResponses.LoginResponse.class);
                    if (loginResponse.isSuccess()) {
                        String token = loginResponse.rtn_data.token;
                        // A success without a token still reports success but leaves the stored
                        // token untouched.
                        if (!TextUtils.isEmpty(token)) {
                            NeoIdTokenStore.setToken(appContext, token);
                            NeoIdTokenStore.setSnsCode(appContext, loginResponse.rtn_data.sns_cd);
                        }
                    }
                    notifyLoggedIn(loginResponse.isSuccess());
                } catch (Exception e) {
                    Log.e(logTag, "exception: " + e);
                    notifyLoggedIn(false);
                }
            }
        }, error -> notifyLoggedIn(false));

        // Uses appContext, so init must have run before this.
        VolleyQueue.getInstance(appContext).getRequestQueue().add(stringGet);
    }

    static void notifyLoggedIn(boolean success) {
        // Clearing after the call means each login reports at most once; later calls do nothing.
        if (pendingListener != null) {
            pendingListener.onLoggedIn(success);
            pendingListener = null;
        }
    }
}
