/*
 * Seeds a replacement community server with one cafe, three boards, a game-master author, two
 * articles and two banners, then drives the example game through three SDK screens in turn. Each
 * screen is opened with a Glink start call, and Screens.until pumps the looper until the expected
 * content appears. What the screen shows is then printed, and Glink.stop closes it before the next
 * one opens. The server is started before the test and stopped after it, so every run sees the
 * same fresh data.
 */
package com.naver.glink.android.sdk.example;

import android.app.Activity;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.stub.CommunityServer;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: runs the example game under Robolectric against the replacement server, opens the
 * community home from the game as a game does, and prints what the screen shows.
 * Run with: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1600dp")
public class ExampleRun {
    private CommunityServer server;

    @Before
    public void startServer() throws Exception {
        server = CommunityServer.start();
        Community community = server.community();
        // Uses the id the game passes to Glink.init, so the screens load this cafe.
        Community.Cafe cafe = community.addCafe(ExampleGameActivity.CAFE_ID, "Example Game Community");
        cafe.desc = "News, tips and talk about the example game";
        community.addBoard(cafe.cafeId, 1, "Notice");
        community.addBoard(cafe.cafeId, 2, "Events");
        community.addBoard(cafe.cafeId, 3, "Free talk");
        // Board 1 becomes the notice board and board 2 the event board, so the article added to
        // board 1 below is what the notice screen waits for.
        cafe.noticeMenuId = 1;
        cafe.eventMenuId = 2;
        String gm = "game-master";
        community.createUser(gm);
        community.join(cafe.cafeId, gm, "GameMaster");
        community.addArticle(cafe.cafeId, 1, gm, "Server maintenance on Friday", "Back at noon.");
        community.addArticle(cafe.cafeId, 2, gm, "Winter event starts", "Log in daily for rewards.");
        community.addBanner(cafe.cafeId, true, server.baseUrl() + "/files/banner-main.png", "I");
        community.addBanner(cafe.cafeId, false, server.baseUrl() + "/files/banner-small.png", "I");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void run() {
        // setup() takes the activity through onCreate, so Glink.init has run before any start
        // call.
        final Activity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        Glink.setOnSdkStartedListener(new Glink.OnSdkStartedListener() {
            @Override
            public void onSdkStarted() {
                System.out.println("[game] onSdkStarted");
            }
        });
        Glink.setOnSdkStoppedListener(new Glink.OnSdkStoppedListener() {
            @Override
            public void onSdkStopped() {
                System.out.println("[game] onSdkStopped");
            }
        });

        Glink.startHome(game);
        // Loading is asynchronous, so each check looks up the root and the pager again. It passes
        // only once the pager has at least one page.
        Screens.until(() -> Screens.root(game) != null && Screens.find(Screens.root(game), ViewPager.class) != null
                && Screens.find(Screens.root(game), ViewPager.class).getAdapter().getCount() > 0);
        System.out.println("[home] banners: " + Screens.find(Screens.root(game), ViewPager.class).getAdapter().getCount());
        Glink.stop(game);

        Glink.startMenu(game);
        Screens.until(() -> Screens.shows(game, "Free talk"));
        System.out.println("[boards] " + String.join(" | ", Screens.texts(Screens.root(game))));
        Glink.stop(game);

        Glink.startNotice(game);
        Screens.until(() -> Screens.shows(game, "Server maintenance on Friday"));
        System.out.println("[notice] " + String.join(" | ", Screens.texts(Screens.root(game))));
        Glink.stop(game);
        // Waits for the close to take effect before the @After step stops the server.
        Screens.until(() -> !Glink.isShowGlink(game));
    }
}
