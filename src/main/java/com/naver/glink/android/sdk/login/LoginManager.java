/*
 * Picks one of two login providers by a Korean flag and routes login, logout, login-state and
 * token queries through it. The OAuthLogin-based provider serves the Korean case and the NeoId
 * provider the other; the current choice comes from GlinkSdk.isKorean, while the methods taking a
 * korean flag let the caller pick explicitly. Most provider calls first make sure their SDK is
 * initialized, so callers need no separate init step. Logout also wipes WebView cookies and the
 * synced game user id, and entry points that take an activity or context treat null as a no-op,
 * false or a do-nothing handler.
 */
package com.naver.glink.android.sdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.login.LoginHandlers.LoginHandler;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.util.SdkPreferences;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.data.OAuthLoginState;

public class LoginManager {

    /**
     * The contract each login backend fulfils; the two instances below are the only ones used by
     * this class.
     */
    interface LoginProvider {
        LoginHandler createHandler(Activity activity, Glink.OnLoggedInListener listener);
        void ensureInitialized(Context context);
        void logout(Activity activity);
        boolean isLoggedIn(Context context);
        String getAccessToken();
        boolean needsTokenRefresh(Context context);
    }

    // 네이버 로그인 프로바이더
    static LoginProvider naverProvider = new LoginProvider() {
        @Override
        public void ensureInitialized(Context context) {
            // Init runs only while the library reports NEED_INIT, so repeated calls do not
            // re-init; the credentials come from the primary server config.
            OAuthLogin instance = OAuthLogin.getInstance();
            if (OAuthLoginState.NEED_INIT.equals(instance.getState(context))) {
                String clientId = GlinkSdk.getConfig().primaryServer.clientId;
                String clientSecret = GlinkSdk.getConfig().primaryServer.clientSecret;
                instance.init(context, clientId, clientSecret, "glink");
            }
        }

        @Override
        public LoginHandler createHandler(Activity activity, Glink.OnLoggedInListener listener) {
            return new NaverLoginHandler(activity, listener);
        }

        @Override
        public void logout(Activity activity) {
            // Each operation calls ensureInitialized first, so a call made before any initLogin
            // still finds the library configured.
            ensureInitialized(activity);
            OAuthLogin.getInstance().logout(activity);
        }

        @Override
        public boolean isLoggedIn(Context context) {
            ensureInitialized(context);
            // Only OK counts as logged in; a state that needs a token refresh gives false here and
            // is reported separately by needsTokenRefresh.
            return OAuthLoginState.OK == OAuthLogin.getInstance().getState(context);
        }

        @Override
        public String getAccessToken() {
            // Uses the SDK's current activity rather than a passed context, so with no current
            // activity the token is null.
            Activity activity = GlinkSdk.getCurrentActivity();
            if (activity == null) {
                return null;
            }
            return OAuthLogin.getInstance().getAccessToken(activity);
        }

        @Override
        public boolean needsTokenRefresh(Context context) {
            ensureInitialized(context);
            return OAuthLoginState.NEED_REFRESH_TOKEN == OAuthLogin.getInstance().getState(context);
        }
    };

    // NeoId 로그인 프로바이더
    static LoginProvider neoIdProvider = new LoginProvider() {
        @Override
        public void ensureInitialized(Context context) {
            // NeoId counts as initialized once it holds an app context; NEED_INIT means none has
            // been stored yet.
            NeoIdSdkManager.NeoIdTokenState tokenState = NeoIdSdkManager.getTokenState();
            if (NeoIdSdkManager.NeoIdTokenState.NEED_INIT == tokenState) {
                NeoIdSdkManager.init(context);
            }
        }

        @Override
        public LoginHandler createHandler(Activity activity, Glink.OnLoggedInListener listener) {
            return new NeoIdLoginHandler(activity, listener);
        }

        @Override
        public void logout(Activity activity) {
            ensureInitialized(activity);
            // Sent first, so that the server learns whose session ends.
            GRequests.logoutRequest().execute(activity, null);
            // Clearing the token and SNS code makes getTokenState return NEED_LOGIN afterwards.
            NeoIdSdkManager.clearToken();
        }

        @Override
        public boolean isLoggedIn(Context context) {
            ensureInitialized(context);
            return NeoIdSdkManager.NeoIdTokenState.OK == NeoIdSdkManager.getTokenState();
        }

        @Override
        public String getAccessToken() {
            return NeoIdSdkManager.getAccessToken();
        }

        @Override
        public boolean needsTokenRefresh(Context context) {
            // NeoId token states have no refresh case, so this is always false.
            return false;
        }
    };

    /**
     * Chosen again on each call, so a change of GlinkSdk.isKorean takes effect from the next call
     * on.
     */
    private static LoginProvider currentProvider() {
        return providerFor(GlinkSdk.isKorean());
    }

    private static LoginProvider providerFor(boolean korean) {
        // true selects the OAuthLogin provider, false the NeoId provider.
        return korean ? naverProvider : neoIdProvider;
    }

    /**
     * Only initializes the chosen provider; no login is started.
     */
    public static void initLogin(Activity activity, boolean korean) {
        if (activity == null) {
            return;
        }
        LoginProvider provider = providerFor(korean);
        provider.ensureInitialized(activity);
    }

    public static void login(Activity activity, Glink.OnLoggedInListener listener) {
        if (activity == null) {
            return;
        }
        LoginProvider provider = currentProvider();
        LoginHandler handler = provider.createHandler(activity, listener);
        // Started with no label set from here, so no confirm dialog is configured by this path.
        handler.start();
    }

    public static void loginWithProvider(Activity activity, boolean korean, Glink.OnLoggedInListener listener) {
        if (activity == null) {
            return;
        }
        LoginProvider provider = providerFor(korean);
        LoginHandler handler = provider.createHandler(activity, listener);
        handler.start();
    }

    /**
     * Returned for a null activity so callers can still chain setters and call start without null
     * checks; each method does nothing.
     */
    static LoginHandler noOpHandler = new LoginHandler() {
        @Override
        public void start() {
        }

        @Override
        public LoginHandler setLabelAndOptions(String label, DialogHelper.ConfirmDialogListener confirmListener) {
            return this;
        }

        @Override
        public LoginHandler setEnabled(boolean enabled) {
            return this;
        }
    };

    /**
     * Unlike login, the handler comes back unstarted, so the caller can set a label or disable it
     * before calling start.
     */
    public static LoginHandler requestLogin(Activity activity, Glink.OnLoggedInListener listener) {
        if (activity == null) {
            return noOpHandler;
        }
        LoginProvider provider = currentProvider();
        return provider.createHandler(activity, listener);
    }

    public static void logout(Activity activity) {
        if (activity == null) {
            return;
        }
        LoginProvider provider = currentProvider();
        // Provider logout runs first, then cookie and synced user id cleanup, so the WebView
        // session ends along with the provider session.
        provider.logout(activity);
        clearCookies(activity);
        SdkPreferences.setSyncedGameUserId(activity, null);
    }

    @SuppressWarnings("deprecation")
    private static void clearCookies(Context context) {
        // API 22 and up remove and flush through CookieManager directly; older versions wrap the
        // removal in a started CookieSyncManager and finish with sync to persist it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
            syncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
    }

    public static boolean isLoggedIn(Context context) {
        if (context == null) {
            return false;
        }
        return currentProvider().isLoggedIn(context);
    }

    public static boolean isLoggedInWith(Context context, boolean korean) {
        if (context == null) {
            return false;
        }
        return providerFor(korean).isLoggedIn(context);
    }

    /**
     * Uses the SDK's current activity as context; false when there is none.
     */
    public static boolean isCurrentLoggedIn() {
        if (GlinkSdk.getCurrentActivity() == null) {
            return false;
        }
        return currentProvider().isLoggedIn(GlinkSdk.getCurrentActivity());
    }

    public static boolean isCurrentLoggedInWith(boolean korean) {
        if (GlinkSdk.getCurrentActivity() == null) {
            return false;
        }
        return providerFor(korean).isLoggedIn(GlinkSdk.getCurrentActivity());
    }

    /**
     * No null check is needed here: the OAuthLogin provider returns null without a current
     * activity, and the NeoId provider reads its token store without initializing first.
     */
    public static String getAccessToken(boolean korean) {
        return providerFor(korean).getAccessToken();
    }

    /**
     * Only the OAuthLogin provider can answer true.
     */
    public static boolean needsTokenRefresh(Context context) {
        if (context == null) {
            return false;
        }
        return currentProvider().needsTokenRefresh(context);
    }
}
