/*
 * Runs the domestic login for the base handler and reports the outcome through onLoginResult. It
 * first makes sure the login provider is set up. It then either refreshes an expired token or
 * starts the library's interactive sign-in.
 */
package com.naver.glink.android.sdk.login;

import android.app.Activity;

import com.naver.glink.android.sdk.Glink;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

/**
 * Domestic login through the login library: a token that ran out is refreshed, otherwise the
 * library's sign-in runs.
 */
class NaverLoginHandler extends LoginHandlers.BaseLoginHandler {

    NaverLoginHandler(Activity activity, Glink.OnLoggedInListener listener) {
        super(activity, listener);
    }

    @Override
    void login(Activity activity) {
        // Initialization must come before the library's state is read below.
        LoginManager.naverProvider.ensureInitialized(activity);
        OAuthLogin oAuthLogin = OAuthLogin.getInstance();
        // A refresh is tried only when the state calls for it. A null refresh result falls through
        // to the full sign-in instead of reporting failure.
        if (OAuthLoginState.NEED_REFRESH_TOKEN == oAuthLogin.getState(activity)
                && oAuthLogin.refreshAccessToken(activity) != null) {
            onLoginResult(true);
            return;
        }

        // The library calls back with success or failure, which is passed on unchanged.
        oAuthLogin.startLogin(activity, new OAuthLogin.LoginCallback() {
            @Override
            public void onResult(boolean success) {
                onLoginResult(success);
            }
        });
    }
}
