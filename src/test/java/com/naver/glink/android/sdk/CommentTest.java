package com.naver.glink.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;

import com.naver.glink.android.sdk.stub.Community;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class CommentTest extends ContentTestBase {
    /**
     * Article ids that the posted-comment listener receives, one per saved comment.
     */
    private final List<Integer> posted = new ArrayList<>();
    private Community.Post post;

    private void startArticle() {
        Glink.setOnPostedCommentListener(posted::add);
        post = community.addArticle(CAFE_ID, FREE, WRITER, "Patch notes", "Bug fixes.");
        // The seeded comment holds index 0, so a written comment lands at index 1.
        community.addComment(post.articleId, WRITER, 0, "First!");
        Glink.startArticle(game, post.articleId);
    }

    /** Types the comment into the open editor: a blank one cannot be saved; then saves it. */
    private void writeComment(String comment) {
        until(() -> shown(R.id.comment_edit) != null);
        ((EditText) shown(R.id.comment_edit)).setText("   ");
        // Spaces alone count as blank, so saving stays disabled.
        assertFalse(shown(R.id.comment_save).isEnabled());
        ((EditText) shown(R.id.comment_edit)).setText(comment);
        click(R.id.comment_save);
        until(() -> !posted.isEmpty());
        assertEquals(comment, community.comments(post.articleId).get(1).contents);
        // Exactly one callback is expected, carrying this article's id.
        assertEquals(List.of(post.articleId), posted);
    }

    @Test
    public void globalCommentsAreListedWrittenAndDeleted() {
        loginGlobal("Me");
        startArticle();
        until(() -> shows("First!"));

        click(R.id.comment_write);
        writeComment("Great patch");
        // The count rises from 1 to 2 once the new comment is listed.
        until(() -> shows("Great patch") && "2".equals(text(R.id.comments_count)));

        click(R.id.delete);
        // Deleting asks first, and only the positive answer removes the comment on the server.
        confirm(string(R.string.delete_confirm_message));
        until(() -> community.comments(post.articleId).size() == 1 && !shows("Great patch"));
    }

    @Test
    public void domesticCommentsGoThroughThePageLinks() {
        loginDomestic("Me");
        startArticle();
        WebView web = articlePage();
        // Reading comments is answered by loading a listComments call that carries the comment
        // texts into the page.
        link(web, "glink://readComments?page=1");
        until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:listComments(")
                && shadowOf(web).getLastLoadedUrl().contains("First!"));

        // This link opens the same native editor, so writeComment is reused here.
        link(web, "glink://createComment");
        writeComment("Great patch");
        until(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:addComment(")
                && shadowOf(web).getLastLoadedUrl().contains("Great patch"));

        // The link names the written comment by its commentNo, the second in the server's list.
        link(web, "glink://deleteComment?commentId=" + community.comments(post.articleId).get(1).commentNo);
        confirm(string(R.string.delete_confirm_message));
        until(() -> community.comments(post.articleId).size() == 1
                && shadowOf(web).getLastLoadedUrl().startsWith("javascript:removeComment("));
    }
}
