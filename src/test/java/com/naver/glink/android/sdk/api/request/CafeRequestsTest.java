/*
 * Checks the cafe, menu, article-list, search and single-article requests against the stub
 * community. The first test uses the domestic Requests; the second uses GRequests after
 * initGlobal. Each test seeds boards, articles and channels in the stub, then sends requests with
 * ok, which must succeed, or fails, which must fail with the given error code. Article lists are
 * compared by the subjects helper as ordered subject lists.
 */
package com.naver.glink.android.sdk.api.request;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.api.ApiTestBase;
import com.naver.glink.android.sdk.api.GResponses.ArticleResponse;
import com.naver.glink.android.sdk.api.Response.Error;
import com.naver.glink.android.sdk.api.Responses.ArticlesResponse;
import com.naver.glink.android.sdk.api.Responses.CafeResponse;
import com.naver.glink.android.sdk.api.Responses.MenusResponse;
import com.naver.glink.android.sdk.example.ExampleGameActivity;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.stub.Community.Post;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Cafe, menus, article lists, search and the article, domestic and global. */
public class CafeRequestsTest extends ApiTestBase {

    /**
     * Keeps the response's order, so pages can be compared with an expected newest-first order.
     */
    private static List<String> subjects(ArticlesResponse response) {
        List<String> subjects = new ArrayList<>();
        for (Article article : response.articles) {
            subjects.add(article.subject);
        }
        return subjects;
    }

    @Test
    public void domesticCafeMenusPagedArticlesAndSearch() {
        // Adds three FREE articles, numbered 1 to 3 in order, plus one NOTICE article: four
        // articles in all.
        for (int i = 1; i <= 3; i++) {
            community.addArticle(CAFE_ID, FREE, WRITER, "Raid tips " + i, "Bring potions");
        }
        community.addArticle(CAFE_ID, NOTICE, WRITER, "Patch notes", "A new dragon boss");

        CafeResponse cafeInfo = ok(Requests.cafeRequest());
        assertEquals("Example Game Community", cafeInfo.cafeName);
        assertEquals(EVENTS, cafeInfo.eventMenuId);
        // Expected true because a NOTICE article was just added.
        assertTrue(cafeInfo.hasNewNoticeArticle);
        MenusResponse menus = ok(Requests.menusRequest(false));
        // The FREE menu is expected at index 2 of the menu list.
        assertEquals("Free talk", menus.menus.get(2).getMenuName());
        assertEquals("All posts", menus.metadata.allPosts);

        // A cursor of -1 starts at the newest article; with page size 2 the page holds articles 3
        // and 2. Its lastArticleId is the cursor for the next page, which holds only article 1 and
        // is marked last.
        ArticlesResponse first = ok(Requests.articlesRequest(FREE, -1, 2));
        assertEquals(asList("Raid tips 3", "Raid tips 2"), subjects(first));
        assertEquals("Free talk", first.menu.getMenuName());
        assertFalse(first.metadata.isLast);
        ArticlesResponse next = ok(Requests.articlesRequest(FREE, first.metadata.lastArticleId, 2));
        assertEquals(asList("Raid tips 1"), subjects(next));
        assertTrue(next.metadata.isLast);
        // ALL_MENU_ID spans every board: 3 FREE + 1 NOTICE = 4.
        assertEquals(4, ok(Requests.articlesRequest(Menu.ALL_MENU_ID, -1, 10)).articles.size());

        // "dragon" appears only in the notice's body, so search must match contents, not just
        // subjects.
        assertEquals(asList("Patch notes"), subjects(ok(Requests.searchRequest(Menu.ALL_MENU_ID, "dragon", 1, 10))));
        // Board 99 was never seeded.
        assertEquals("The board does not exist.", fails(Requests.articlesRequest(99, -1, 10), Error.GENERAL));
    }

    @Test
    public void globalCafeOfAChannelArticleAndSearchInABoard() {
        // Two channels; asking the cafe for "ja" must pick channel 12 and still list both.
        community.addChannel(CAFE_ID, 11, "en", "English");
        community.addChannel(CAFE_ID, 12, "ja", "Japanese");
        Post post = community.addArticle(CAFE_ID, FREE, WRITER, "Guild recruiting", "Join our guild");
        community.addArticle(CAFE_ID, NOTICE, WRITER, "Guild war rules", "Be fair");
        Glink.initGlobal(game, ExampleGameActivity.CLIENT_ID, CAFE_ID, "en");

        CafeResponse ja = ok(GRequests.cafeRequest("ja"));
        assertEquals(12, ja.channelId);
        assertEquals("Japanese", ja.getChannel().language);
        assertEquals(2, ja.getChannels().size());

        ArticleResponse article = ok(GRequests.articleRequest(post.articleId));
        assertEquals("Guild recruiting", article.subject);
        assertEquals("Join our guild", article.contents);
        assertEquals("Writer", article.writerNickname);
        assertEquals("Free talk", article.menuName);

        assertEquals(asList("Guild recruiting"), subjects(ok(GRequests.searchRequest(FREE, "guild", 1, 10))));
        // Across all boards the two seeded articles are returned.
        assertEquals(2, ok(GRequests.articlesRequest(Menu.ALL_MENU_ID, -1, 10)).articles.size());
        // No article is stored at articleId + 100.
        assertEquals("The article does not exist.", fails(GRequests.articleRequest(post.articleId + 100), Error.GENERAL));
    }
}
