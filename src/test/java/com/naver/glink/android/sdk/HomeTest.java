/*
 * Covers the home tab's banners, in the main-and-small layout and in full-page paging, and covers
 * moving between tabs. Banners are seeded in the stub community, with their images served by the
 * stub server. Tests then check the row or page types, the image requests, what a tap reaches, and
 * which tab is activated. Taps on app-scheme banners are caught through a listener list, and the
 * pager indicator's colours through a Canvas that records each circle.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.ui.home.HomeBannerFullView;
import com.naver.glink.android.sdk.ui.home.HomeBannerMainView;
import com.naver.glink.android.sdk.ui.home.HomeBannerSmallView;
import com.naver.glink.android.sdk.ui.widget.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The home tab with its banners, and moving between tabs. */
public class HomeTest extends StartTestBase {

    private Community.Banner banner(boolean main, String mediaType, String image) {
        // Each image is served from the stub server's /files/ path, so its fetch shows up in the
        // request counts. The flag picks a main or a small banner, and the media type is passed on
        // unchanged.
        return community.addBanner(CAFE_ID, main, server.baseUrl() + "/files/" + image, mediaType);
    }

    /** The colours of the circles the indicator draws, in order. */
    private static List<Integer> circles(CirclePageIndicator indicator) {
        final List<Integer> colors = new ArrayList<>();
        // The Canvas subclass keeps only the paint colour of each drawCircle call, so the list
        // follows draw order.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    @Test
    public void homeListsTheMainAndSmallBannersAndAnAppSchemeBannerReachesTheGame() {
        // This layout shows main banners as rows followed by the small ones.
        cafe.homeLayout = Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT;
        banner(true, "I", "main-1.png");
        banner(true, "I", "main-2.png");
        banner(false, "S", "small.png").appScheme = "game://shop/42";
        final List<String> schemes = new ArrayList<>();
        Glink.setOnClickAppSchemeBannerListener(schemes::add);

        Glink.startHome(game);
        until(() -> screen() != null && Screens.find(screen(), HomeBannerSmallView.class) != null);
        ListView banners = Screens.find(top(), ListView.class);
        // There are three rows, two main and one small, with the small banner last.
        assertEquals(3, banners.getCount());
        assertTrue(banners.getChildAt(0) instanceof HomeBannerMainView);
        assertTrue(banners.getChildAt(1) instanceof HomeBannerMainView);
        // Each banner's image is fetched from the server.
        until(() -> sent("/files/main-1.png") > 0 && sent("/files/main-2.png") > 0 && sent("/files/small.png") > 0);

        tap(banners.getChildAt(0));
        assertTrue(schemes.isEmpty());
        tap(banners.getChildAt(2));
        assertEquals(List.of("game://shop/42"), schemes);
    }

    @Test
    public void fullBannersPageWithTheIndicatorAndAnArticleBannerOpensItsArticle() {
        Community.Post post = community.addArticle(CAFE_ID, NOTICE, WRITER, "Season two", "Out now");
        banner(true, "I", "a.png");
        // Media type "A" ties this banner to an article, and tapping it opens that article.
        banner(true, "A", "b.png").articleId = post.articleId;
        banner(true, "I", "c.png");
        Glink.setThemeColor("#ff8800");

        Glink.startHome(game);
        until(() -> screen() != null && Screens.find(screen(), HomeBannerFullView.class) != null);
        ViewPager pager = Screens.find(top(), ViewPager.class);
        CirclePageIndicator indicator = Screens.find(top(), CirclePageIndicator.class);
        assertEquals(3, pager.getAdapter().getCount());
        // The white is half transparent, and the theme colour is "#ff8800" at full opacity.
        int white = 0x80ffffff;
        int theme = 0xffff8800;
        // The current page's circle takes the theme colour and the rest stay white.
        assertEquals(List.of(theme, white, white), circles(indicator));

        // Passing false changes the page without smooth scrolling.
        pager.setCurrentItem(1, false);
        until(() -> true);
        assertEquals(List.of(white, theme, white), circles(indicator));
        HomeBannerFullView shown = (HomeBannerFullView) pager.getChildAt(1);
        tap(shown);
        until(() -> topShowsArticle(post.articleId));
    }

    @Test
    @Config(qualifiers = "w1600dp-h800dp-land")
    public void inLandscapeTheTabsAreAColumnBesideThePinnedMainBannerAndTheSmallOnes() {
        cafe.homeLayout = Responses.HomeResponse.MAIN_AND_BANNERS_LAYOUT;
        banner(true, "I", "main.png");
        banner(false, "S", "small.png").appScheme = "game://event";
        final List<String> schemes = new ArrayList<>();
        Glink.setOnClickAppSchemeBannerListener(schemes::add);

        Glink.startHome(game);
        until(() -> screen() != null && Screens.find(screen(), HomeBannerSmallView.class) != null);
        View main = Screens.find(top(), HomeBannerMainView.class);
        View small = Screens.find(top(), HomeBannerSmallView.class);
        // The main banner ends at or before the left edge of the small banners' column.
        assertTrue(main.getRight() <= ((View) small.getParent()).getLeft());
        // Coming back to the home reloads it: the pinned main banner is replaced, not stacked.
        ViewGroup pinned = (ViewGroup) top().findViewById(R.id.main_banner);
        // Pausing and resuming the game brings the home back and reloads it.
        gameController.pause().resume();
        // The wait ends once the pinned area changes, either by gaining a child or by holding a
        // new one.
        until(() -> pinned.getChildCount() > 1 || pinned.getChildAt(0) != main);
        assertEquals(1, pinned.getChildCount());
        tap(small);
        assertEquals(List.of("game://event"), schemes);
        // All five tabs must be visible and share a left edge, so they form one column.
        for (int i = 0; i < 5; i++) {
            assertTrue(tab(i).getGlobalVisibleRect(new Rect()));
            assertEquals(tab(0).getLeft(), tab(i).getLeft());
        }
        tap(tab(3));
        until(() -> topShows("Free talk"));
        // Rows take the landscape padding.
        ListView menus = (ListView) top().findViewById(R.id.menus_list_view);
        // The second-to-last row is checked. The padding is 18 dp in pixels; at density 2 that is
        // 36.
        View row = menus.getChildAt(menus.getChildCount() - 2);
        assertEquals(Math.round(18 * game.getResources().getDisplayMetrics().density), row.getPaddingLeft());
    }

    @Test
    public void tabsOpenAtTheStartTabSwitchOnTapAndGoBack() {
        community.addArticle(CAFE_ID, EVENTS, WRITER, "Winter event", "Soon");
        community.addArticle(CAFE_ID, NOTICE, WRITER, "Server notice", "Soon");
        community.addArticle(CAFE_ID, FREE, WRITER, "Free chat", "Hi");

        // The event start opens with tab 2 activated.
        Glink.startEvent(game);
        until(() -> topShows("Winter event"));
        assertTrue(tab(2).isActivated());
        assertFalse(tab(1).isActivated());

        tap(tab(1));
        until(() -> topShows("Server notice"));
        assertTrue(tab(1).isActivated());
        assertFalse(tab(2).isActivated());

        tap(tab(3));
        until(() -> topShows("Free talk"));
        // Opening a board and going back returns to the board list while tab 3 stays active.
        tapRow((ListView) top().findViewById(R.id.menus_list_view), "Free talk");
        until(() -> topShows("Free chat"));
        Glink.popBackStack(game);
        until(() -> topShows("Free talk") && !topShows("Free chat"));
        assertTrue(tab(3).isActivated());
        Glink.stop(game);

        // Starting straight at a board also activates tab 3.
        Glink.startMenu(game, FREE);
        until(() -> topShows("Free chat"));
        assertTrue(tab(3).isActivated());
        tap(tab(0));
        until(() -> !topShows("Free chat"));
    }
}
