package com.naver.glink.android.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.SdkTestBase;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.login.neoid.NeoIdInAppBrowserActivity;
import com.nhn.android.naverlogin.OAuthLogin;

import org.robolectric.Robolectric;

/**
 * Sends the SDK's requests from the example game to the replacement server and waits for what
 * their listener gets; logs in as a game's user does.
 */
public abstract class ApiTestBase extends SdkTestBase {

    /** What the listener got. */
    protected static class Answer<T extends Response> {
        public T response;
        public VolleyError error;
        public boolean success;
        /**
         * Counts onFinally calls; await reads it to tell that the request ended and that it ended
         * only once.
         */
        int finished;
    }

    /**
     * Sends the request and blocks until it has finished.
     */
    protected <T extends Response> Answer<T> send(Request<T> request) {
        return await(execute(request));
    }

    /**
     * Waits for the first onFinally, then requires exactly one. A listener that finishes twice
     * fails the test here.
     */
    protected <T extends Response> Answer<T> await(final Answer<T> answer) {
        until(() -> answer.finished > 0);
        assertEquals(1, answer.finished);
        return answer;
    }

    /**
     * Returns at once with the request still pending, so a test can act while it waits (sign in,
     * say) and call await later.
     */
    protected <T extends Response> Answer<T> execute(Request<T> request) {
        final Answer<T> answer = new Answer<>();
        request.execute(game, new RequestListener<T>(true) {
            @Override
            public void onSuccess(T response) {
                answer.response = response;
                answer.success = true;
            }

            @Override
            public void onFailure(T response, VolleyError error) {
                answer.response = response;
                answer.error = error;
            }

            @Override
            public void onFinally(T response, VolleyError error) {
                answer.finished++;
            }
        });
        return answer;
    }

    /** The parsed response of a call that has to succeed. */
    protected <T extends Response> T ok(Request<T> request) {
        Answer<T> answer = send(request);
        // The response is the assertion message, so a failed call shows what came back.
        assertTrue(String.valueOf(answer.response), answer.success);
        return answer.response;
    }

    /** The error message of a call that has to reach onFailure with that error code. */
    protected String fails(Request<?> request, String errorCode) {
        // Expects onFailure to have a parsed response with an error. A failure without a response
        // body ends in a NullPointerException below.
        Answer<?> answer = send(request);
        assertFalse(answer.success);
        assertEquals(errorCode, answer.response.getError().errorCode);
        return answer.response.getError().errorMessage;
    }

    protected boolean login() {
        // An array, so the lambda can write to it. Null means login has not answered yet.
        final Boolean[] result = {null};
        Glink.login(game, success -> result[0] = success);
        until(() -> result[0] != null);
        return result[0];
    }

    /** Domestic: logs in through the login stand-in; the server takes its token for the user. */
    protected void login(String userId) {
        assertTrue(login());
        // Runs only after login, because the server account is keyed to the access token that
        // login produced.
        community.createUser(userId, OAuthLogin.getInstance().getAccessToken(game));
    }

    /** Global: initGlobal, then the in-app browser's sign-in reaches the finish address. */
    protected void loginGlobal(String userId) {
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        final Boolean[] result = {null};
        // Login has to start before signIn, which waits for the activity that login opens.
        Glink.login(game, success -> result[0] = success);
        signIn(userId);
        until(() -> result[0] != null);
        assertTrue(result[0]);
    }

    /** The in-app browser that a global login opened; signs in as the user when one is given. */
    protected void signIn(String userId) {
        // Login starts the browser activity asynchronously, so this waits until it has been
        // started.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        NeoIdInAppBrowserActivity browser = Robolectric.buildActivity(NeoIdInAppBrowserActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        View window = browser.getWindow().getDecorView();
        WebView web = Screens.find(window, WebView.class);
        if (userId != null) {
            // Skips the page and hands the finish address straight to the WebViewClient, as if the
            // page had navigated there.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.loginFinishUrl(userId));
        } else {
            // With no user, this clicks the window's ImageView. needLoginLogsInAndSendsOnceMore
            // expects the login to end unsuccessful that way.
            Screens.find(window, ImageView.class).performClick();
        }
    }
}
