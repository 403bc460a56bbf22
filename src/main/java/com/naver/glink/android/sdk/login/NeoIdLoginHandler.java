package com.naver.glink.android.sdk.login;

import android.app.Activity;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;

/**
 * Global login: the in-app browser opens the login page, and its finish address brings the token.
 */
class NeoIdLoginHandler extends LoginHandlers.BaseLoginHandler {

    NeoIdLoginHandler(Activity activity, Glink.OnLoggedInListener listener) {
        super(activity, listener);
    }

    @Override
    void login(Activity activity) {
        // Set up on every login, before the browser opens. The browser's outcome goes on to
        // onLoginResult.
        LoginManager.neoIdProvider.ensureInitialized(activity);
        NeoIdSdkManager.login(activity, new Glink.OnLoggedInListener() {
            @Override
            public void onLoggedIn(boolean success) {
                onLoginResult(success);
            }
        });
    }
}
