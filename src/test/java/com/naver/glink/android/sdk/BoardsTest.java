/*
 * Drives the SDK's notice tab, board list, board paging, pull to refresh and search through
 * Glink's start calls, then checks what the top screen shows and how many requests reached the
 * stub server. Each test first seeds posts into the stub community, because the screens load them
 * from the server only once they open. The helpers post, list, scrollTo and pull wrap the seeding,
 * the list lookup and the gestures that the tests repeat.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.naver.glink.android.sdk.example.Screens;
import com.naver.glink.android.sdk.stub.Community;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Notice and event tabs, board lists, paging, pull to refresh and search. */
public class BoardsTest extends StartTestBase {

    /**
     * Files an article under CAFE_ID on the given board, written by WRITER, with the body "About "
     * plus the subject. Tests keep the returned Post for its articleId, which they use to check
     * which article opened.
     */
    private Community.Post post(int menuId, String subject) {
        return community.addArticle(CAFE_ID, menuId, WRITER, subject, "About " + subject);
    }

    private ListView list() {
        // This is the list with the platform id on the top screen. The cast throws if that id
        // belongs to another view type.
        return (ListView) top().findViewById(android.R.id.list);
    }

    /** Scrolls the list to the row and lets a frame lay it out. */
    private void scrollTo(int position) {
        list().setSelection(position);
        // Idling the main looper lets work started by the scroll run, such as a request for the
        // next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void noticeListsTheBoardNewestFirstWithCountsAndOpensAnArticle() {
        // This post is filed first, so a newest-first list puts it below "Patch notes".
        Community.Post old = post(NOTICE, "Maintenance done");
        post(NOTICE, "Patch notes");
        post(FREE, "Not a notice");
        // 1234 comments make the count row show a grouped number, "1,234", rather than "1234".
        for (int i = 0; i < 1234; i++) {
            community.addComment(old.articleId, WRITER, 0, "Thanks " + i);
        }

        Glink.startNotice(game);
        until(() -> topShows("Maintenance done"));
        // Each row adds four texts: subject, writer, one unchecked text, then the count. So "Patch
        // notes" takes indexes 2 to 5 and "Maintenance done" takes 6 to 9.
        List<String> texts = Screens.texts(top());
        assertEquals(Arrays.asList("Search", "Notice"), texts.subList(0, 2));
        assertEquals(Arrays.asList("Patch notes", "Writer"), texts.subList(2, 4));
        assertEquals("0", texts.get(5));
        assertEquals(Arrays.asList("Maintenance done", "Writer"), texts.subList(6, 8));
        assertEquals("1,234", texts.get(9));
        // A post on FREE must stay out of the notice board.
        assertFalse(texts.contains("Not a notice"));

        tapRow(list(), "Maintenance done");
        until(() -> topShowsArticle(old.articleId));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() throws Exception {
        // 45 posts give two full pages and a short one: 40 rows after two requests, then 5 more
        // after the third.
        for (int i = 1; i <= 45; i++) {
            post(FREE, "Post " + i);
        }

        Glink.startMenu(game, FREE);
        // A tall screen asks for the second page at once: fewer than ten rows wait below the shown ones.
        until(() -> list().getCount() == 40);
        assertEquals(2, sent("/articles?"));
        // Reaching the 40th row asks for the third page.
        scrollTo(39);
        until(() -> list().getCount() == 45);
        assertEquals(3, sent("/articles?"));

        // Scrolling away and back to the last row must not fetch again: the last page is already
        // in.
        scrollTo(0);
        scrollTo(44);
        // The sleep gives a stray fourth request time to reach the server and be counted.
        Thread.sleep(200);
        until(() -> true);
        assertEquals(3, sent("/articles?"));
    }

    @Test
    public void pullingTheListDownReloadsIt() throws Exception {
        post(FREE, "First");
        Glink.startMenu(game, FREE);
        until(() -> topShows("First"));
        // This post is added after the list has loaded, so only a reload can show it.
        post(FREE, "Second");

        SwipeRefreshLayout pull = pull();
        until(() -> topShows("Second") && !pull.isRefreshing());
        // The reloaded list puts the newer post in the first row and "First" in the second.
        assertEquals(Arrays.asList("Second", "First"), Arrays.asList(Screens.texts(list().getChildAt(0)).get(0),
                Screens.texts(list().getChildAt(1)).get(0)));

        // A reload that fails stops the spinner and keeps the rows.
        server.stop();
        // The server is stopped, so this reload fails.
        pull();
        until(() -> !pull.isRefreshing());
        assertTrue(topShows("First"));
    }

    /** Pulls the list down and lets the spinner start the reload. */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout pull = (SwipeRefreshLayout) top().findViewById(R.id.swipe_refresh_layout);
        // One uptime t serves as the down time of every event, and each move is stamped t + y, so
        // the gesture's times keep rising.
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 100 and moves in 40-pixel steps from 120 to 1000, which is 23
        // moves. It lifts at 1000, a drag of 900 pixels.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 1000; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
        // The spinner must be running as soon as the finger lifts, before any reload has finished.
        assertTrue(pull.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation is ended by hand; its end starts the reload.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Only children that still carry an animation have it ended, which covers the spinner
        // without knowing which child it is.
        for (int i = 0; i < pull.getChildCount(); i++) {
            if (pull.getChildAt(i).getAnimation() != null) {
                end.invoke(pull.getChildAt(i));
            }
        }
        return pull;
    }

    @Test
    public void boardListShowsTheCafeAndItsBoardsAndOpensOne() {
        post(FREE, "Hello there");
        post(NOTICE, "Only in notice");

        // With no board given, the start opens the cafe's board list.
        Glink.startMenu(game);
        until(() -> topShows("Free talk"));
        // The texts are the cafe name, its member count, "All posts", then each board in order.
        assertEquals(Arrays.asList("Example Game Community", "1 members", "All posts", "Notice", "Events", "Free talk"),
                Screens.texts(top()));

        tapRow((ListView) top().findViewById(R.id.menus_list_view), "Free talk");
        until(() -> topShows("Hello there"));
        // Opening the board shows only that board's posts, and its title stays on screen.
        assertFalse(topShows("Only in notice"));
        assertTrue(topShows("Free talk"));
    }

    @Test
    public void searchFindsTheBoardsMatchingArticlesAndRefusesAnEmptyQuery() {
        // "Red notice" also matches the query but sits on NOTICE. That keeps it out of the results
        // while FREE is open.
        Community.Post red = post(FREE, "Red dragon");
        post(FREE, "Blue sky");
        post(NOTICE, "Red notice");
        Glink.startMenu(game, FREE);
        until(() -> topShows("Blue sky"));

        top().findViewById(R.id.search).performClick();
        until(() -> topShows("No recent searches."));
        // The query field and the search button both sit inside the list's empty view.
        EditText query = Screens.find(top().findViewById(android.R.id.empty), EditText.class);
        View search = top().findViewById(android.R.id.empty).findViewById(R.id.search);
        // With no query the button is disabled. Neither the click nor the keyboard's search action
        // sends a /search request.
        assertFalse(search.isEnabled());
        search.performClick();
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> true);
        assertEquals(0, sent("/search"));
        assertTrue(topShows("No recent searches."));

        // Typing any text enables the button. The lower-case query "red" still finds "Red dragon".
        query.setText("red");
        assertTrue(search.isEnabled());
        search.performClick();
        until(() -> topShows("Red dragon"));
        // Only one FREE post matches, hence the count "1 posts found".
        assertTrue(topShows("1 posts found"));
        assertFalse(topShows("Blue sky"));
        assertFalse(topShows("Red notice"));

        tapRow(list(), "Red dragon");
        until(() -> topShowsArticle(red.articleId));
    }

    @Test
    public void unsetNoticeBoardEmptyBoardAndUnknownBoard() {
        // A notice board id of -1 means no board is set for the tab, so the screen asks for no
        // articles.
        cafe.noticeMenuId = -1;
        Glink.startNotice(game);
        until(() -> topShows("No board is set up for this tab."));
        assertEquals(0, sent("/articles?"));
        // Stopping between starts makes each start open a fresh screen.
        Glink.stop(game);

        Glink.startMenu(game, FREE);
        until(() -> topShows("There are no posts yet."));
        Glink.stop(game);

        // Board 99 is not in the cafe: a toast reports it, and no empty-board screen appears.
        Glink.startMenu(game, 99);
        until(() -> "The board does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(topShows("There are no posts yet."));
    }
}
