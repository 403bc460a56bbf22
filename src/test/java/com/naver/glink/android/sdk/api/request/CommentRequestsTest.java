/*
 * Exercises the comment requests against the stub community. The domestic test uses the Requests
 * comment calls after an OAuth login, and the other test uses the CommentRequests comment-box
 * calls after a global login. Each creates an article, saves a top comment, replies to it, lists
 * comments, and deletes the reply. It checks both the responses and the stub's stored Reply list.
 */
package com.naver.glink.android.sdk.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.naver.glink.android.sdk.api.ApiTestBase;
import com.naver.glink.android.sdk.api.Response.Error;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse.CommonComment;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.stub.Community.Reply;
import com.nhn.android.naverlogin.OAuthLogin;

import org.junit.Test;

import java.util.List;

/** Domestic comments and the comment box of the global API. */
public class CommentRequestsTest extends ApiTestBase {

    /**
     * Adds one FREE article by WRITER and returns its id.
     */
    private int article() {
        return community.addArticle(CAFE_ID, FREE, WRITER, "Hello", "First post").articleId;
    }

    /**
     * Id -1 marks a new comment; refCommentId is -1 for a top-level comment, otherwise the number
     * of the parent comment.
     */
    private static Comment comment(int articleId, int refCommentId, String content) {
        Comment comment = Comment.newComment(-1, articleId, refCommentId, null);
        comment.content = content;
        return comment;
    }

    @Test
    public void domesticSaveListReplyDelete() {
        int articleId = article();
        // With login cancelled the save cannot log in and must fail with NEED_LOGIN.
        OAuthLogin.setCancelLogin(true);
        assertEquals("Log in first.", fails(Requests.saveCommentRequest(comment(articleId, -1, "Hi")), Error.NEED_LOGIN));
        OAuthLogin.setCancelLogin(false);
        login(WRITER);

        // returnValue is a JSON string; the returned contents escape & as &amp;, while the stored
        // comment keeps the raw &.
        JsonObject saved = JsonParser.parseString(
                ok(Requests.saveCommentRequest(comment(articleId, -1, "Nice & warm"))).returnValue).getAsJsonObject();
        assertEquals("Nice &amp; warm", saved.get("contents").getAsString());
        Comment answer = comment(articleId, saved.get("commentNo").getAsInt(), "Thanks");
        // targetMemberId makes the stored reply carry a mention of WRITER, resolved to the
        // nickname "Writer".
        answer.targetMemberId = WRITER;
        assertTrue(ok(Requests.saveCommentRequest(answer)).success);
        List<Reply> stored = community.comments(articleId);
        assertEquals("Nice & warm", stored.get(0).contents);
        assertEquals(stored.get(0).commentNo, stored.get(1).parentNo);
        assertEquals("Writer", stored.get(1).mentions.get(WRITER));

        // Page 1 lists both comments, with the reply at index 1.
        JsonObject list = JsonParser.parseString(ok(Requests.commentsRequest(articleId, 1)).returnValue).getAsJsonObject();
        assertEquals(2, list.get("totalCount").getAsInt());
        assertEquals("Thanks", list.getAsJsonArray("comments").get(1).getAsJsonObject().get("contents").getAsString());

        // Deleting needs only the comment number and the article id.
        ok(Requests.deleteCommentRequest(Comment.newComment(stored.get(1).commentNo, articleId)));
        assertEquals(1, community.comments(articleId).size());
    }

    @Test
    public void commentBoxListCreateReplyDelete() {
        int articleId = article();
        loginGlobal(WRITER);

        // The member level 9 passed in is echoed back, and the HTML in the contents comes back
        // unescaped.
        CommonComment top = ok(CommentRequests.saveRequest(comment(articleId, -1, "<b>First</b>"), 9)).result.comment;
        assertEquals("<b>First</b>", top.getContents());
        assertEquals(9, top.getCafeMemberLevel());
        assertTrue(top.mine);
        Comment reply = comment(articleId, top.commentNo, "Welcome");
        reply.mentionId = WRITER;
        reply.mentionNickname = "Writer";
        // A reply is saved with INVALID_CAFE_MEMBER_LEVEL instead of a level.
        CommentPostResponse.Result replied = ok(CommentRequests.saveRequest(reply, CommonComment.INVALID_CAFE_MEMBER_LEVEL)).result;
        assertEquals(top.commentNo, replied.parent.commentNo);
        assertTrue(replied.comment.isReply());
        assertEquals("Writer", replied.comment.getMentionNickname());
        assertEquals("Welcome", replied.comment.getContentsForEditing());

        // The top-level list holds only the one top comment, with replyCount 1, while count.total
        // counts both comments.
        CommentsResponse.Result comments = ok(CommentRequests.commentsRequest(articleId, -1)).result;
        assertEquals(1, comments.commentList.size());
        assertEquals(1, comments.commentList.get(0).replyCount);
        assertEquals(2, comments.count.total);
        assertTrue(comments.isLastRequest());
        // Replies are fetched separately under the parent's commentNo.
        CommentsResponse.Result replies = ok(CommentRequests.repliesRequest(articleId, top.commentNo, 1)).result;
        assertEquals(replied.comment.commentNo, replies.commentList.get(0).commentNo);

        ok(CommentRequests.deleteRequest(articleId, replied.comment));
        assertEquals(1, community.comments(articleId).size());
        // Deleting the same reply a second time fails because it is already gone.
        assertEquals("The comment does not exist.",
                fails(CommentRequests.deleteRequest(articleId, replied.comment), Error.GENERAL));
    }
}
