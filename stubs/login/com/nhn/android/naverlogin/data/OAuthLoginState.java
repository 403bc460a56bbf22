package com.nhn.android.naverlogin.data;

/*
 * Stand-in for the login library com.nhn.android.naverlogin, not the real one: no registry serves
 * that library, so this plain version lets the SDK's login code run.
 */

/**
 * Where a login stands: not set up yet, no token, a valid token, or a token that ran out and must
 * be refreshed.
 */
public enum OAuthLoginState {
    NEED_INIT,
    NEED_LOGIN,
    OK,
    NEED_REFRESH_TOKEN
}
