package com.naver.glink.android.sdk.model;

/**
 * A comment being written or changed. An id of -1 is a new comment; a refCommentId of -1 replies
 * to no other comment.
 */
public class Comment extends BaseModel {
    public int id = -1;
    public int articleId;
    public String content;
    public int refCommentId = -1;
    public String targetMemberId;
    public String mentionId;
    public String mentionNickname;

    public static Comment newComment(int id, int articleId) {
        // A comment on the article itself: it replies to no comment and targets no member.
        return newComment(id, articleId, -1, null);
    }

    public static Comment newComment(int id, int articleId, int refCommentId, String targetMemberId) {
        Comment comment = new Comment();
        comment.id = id;
        comment.articleId = articleId;
        comment.refCommentId = refCommentId;
        comment.targetMemberId = targetMemberId;
        return comment;
    }

    public boolean isNewComment() {
        // Only the id decides. Any other value, 0 included, marks an existing comment.
        return id == -1;
    }
}
