package com.naver.glink.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.login.neoid.NeoIdInAppBrowserActivity;
import com.nhn.android.naverlogin.OAuthLogin;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Logs the game's player ME in the way each start does, and finds, clicks and answers what the
 * SDK's screens show.
 */
public abstract class ContentTestBase extends SdkTestBase {
    /**
     * The user id the community stub knows the player by, in both the domestic and the global
     * login.
     */
    protected static final String ME = "me";

    /** Domestic: the login stand-in's token is known to the server as ME, a member when nickname is given. */
    protected void loginDomestic(String nickname) {
        // No listener is passed, so the wait on isLogin below is the only sign that the login
        // finished.
        Glink.login(game, null);
        until(() -> Glink.isLogin(game));
        // The server user is created after the login because the access token only exists from
        // then on.
        community.createUser(ME, OAuthLogin.getInstance().getAccessToken(game));
        if (nickname != null) {
            community.join(CAFE_ID, ME, nickname);
        }
    }

    /** Global: initGlobal, then ME signs in through the in-app browser. */
    protected void loginGlobal(String nickname) {
        // Global membership needs no token, so the join can come before initGlobal and the
        // sign-in.
        if (nickname != null) {
            community.join(CAFE_ID, ME, nickname);
        }
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");
        Glink.login(game, null);
        // Robolectric records started activities without running them, so the browser is built by
        // hand from the recorded intent.
        until(() -> shadowOf(game).peekNextStartedActivity() != null);
        Activity browser = Robolectric.buildActivity(NeoIdInAppBrowserActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = Screens.find(browser.getWindow().getDecorView(), WebView.class);
        // Calling the web view client directly stands in for the login page redirecting to its
        // finish address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.loginFinishUrl(ME));
        until(() -> Glink.isLogin(game));
    }

    /** The shown view of that id on the SDK's screen or a dialog over it (the latest first), or null. */
    protected View shown(int id) {
        // This list keeps every dialog shown so far, so dismissed ones are skipped by the
        // isShowing check.
        List<android.app.Dialog> dialogs = ShadowAlertDialog.getShownDialogs();
        View found = null;
        for (int i = dialogs.size() - 1; found == null && i >= 0; i--) {
            found = dialogs.get(i).isShowing() ? shown(dialogs.get(i).getWindow().getDecorView(), id) : null;
        }
        return found != null ? found : shown(screen(), id);
    }

    private static View shown(View view, int id) {
        // A view that is not VISIBLE hides its whole subtree, so the search stops there; null
        // covers a screen that is not up yet.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // For a view that is not a ViewGroup the condition fails at once and no children are
        // searched.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected String text(int id) {
        View view = shown(id);
        // The cast assumes the id names a TextView; a view that is not shown gives null, not an
        // empty string.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** Waits for the view to show, letting delayed work run. */
    protected void waitFor(int id) {
        until(() -> {
            // Each poll moves the main looper's clock 100 ms, so posted and delayed work comes
            // due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shown(id) != null;
        });
    }

    /** Waits for the view, then clicks it past any double-click guard. */
    protected void click(int id) {
        waitFor(id);
        // 1100 ms is past a one-second window, so the click is not taken for a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The view is looked up again because idling may have replaced it.
        shown(id).performClick();
        until(() -> true);
    }

    /** Waits for an alert showing the message and answers it. */
    protected void answer(String message, int button) {
        // Matching uses contains, so a part of the message is enough.
        until(() -> dialogMessage() != null && dialogMessage().contains(message));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        until(() -> true);
    }

    protected void confirm(String message) {
        answer(message, DialogInterface.BUTTON_POSITIVE);
    }

    /** The message of the alert on screen, or null. */
    protected String dialogMessage() {
        android.app.Dialog dialog = ShadowAlertDialog.getLatestDialog();
        // A non-alert or dismissed dialog gives null; String.valueOf turns a null message into
        // "null" instead of throwing.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** Types a nickname; past the checker's one-second pause the server's answer shows as the message. */
    protected void nickname(int editId, String nickname, int checkId, int message) {
        until(() -> shown(editId) != null);
        ((TextView) shown(editId)).setText(nickname);
        // 1100 ms passes the checker's one-second pause, so the check request goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        until(() -> string(message).equals(text(checkId)));
    }

    /** Picks the item of the list dialog on screen. */
    protected void choose(String item) {
        // Waits until the item itself is listed, not only until the dialog is up.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && java.util.Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(item));
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // clickOnItem takes a position, so the item's index in the list is used.
        dialog.clickOnItem(java.util.Arrays.asList(dialog.getItems()).indexOf(item));
        until(() -> true);
    }

    /** The domestic article page once it has been loaded. */
    protected WebView articlePage() {
        // The page counts as loaded once any URL has been loaded into its web view.
        until(() -> screen() != null && Screens.find(screen(), WebView.class) != null
                && shadowOf(Screens.find(screen(), WebView.class)).getLastLoadedUrl() != null);
        return Screens.find(screen(), WebView.class);
    }

    /** A tap on a link of the page. */
    protected void link(WebView web, String url) {
        // True means the SDK handled the link itself instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        until(() -> true);
    }

    protected static String fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(connection::setRequestProperty);
        // For codes of 400 and above getInputStream throws, so the body is read from the error
        // stream.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected String string(int resId) {
        return game.getString(resId);
    }

    /** A small PNG the test writes to the game's files. */
    protected File imageFile(String name) throws Exception {
        File file = new File(game.getFilesDir(), name);
        // The crop test computes the saved size from this 400 x 300 size.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
