package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.naver.glink.android.sdk.stub.Community;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.widget.image.ImageViewerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

public class ArticleTest extends ContentTestBase {

    @Test
    public void globalArticleShowsTheServersArticleAndFollowsLikeAndDelete() throws Exception {
        loginGlobal("Me");
        // The image is stored on the test server so the body can name its path; that path also
        // serves as the video's thumbnail.
        Community.StoredFile image = community.upload("a.png", "image/png", Files.readAllBytes(imageFile("a.png").toPath()));
        Community.Video video = community.addVideo("v.mp4", new byte[]{1, 2, 3, 4});
        String base = server.baseUrl();
        // The body is in the global JSON form that ContentParser.parse(String) reads: a text, a 40
        // by 30 image and a video.
        Community.Post post = community.addArticle(CAFE_ID, FREE, ME, "Patch notes", "[{\"type\":\"text\",\"text\":\"Bug fixes.\"},"
                + "{\"type\":\"image\",\"url\":\"" + base + image.path() + "\",\"width\":40,\"height\":30},"
                + "{\"type\":\"video\",\"videoId\":\"" + video.videoId + "\",\"thumbnail\":\"" + base + image.path() + "\"}]");
        post.written = 1577966400000L;
        // One comment by another writer, so comments_count shows 1.
        community.addComment(post.articleId, WRITER, 0, "Nice");

        Glink.startArticle(game, post.articleId);
        until(() -> shows("Bug fixes.") && "1".equals(text(R.id.comments_count)) && "0".equals(text(R.id.like_count)));
        assertEquals("Patch notes", text(R.id.subject));
        assertEquals("Free talk", text(R.id.menu_name));
        assertEquals("Me", text(R.id.writer_nickname));
        // Written 2020-01-02 12:00 GMT: older than 30 days, so shown as a date.
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(post.written)), text(R.id.write_date));
        assertEquals("1", text(R.id.read_count));
        // The like goes to the server, which then records ME among the post's likes.
        click(R.id.like_count);
        until(() -> "1".equals(text(R.id.like_count)));
        assertTrue(post.likes.containsKey(ME));

        click(R.id.image_view);
        until(() -> game.getFragmentManager().findFragmentByTag("image") instanceof ImageViewerFragment);
        click(R.id.image_close);

        // The player plays what the server's play URL names.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + community.file(video.fileId).path()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(R.id.video_thumb);
        // Playback starts only after the confirm button is pressed.
        click(R.id.btn_confirm);
        // Waits until the stub has recorded one play of this video.
        until(() -> video.plays == 1);

        click(R.id.more_actions);
        choose(string(R.string.delete));
        confirm(string(R.string.delete_confirm_message));
        until(() -> community.article(post.articleId) == null);
        until(() -> !TabNavigator.isArticleShowing());
    }

    @Test
    public void aVideoTheServerCannotPlayShowsItsThumbnailAgain() {
        loginGlobal("Me");
        // The stub holds no video with this id, and no file exists at the thumbnail path.
        Community.Post post = community.addArticle(CAFE_ID, FREE, ME, "Clip", "[{\"type\":\"video\",\"videoId\":\"gone\","
                + "\"thumbnail\":\"" + server.baseUrl() + "/files/none.png\"}]");
        Glink.startArticle(game, post.articleId);
        click(R.id.video_thumb);
        click(R.id.btn_confirm);
        until(() -> "The video does not exist.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the thumbnail is shown again.
        assertNotNull(shown(R.id.video_thumb));
    }

    @Test
    public void domesticArticleLoadsTheServersPageAndActsOnItsLinks() throws Exception {
        loginDomestic("Me");
        int[] voted = {0};
        // The listener keeps the value it is given; the vote link later must pass the article id.
        Glink.setOnVotedListener(index -> voted[0] = index);
        // The domestic body is plain text, not JSON.
        Community.Post post = community.addArticle(CAFE_ID, FREE, ME, "Patch notes", "Bug fixes.");

        Glink.startArticle(game, post.articleId);
        WebView web = articlePage();
        // Fetches the page with the same URL and headers the WebView loaded, so the assertions see
        // what the server returned.
        String page = fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders());
        assertTrue(page, page.contains("<h3>Patch notes</h3>") && page.contains("Bug fixes.") && page.contains("glink://deleteArticle"));

        link(web, "glink://likeIt");
        until(() -> post.likes.containsKey(ME));
        // After a like, the SDK calls back into the page with javascript:likeIt({...}).
        until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:likeIt({"));
        // The index and imgUrl parameters make the SDK open its image viewer.
        link(web, "glink://showArticlePhotoList?index=0&imgUrl=" + server.baseUrl() + "/files/a.png");
        until(() -> game.getFragmentManager().findFragmentByTag("image") instanceof ImageViewerFragment);
        link(web, "glink://voteSuccess");
        assertEquals(post.articleId, voted[0]);
        link(web, "glink://deleteArticle");
        confirm(string(R.string.delete_confirm_message));
        until(() -> community.article(post.articleId) == null && !TabNavigator.isArticleShowing());
    }

    @Test
    public void anArticleTheServerDoesNotHoldIsReportedAndLeft() throws Exception {
        loginGlobal("Me");
        // The community holds no article with id 999.
        Glink.startArticle(game, 999);
        until(() -> TabNavigator.isArticleShowing());
        confirm("The article does not exist.");
        until(() -> !TabNavigator.isArticleShowing());
    }
}
