/*
 * Checks both login paths and what depends on them. Domestic login goes through the OAuthLogin
 * stub. Global login goes through NeoIdInAppBrowserActivity: the test builds it from the started
 * intent and redirects its WebView to the stub server's finish address. Login results reach
 * results through the listener that startLogin sets. Logging out must clear the token on the
 * server. Further tests cover the game user id sync counted in the Volley queue, token refresh,
 * failed logins, and the login asks shown by the write and comment screens.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.naver.glink.android.sdk.api.request.VolleyQueue;
import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.login.neoid.NeoIdInAppBrowserActivity;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.ui.article.CommentFragment;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LoginTest extends SdkTestBase {
    /**
     * Each startLogin clears the list, so get(0) is the answer to the latest login.
     */
    private final List<Boolean> results = new ArrayList<>();
    /**
     * The number of /glinkUsers requests still queued when the listener ran.
     */
    private int syncsSentAtLogin;

    /** Glink.login; the listener's answer goes to results, with how many game user syncs were sent. */
    private void startLogin() {
        results.clear();
        Glink.login(game, success -> {
            syncsSentAtLogin = syncsInFlight();
            results.add(success);
        });
    }

    private boolean login() {
        startLogin();
        until(() -> !results.isEmpty());
        // Blocks until the listener answers and returns its success flag.
        return results.get(0);
    }

    /** /glinkUsers calls sent and not yet answered on the main thread. */
    private int syncsInFlight() {
        // A one-element array lets the lambda change the count.
        int[] count = {0};
        // The filter answers false for every request, so nothing is cancelled. cancelAll serves
        // only to visit each request in the queue.
        VolleyQueue.getInstance(game).getRequestQueue().cancelAll(request -> {
            count[0] += request.getUrl().contains("/glinkUsers") ? 1 : 0;
            return false;
        });
        return count[0];
    }

    /** The member's own profile as the SDK shows it to the logged-in user. */
    private void showsProfileOf(String nickname) {
        // Waits for the nickname, then stops and waits for the SDK to close, so the next step
        // starts with no SDK screen.
        Glink.startProfile(game);
        until(() -> shows(nickname));
        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));
    }

    @Test
    public void domesticLoginSignsRequestsAndLogoutEndsIt() {
        assertFalse(Glink.isLogin(game));
        assertTrue(login());
        assertTrue(Glink.isLogin(game));
        // The server maps the token of this login to alice, so her profile shows only if requests
        // carry that token.
        community.createUser("alice", OAuthLogin.getInstance().getAccessToken(game));
        community.join(CAFE_ID, "alice", "Alice");
        showsProfileOf("Alice");

        String token = NeoIdSdkManager.getAccessToken();
        Glink.logout(game);
        // After logout the server no longer knows the token.
        until(() -> !Glink.isLogin(game) && community.userForToken(token) == null);
    }

    /** Global: the in-app browser that the SDK started, opened as the platform would. */
    private NeoIdInAppBrowserActivity browser() {
        // The started activity is only recorded, so the test takes its intent and builds the
        // browser itself.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(NeoIdInAppBrowserActivity.class, intent).setup().get();
    }

    private NeoIdInAppBrowserActivity openBrowser() {
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        startLogin();
        return browser();
    }

    /** The login page redirects to its finish address, as the page does once the user signed in. */
    private void signIn(NeoIdInAppBrowserActivity browser, String finishUrl) {
        WebView webView = Screens.find(browser.getWindow().getDecorView(), WebView.class);
        // The finish address is handed straight to the WebView client, as a redirect from the page
        // would be.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, finishUrl);
    }

    @Test
    public void globalLoginThroughTheBrowserSignsRequestsAndLogoutClearsIt() {
        NeoIdInAppBrowserActivity browser = openBrowser();
        WebView webView = Screens.find(browser.getWindow().getDecorView(), WebView.class);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The login page is on the stub server and names the cafe.
        assertTrue(page, page.startsWith(server.baseUrl() + "/login?"));
        assertTrue(page, page.contains("cafeId=" + CAFE_ID));

        community.join(CAFE_ID, "alice", "Alice");
        signIn(browser, server.loginFinishUrl("alice"));
        until(() -> !results.isEmpty());
        assertTrue(results.get(0));
        // A successful sign-in closes the browser.
        assertTrue(browser.isFinishing());
        assertTrue(Glink.isLogin(game));
        showsProfileOf("Alice");

        String token = NeoIdSdkManager.getAccessToken();
        Glink.logout(game);
        until(() -> !Glink.isLogin(game) && community.userForToken(token) == null);
    }

    @Test
    public void aTokenLoginBrowserHandsTheFinishAddressBackWithoutFailingTheLogin() {
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        startLogin();
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        // With FROM_TOKEN_LOGIN set, the browser returns the finish address in its result and
        // leaves the login listener uncalled.
        Intent intent = shadowOf(game).getNextStartedActivity()
                .putExtra(NeoIdInAppBrowserActivity.IntentExtras.FROM_TOKEN_LOGIN, true);
        NeoIdInAppBrowserActivity browser = Robolectric.buildActivity(NeoIdInAppBrowserActivity.class, intent).setup().get();
        String finish = server.loginFinishUrl("alice");
        signIn(browser, finish);
        until(() -> true);
        assertTrue(browser.isFinishing());
        assertEquals(finish, shadowOf(browser).getResultIntent().getStringExtra(NeoIdInAppBrowserActivity.IntentExtras.URL));
        assertTrue(results.isEmpty());
    }

    @Test
    public void gameUserIdIsSentOnceLoggedInOnlyOnceAndAnEmptyIdClearsIt() {
        Glink.syncGameUserId(game, "hero-1");
        // An id synced before login sends nothing yet.
        assertEquals(0, syncsInFlight());
        assertTrue(login());
        // One sync is sent, already queued when the listener runs.
        assertEquals(1, syncsSentAtLogin);
        until(() -> community.glinkUsers().containsValue("hero-1"));
        until(() -> syncsInFlight() == 0);

        // Syncing the same id again sends nothing.
        Glink.syncGameUserId(game, "hero-1");
        assertEquals(0, syncsInFlight());

        Glink.logout(game);
        until(() -> !Glink.isLogin(game));
        Glink.syncGameUserId(game, "hero-2");
        // The empty id clears the pending "hero-2", so the next login sends no sync.
        Glink.syncGameUserId(game, "");
        assertTrue(login());
        assertEquals(0, syncsSentAtLogin);
    }

    @Test
    public void anExpiredTokenIsRefreshedForTheSameUserAtTheNextLogin() {
        // A lifetime of 0 expires the token at once, so the SDK needs a refresh and does not count
        // as logged in.
        OAuthLogin.setTokenLifetime(0);
        assertTrue(login());
        community.createUser("alice", OAuthLogin.getInstance().getAccessToken(game));
        community.join(CAFE_ID, "alice", "Alice");
        assertTrue(LoginManager.needsTokenRefresh(game));
        assertFalse(Glink.isLogin(game));

        OAuthLogin.setTokenLifetime(3600000);
        // The interactive login is set to cancel, yet this login must succeed by refreshing the
        // token, still for alice.
        OAuthLogin.setCancelLogin(true);
        assertTrue(login());
        assertTrue(Glink.isLogin(game));
        showsProfileOf("Alice");
    }

    @Test
    public void aCancelledLoginARefusedCodeOrAClosedBrowserEndsTheLoginAsFailed() {
        OAuthLogin.setCancelLogin(true);
        assertFalse(login());
        assertFalse(Glink.isLogin(game));

        // The server refuses the code "unknown", so the global login fails.
        signIn(openBrowser(), server.baseUrl() + "/login/finish?code=unknown");
        until(() -> !results.isEmpty());
        assertFalse(results.get(0));

        NeoIdInAppBrowserActivity browser = openBrowser();
        ViewGroup root = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the browser's close control, taken as the second child of the content root.
        root.getChildAt(1).performClick();
        until(() -> !results.isEmpty());
        assertFalse(results.get(0));
        assertTrue(browser.isFinishing());
        assertFalse(Glink.isLogin(game));
    }

    /** A global member, not logged in, whom the screen asks to log in; says yes and signs in. */
    private void answerTheLoginAsk(int message, Callable<Boolean> notYet) throws Exception {
        // Waits for the ask and checks its message. notYet must hold before agreeing; then the
        // test agrees and signs in as alice.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(message), shadowOf(ask).getMessage().toString());
        assertTrue(notYet.call());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(browser(), server.loginFinishUrl("alice"));
    }

    private void globalMember() {
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        community.join(CAFE_ID, "alice", "Alice");
    }

    @Test
    public void writingAsksForTheLoginAndGoesOnAfterIt() throws Exception {
        globalMember();
        // Writing while logged out asks for login first, and the board only shows after it.
        Glink.startWrite(game, FREE, "Hello", "First post");
        answerTheLoginAsk(R.string.need_login, () -> !shows("Free talk"));
        until(() -> shows("Free talk"));
        assertTrue(Glink.isLogin(game));
    }

    @Test
    public void commentingAsksForTheLoginAndGoesOnAfterIt() throws Exception {
        globalMember();
        int articleId = community.addArticle(CAFE_ID, FREE, WRITER, "Patch notes", "Fixed bugs.").articleId;
        Glink.startArticle(game, articleId);
        until(() -> shows("Patch notes"));
        // Asking to comment while logged out brings the ask. The editor fragment, tagged with
        // CommentFragment's class name, appears only after login.
        screen().findViewById(R.id.comment_write).performClick();
        String editor = CommentFragment.class.getName();
        answerTheLoginAsk(R.string.require_login_message, () -> game.getFragmentManager().findFragmentByTag(editor) == null);
        until(() -> game.getFragmentManager().findFragmentByTag(editor) != null);
        assertTrue(Glink.isLogin(game));
    }
}
