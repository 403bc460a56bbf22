package com.naver.glink.android.sdk;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.bumptech.glide.request.Request;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.login.neoid.NeoIdSdkManager;
import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.stub.CommunityServer;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import com.naver.glink.android.sdk.ui.capture.ScreenRecorder;
import com.naver.glink.android.sdk.ui.floating.FloatingController;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * Runs each test on the example game against a fresh replacement server that holds the example
 * community: cafe CAFE_ID with a notice board, an event board and a free board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public abstract class SdkTestBase {
    /**
     * The example game's own cafe id, so the game and the server agree on the cafe without extra
     * setup.
     */
    protected static final int CAFE_ID = ExampleGameActivity.CAFE_ID;
    protected static final int NOTICE = 1;
    protected static final int EVENTS = 2;
    protected static final int FREE = 3;
    protected static final String WRITER = "writer";

    protected CommunityServer server;
    protected Community community;
    protected Community.Cafe cafe;
    protected Activity game;
    protected ActivityController<ExampleGameActivity> gameController;

    @Before
    public void startGame() throws Exception {
        // The SDK's state is static and outlives a test.
        GlinkSdk.reset();
        GlinkSdk.setTheme(null);
        CacheRequests.clearAllCaches();
        NeoIdSdkManager.clearToken();
        OAuthLogin.setCancelLogin(false);
        // A test may change the login stub's settings; each test starts from the same cancel flag
        // and token lifetime.
        OAuthLogin.setTokenLifetime(3600000);
        ScreenRecorder.stop();
        FloatingController.getInstance().hide();
        LoadingIndicator.hide();

        // The server listens on the port of the SDK's API URL resource, so the SDK's requests
        // reach it without any change to its config.
        String api = RuntimeEnvironment.getApplication().getString(R.string.glink_api_url);
        server = CommunityServer.start(Uri.parse(api).getPort());
        community = server.community();
        cafe = community.addCafe(CAFE_ID, "Example Game Community");
        community.addBoard(CAFE_ID, NOTICE, "Notice");
        community.addBoard(CAFE_ID, EVENTS, "Events");
        community.addBoard(CAFE_ID, FREE, "Free talk");
        // The notice and event tabs read these board ids.
        cafe.noticeMenuId = NOTICE;
        cafe.eventMenuId = EVENTS;
        community.createUser(WRITER);
        // WRITER is a manager member of the cafe before any test starts.
        community.join(CAFE_ID, WRITER, "Writer").manager = true;

        gameController = Robolectric.buildActivity(ExampleGameActivity.class).setup();
        game = gameController.get();
    }

    /**
     * The SDK's screens leave the static event bus only when they pause, so each test closes it.
     */
    @After
    public void stopServer() {
        Glink.stop(game);
        // Stopping the screen finishes later; the server stops only once the SDK reports it
        // closed.
        until(() -> !Glink.isShowGlink(game));
        server.stop();
    }

    protected void until(Callable<Boolean> condition) {
        Screens.until(condition);
    }

    protected View screen() {
        return Screens.root(game);
    }

    protected boolean shows(String text) {
        return Screens.shows(game, text);
    }

    /** Glide keeps a view's image request in its tag: true once the image has loaded into it. */
    protected static boolean imageLoaded(View view) {
        // A null tag or any other tag object gives false.
        return view.getTag() instanceof Request && ((Request) view.getTag()).isComplete();
    }
}
