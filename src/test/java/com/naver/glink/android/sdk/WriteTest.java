/*
 * Drives the SDK's write screen from the example game through the Glink start calls and checks
 * what the stub community stores. The shared post helper registers a posted-article listener that
 * fills the posted list, runs a start action, and waits until the board label shows the FREE
 * menu's name. It then checks the prefilled subject, content and attachment slot, clicks save, and
 * waits until a post is reported and the SDK has closed. Finally it reads the article back by the
 * reported id. The other tests drive the screen by hand for pause and resume, validation, an
 * oversized video and a failed upload.
 */
package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.naver.glink.android.sdk.stub.Community;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import com.naver.glink.android.sdk.ui.base.LoadingIndicator;
import java.time.Duration;
import java.io.RandomAccessFile;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class WriteTest extends ContentTestBase {
    /**
     * Each entry is {boardId, articleId} from the posted-article listener; post reads only entry
     * 0, so a test that posts twice must clear the list between posts.
     */
    private final List<int[]> posted = new ArrayList<>();

    /** Opens the write screen as the start does, sees it filled from the call, posts; the new article on the server. */
    private Community.Post post(Runnable start, int attachmentIcon) {
        // Set before start runs, so the callback that the save triggers cannot be missed.
        Glink.setOnPostedArticleListener((boardId, articleId, type) -> posted.add(new int[]{boardId, articleId}));
        start.run();
        // The board label turning to the FREE menu's name shows the menus have loaded; only then
        // are the prefilled fields checked.
        until(() -> "Free talk".equals(text(R.id.menus_button)));
        assertEquals("Patch notes", text(R.id.subject));
        assertEquals("Bug fixes.", text(R.id.content));
        // An attachmentIcon of 0 means no attachment is expected; otherwise it is the view id,
        // thumbnail1 or video_icon1, that must show in the first attachment slot.
        if (attachmentIcon != 0) {
            assertNotNull(shown(R.id.attachment1));
            assertNotNull(shown(attachmentIcon));
        }
        // Only images wait for their thumbnail to finish loading before save is clicked.
        if (attachmentIcon == R.id.thumbnail1) {
            until(() -> imageLoaded(shown(R.id.thumbnail1)));
        }
        click(R.id.save);
        // Both must hold: the listener has reported the article, and the SDK screen has closed
        // after saving.
        until(() -> !posted.isEmpty() && !Glink.isShowGlink(game));
        // The article is looked up on the stub server by the id the listener reported, not by its
        // position in a list.
        Community.Post post = community.article(posted.get(0)[1]);
        assertEquals(FREE, posted.get(0)[0]);
        assertEquals(FREE, post.menuId);
        assertEquals("Patch notes", post.subject);
        assertTrue(post.body(), post.body().contains("Bug fixes."));
        return post;
    }

    @Test
    public void startWritePostsTheArticle() {
        loginDomestic("Me");
        // 0 here means no attachment slot is checked.
        post(() -> Glink.startWrite(game, FREE, "Patch notes", "Bug fixes."), 0);
    }

    @Test
    public void startImageWriteUploadsTheImageThenPostsTheArticle() throws Exception {
        loginDomestic("Me");
        File image = imageFile("shot.png");
        Community.Post post = post(() -> Glink.startImageWrite(game, FREE, "Patch notes", "Bug fixes.", image.getPath()), R.id.thumbnail1);
        // The one uploaded file is entry 0; its path has to appear in the body, so the article
        // refers to the upload.
        Community.StoredFile stored = community.files().get(0);
        assertTrue(stored.contentType.startsWith("image/"));
        assertTrue(post.body(), post.body().contains(stored.path()));
    }

    @Test
    public void startVideoWriteUploadsTheVideoThenPostsTheArticle() throws Exception {
        loginDomestic("Me");
        File video = video();
        Community.Post post = post(() -> Glink.startVideoWrite(game, FREE, "Patch notes", "Bug fixes.", video.getPath()), R.id.video_icon1);
        // 8 is the length of the byte array video() writes, so the whole file must have reached
        // the server.
        assertEquals(8, community.file(community.videos().get(0).fileId).data.length);
        assertTrue(post.body(), post.body().contains(community.videos().get(0).videoId));
    }

    @Test
    public void anImageWithNoFileIsLeftOutAndTheArticleIsPosted() {
        loginDomestic("Me");
        // In the test environment this content URI points to no file, so nothing is uploaded and
        // no attachment slot shows (0), yet the article is still posted.
        post(() -> Glink.startImageWrite(game, FREE, "Patch notes", "Bug fixes.", "content://media/external/images/media/1"), 0);
        assertTrue(community.files().isEmpty());
    }

    @Test
    public void aSaveThatEndsWhileTheGameIsPausedIsFinishedOnceOnResume() {
        loginDomestic("Me");
        Glink.startWrite(game, FREE, "Patch notes", "Bug fixes.");
        until(() -> "Free talk".equals(text(R.id.menus_button)));
        waitFor(R.id.save);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // The toast count is taken before saving, so the end can require exactly one more toast,
        // the save-complete one.
        int toasts = ShadowToast.shownToastCount();
        shown(R.id.save).performClick();
        // Pausing right after the click lets the save finish while paused: the article is stored,
        // but the SDK stays shown until resume, when it closes and shows its single completion
        // toast.
        gameController.pause();
        until(() -> !LoadingIndicator.isShowing());
        assertEquals(1, community.articles(CAFE_ID, FREE).size());
        assertTrue(Glink.isShowGlink(game));
        gameController.resume();
        until(() -> !Glink.isShowGlink(game));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(string(R.string.article_save_complete_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aUserWhoIsNotAMemberJoinsAndTheSameArticleIsPosted() {
        // A null nickname logs in a user who is not a cafe member, so startWrite first asks them
        // to join.
        loginDomestic(null);
        // Another member holds "Taken", so the nickname check reports it as already used before
        // "Me" is accepted.
        community.join(CAFE_ID, "other", "Taken");
        List<String> joined = new ArrayList<>();
        Glink.setOnJoinedListener(() -> joined.add(ME));
        post(() -> {
            Glink.startWrite(game, FREE, "Patch notes", "Bug fixes.");
            confirm("Join the community first.");
            nickname(R.id.join_nickname, "Taken", R.id.join_nickname_check, R.string.already_exist_nickname_message);
            nickname(R.id.join_nickname, "Me", R.id.join_nickname_check, R.string.available_nickname_message);
            // The join button stays disabled until the agreement box is clicked.
            assertFalse(shown(R.id.join_button).isEnabled());
            click(R.id.join_agree);
            click(R.id.join_button);
            // Waits for both the server membership and the joined listener; after joining, post
            // continues with the same prefilled article.
            until(() -> community.member(CAFE_ID, ME) != null && !joined.isEmpty());
            assertEquals("Me", community.member(CAFE_ID, ME).nickname);
        }, 0);
    }

    @Test
    public void theWriteScreenRefusesWhatItCannotPost() throws Exception {
        loginDomestic("Me");
        // A subject of one space counts as no subject; the content check below treats " " the same
        // way.
        Glink.startWrite(game, FREE, " ", "Bug fixes.");
        until(() -> "Free talk".equals(text(R.id.menus_button)));
        click(R.id.save);
        assertEquals(string(R.string.write_no_subject_error), ShadowToast.getTextOfLatestToast());
        ((EditText) shown(R.id.subject)).setText("Patch notes");
        ((EditText) shown(R.id.content)).setText(" ");
        click(R.id.save);
        assertEquals(string(R.string.write_no_content_error), ShadowToast.getTextOfLatestToast());

        // The storage permission and a resolver for the video pick intent let pick_movie start the
        // picker activity.
        shadowOf(game.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        Intent pick = new Intent(Intent.ACTION_PICK).setType("video/*");
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(pick, new ResolveInfo());
        File big = new File(game.getFilesDir(), "big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // setLength gives a 200 × 1024 × 1024 = 209,715,200-byte file without writing its
            // data; picking it must bring up the over-limit confirmation.
            file.setLength(200 * 1024 * 1024);
        }
        pickVideo(big);
        confirm(string(R.string.movie_over_limit_size_message));
        pickVideo(video());
        assertNotNull(shown(R.id.video_icon1));
        // Deleting the attachment empties slot 1; the screen is then closed with Glink.stop before
        // the next start.
        click(R.id.delete_attachment1);
        assertNull(shown(R.id.attachment1));
        Glink.stop(game);
        until(() -> !Glink.isShowGlink(game));

        // A path to no file: saving brings up the save-fail confirmation and nothing is stored.
        Glink.startImageWrite(game, FREE, "Patch notes", "Bug fixes.", "/no/such/shot.png");
        click(R.id.save);
        confirm(string(R.string.article_save_fail_message));
        assertTrue(community.articles(CAFE_ID, FREE).isEmpty());
    }

    /**
     * Clicks the movie picker, takes the intent the screen started for a result, and answers it
     * with RESULT_OK and a file URI for the given file.
     */
    private void pickVideo(File file) {
        click(R.id.pick_movie);
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        shadowOf(game).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        until(() -> true);
    }

    /**
     * Writes an 8-byte clip.mp4 into the app's files directory; the upload tests check that
     * exactly 8 bytes reach the server.
     */
    private File video() throws Exception {
        File video = new File(game.getFilesDir(), "clip.mp4");
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return video;
    }

    @Test
    public void globalStartImageAndVideoWriteUploadThroughTheGlobalUploaders() throws Exception {
        loginGlobal("Me");
        File image = imageFile("shot.png");
        Community.Post post = post(() -> Glink.startImageWrite(game, FREE, "Patch notes", "Bug fixes.", image.getPath()), R.id.thumbnail1);
        assertTrue(post.body(), post.body().contains(community.files().get(0).path()));
        // Cleared so the second post call reads the video article's ids rather than the image
        // article's.
        posted.clear();
        File video = video();
        post = post(() -> Glink.startVideoWrite(game, FREE, "Patch notes", "Bug fixes.", video.getPath()), R.id.video_icon1);
        assertTrue(post.body(), post.body().contains(community.videos().get(0).videoId));
    }
}
