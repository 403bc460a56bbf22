package com.nhn.android.naverlogin;

/*
 * Stand-in for the login library com.nhn.android.naverlogin, not the real one: no registry serves
 * that library, so this plain version lets the SDK's login code run. Its login talks to no
 * service: it makes up a token (a random UUID), which the replacement server takes as a user
 * identity, and keeps its state and token in the app's SharedPreferences.
 */

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nhn.android.naverlogin.data.OAuthLoginState;

import java.util.UUID;

public class OAuthLogin {
    private static final String PREFS_NAME = "naverLoginStandIn";
    private static final String CLIENT_ID_KEY = "client_id";
    private static final String CLIENT_SECRET_KEY = "client_secret";
    private static final String CLIENT_NAME_KEY = "client_name";
    private static final String ACCESS_TOKEN_KEY = "access_token";
    private static final String REFRESH_TOKEN_KEY = "refresh_token";
    private static final String EXPIRES_AT_KEY = "expires_at";
    private static final long DEFAULT_TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private static OAuthLogin instance;
    private static boolean cancelLogin;
    private static long tokenLifetimeMs = DEFAULT_TOKEN_LIFETIME_MS;

    /**
     * Told the outcome of a login: true once a token is issued, false when it was cancelled.
     */
    public interface LoginCallback {
        void onResult(boolean success);
    }

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    /**
     * Makes the next logins end as cancelled by the user (true) or as signed in (false, the
     * default).
     */
    public static void setCancelLogin(boolean cancel) {
        cancelLogin = cancel;
    }

    /**
     * How long an issued token stays valid; after that the state is NEED_REFRESH_TOKEN.
     */
    public static void setTokenLifetime(long millis) {
        tokenLifetimeMs = millis;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        getPrefs(context)
                .edit()
                .putString(CLIENT_ID_KEY, clientId)
                .putString(CLIENT_SECRET_KEY, clientSecret)
                .putString(CLIENT_NAME_KEY, clientName)
                .apply();
    }

    public OAuthLoginState getState(Context context) {
        SharedPreferences prefs = getPrefs(context);
        if (TextUtils.isEmpty(prefs.getString(CLIENT_ID_KEY, null))) {
            return OAuthLoginState.NEED_INIT;
        }
        if (TextUtils.isEmpty(prefs.getString(ACCESS_TOKEN_KEY, null))) {
            return OAuthLoginState.NEED_LOGIN;
        }
        if (System.currentTimeMillis() >= prefs.getLong(EXPIRES_AT_KEY, 0)) {
            return OAuthLoginState.NEED_REFRESH_TOKEN;
        }
        return OAuthLoginState.OK;
    }

    /**
     * Signs in: issues a new token and reports success, or reports a cancel when set so. The result
     * arrives on the main thread after the call returns, as a login screen's would.
     */
    public void startLogin(Activity activity, final LoginCallback callback) {
        // The real library signs in through startOauthLoginActivity, which shows a login screen;
        // here no screen opens and nothing is sent.
        final Context context = activity.getApplicationContext();
        final boolean cancelled = cancelLogin || getState(context) == OAuthLoginState.NEED_INIT;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!cancelled) {
                    issueToken(context, UUID.randomUUID().toString(), UUID.randomUUID().toString());
                }
                if (callback != null) {
                    callback.onResult(!cancelled);
                }
            }
        });
    }

    /**
     * Renews the stored access token's lifetime; returns it, or null when there is no refresh
     * token. The token stays the same, as the replacement server takes a token for its user.
     */
    public String refreshAccessToken(Context context) {
        // Unlike the real library, whose refresh is a network call that must not run on the main
        // thread, this one only reads and writes SharedPreferences.
        String refreshToken = getPrefs(context).getString(REFRESH_TOKEN_KEY, null);
        if (TextUtils.isEmpty(refreshToken)) {
            return null;
        }
        issueToken(context, getAccessToken(context), refreshToken);
        return getAccessToken(context);
    }

    public String getAccessToken(Context context) {
        return getPrefs(context).getString(ACCESS_TOKEN_KEY, null);
    }

    public void logout(Context context) {
        getPrefs(context)
                .edit()
                .remove(ACCESS_TOKEN_KEY)
                .remove(REFRESH_TOKEN_KEY)
                .remove(EXPIRES_AT_KEY)
                .apply();
    }

    private void issueToken(Context context, String accessToken, String refreshToken) {
        getPrefs(context)
                .edit()
                .putString(ACCESS_TOKEN_KEY, accessToken)
                .putString(REFRESH_TOKEN_KEY, refreshToken)
                .putLong(EXPIRES_AT_KEY, System.currentTimeMillis() + tokenLifetimeMs)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
