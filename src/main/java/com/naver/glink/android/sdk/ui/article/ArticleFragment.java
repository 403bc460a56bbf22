package com.naver.glink.android.sdk.ui.article;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentPostResponse;
import com.naver.glink.android.sdk.api.request.CommentRequests.CommentsResponse;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.ItemsDialogFragment;
import com.naver.glink.android.sdk.ui.base.ArticleEventListener;
import com.naver.glink.android.sdk.ui.base.BaseListFragment;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Native article screen (global API): the article from {@code GET /articles/{id}} with its
 * comments below it, through {@link ArticleAdapter}. Built with a parent comment it is the replies
 * screen of that comment instead: the parent on top and its replies, oldest first.
 */
public class ArticleFragment extends BaseListFragment implements ArticleEventListener {
    private static final String ARG_ARTICLE_ID = "com.naver.glink.ARG_ARTICLE_ID";
    private static final String ARG_PARENT_COMMENT = "com.naver.glink.ARG_PARENT_COMMENT";
    private static final String ARG_WRITE_REPLY = "com.naver.glink.ARG_WRITE_REPLY";
    private static final String MORE_ACTIONS_DIALOG_TAG = "ARTICLE_MORE_ACTIONS_DIALOG_TAG";
    /**
     * Member levels from this one up are the community's staff, shown with the staff badge.
     */
    static final int STAFF_MEMBER_LEVEL = 888;

    /**
     * Carries the parent comment through the arguments as JSON.
     */
    private static final Gson GSON = new Gson();

    private int articleId;
    /**
     * Handed over by the article screen to its replies screen; loaded again when missing.
     */
    private GResponses.ArticleResponse article;
    private CommentsResponse.CommonComment parentComment;
    private boolean writeReply;

    private ArticleAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private CommentFragment commentFragment;
    /**
     * Non-null while a page of comments is loading, so at most one page is asked for at a time.
     */
    private Request<CommentsResponse> commentsRequest;
    /**
     * The last known like state. It decides whether the next tap likes or takes the like back.
     */
    private boolean liked;
    /**
     * Set while a like request is out, so a second tap is ignored until the answer comes.
     */
    private boolean likeRequesting;

    public static ArticleFragment newInstance(int articleId) {
        ArticleFragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ARTICLE_ID, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The replies screen of a comment.
     *
     * @param writeReply whether the comment editor opens at once for a reply
     */
    public static ArticleFragment newInstance(int articleId, GResponses.ArticleResponse article,
                                              CommentsResponse.CommonComment parentComment, boolean writeReply) {
        ArticleFragment fragment = newInstance(articleId);
        // The parent travels in the arguments, so a recreated screen is still a replies screen.
        fragment.getArguments().putString(ARG_PARENT_COMMENT, GSON.toJson(parentComment));
        fragment.getArguments().putBoolean(ARG_WRITE_REPLY, writeReply);
        // Only a field, so a recreated replies screen has no article and loads it again.
        fragment.article = article;
        return fragment;
    }

    /**
     * The system recreates fragments through this public no-argument constructor.
     */
    public ArticleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            articleId = getArguments().getInt(ARG_ARTICLE_ID);
            String parent = getArguments().getString(ARG_PARENT_COMMENT);
            if (parent != null) {
                parentComment = GSON.fromJson(parent, CommentsResponse.CommonComment.class);
            }
            writeReply = getArguments().getBoolean(ARG_WRITE_REPLY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        commentFragment = CommentFragment.newInstance();
        // The article screen shows the newest comments at the bottom and pages back to older
        // ones; the replies screen lists replies oldest first.
        adapter = new ArticleAdapter(getActivity(), this, !isRepliesScreen());
        setListAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabNavigator.popToLastChild();
            }
        });
        view.findViewById(R.id.comment_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writeComment(newComment());
            }
        });

        if (isRepliesScreen()) {
            // The parent shows before any reply arrives. The article is loaded only for the
            // permission and member-level checks in writeComment.
            adapter.setInitialComment(parentComment);
            loadComments(-1, firstRepliesPage());
            if (article == null) {
                loadArticle();
            }
            // If the article has not arrived yet, writeComment opens the editor without the
            // write-permission check and with INVALID_CAFE_MEMBER_LEVEL.
            if (writeReply) {
                writeComment(newComment());
            }
        } else if (article != null) {
            adapter.setArticle(article);
            // The page argument is not used on the article screen.
            loadComments(-1, -1);
            loadLikes();
        } else {
            loadArticle();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The editor is closed when the screen goes to the background.
        closeCommentEditor();
        if (adapter != null && getView() != null) {
            ListView listView = getListView();
            // Only rows from the first to the last visible position are released.
            adapter.releaseMediaViews(listView, listView.getFirstVisiblePosition(), listView.getLastVisiblePosition());
        }
    }

    private boolean isRepliesScreen() {
        return parentComment != null;
    }

    /**
     * Replies are paged oldest first, so the first request asks for the last page.
     */
    private int firstRepliesPage() {
        // Example: a last replies page of 3 asks for page 3. A value of 0 or below asks for page
        // 1.
        return Math.max(1, parentComment.getLastRepliesPage());
    }

    /**
     * A new comment on this screen: a comment on the article, or a reply to the parent comment.
     */
    private Comment newComment() {
        // On the replies screen refCommentId is the parent's commentNo. On the article screen it
        // is -1.
        return Comment.newComment(-1, articleId, isRepliesScreen() ? parentComment.commentNo : -1, null);
    }

    /**
     * Loads everything again: the article (on the article screen) and the first comments.
     */
    @Override
    public void refresh() {
        // The replies screen reloads only the replies. The article screen reloads its comments and
        // likes after the article arrives.
        if (isRepliesScreen()) {
            adapter.setInitialComment(parentComment);
            loadComments(-1, firstRepliesPage());
        } else {
            loadArticle();
        }
    }

    private void loadArticle() {
        TabNavigator.showProgress();
        GRequests.articleRequest(articleId).execute(getActivity(), new RequestListener<GResponses.ArticleResponse>(true) {
            @Override
            public void onSuccess(GResponses.ArticleResponse response) {
                // Kept even on the replies screen, where nothing else is drawn from it.
                article = response;
                if (getActivity() == null || isRepliesScreen()) {
                    return;
                }
                onLoaded();
                adapter.setArticle(response);
                // Comments are reloaded only once the article is shown. A comments page still
                // loading makes this call do nothing.
                loadComments(-1, -1);
                loadLikes();
            }

            @Override
            public void onFailure(GResponses.ArticleResponse response, VolleyError error) {
                if (getActivity() == null) {
                    return;
                }
                // An article that cannot be shown (deleted, unknown, not allowed) is reported
                // and the screen is left.
                String message = response != null && response.hasErrorMessage()
                        ? response.getError().errorMessage : getString(R.string.network_error);
                // The screen is left once the alert goes away, however it was closed.
                DialogHelper.showAlert(getFragmentManager(), message, new DialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onDismissed(DialogInterface dialog) {
                        TabNavigator.popToLastChild();
                    }
                });
            }

            @Override
            public void onFinally(GResponses.ArticleResponse response, VolleyError error) {
                TabNavigator.hideProgress();
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Loads a page of comments: on the article screen the comments older than lastCommentNo (-1:
     * the newest), on the replies screen the given page of replies.
     */
    void loadComments(int lastCommentNo, int page) {
        // A call while a page loads is dropped, not queued.
        if (commentsRequest != null) {
            return;
        }

        commentsRequest = isRepliesScreen()
                ? CommentRequests.repliesRequest(articleId, parentComment.commentNo, page)
                : CommentRequests.commentsRequest(articleId, lastCommentNo);
        commentsRequest.execute(getActivity(), new RequestListener<CommentsResponse>() {
            @Override
            public void onSuccess(CommentsResponse response) {
                if (getActivity() == null) {
                    return;
                }
                // A failure without a message shows nothing.
                if (response.success) {
                    adapter.appendComments(response.result);
                } else if (!TextUtils.isEmpty(response.getMessage())) {
                    DialogHelper.showAlert(getFragmentManager(), response.getMessage());
                }
            }

            @Override
            public void onFinally(CommentsResponse response, VolleyError error) {
                // Cleared so that the next page can be asked for.
                commentsRequest = null;
                if (swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
            }
        });
    }

    private void loadLikes() {
        GRequests.likeCountRequest(articleId).execute(getActivity(), new RequestListener<GResponses.LikeCountResponse>(true) {
            @Override
            public void onSuccess(GResponses.LikeCountResponse response) {
                GResponses.LikeCountResponse.Reaction like = response.getLikeReaction();
                showLikes(like.count, like.isReacted);
            }
        });
    }

    private void showLikes(int count, boolean reacted) {
        liked = reacted;
        if (adapter != null) {
            adapter.updateHighlight(new HighlightEvent(count, reacted));
        }
    }

    /**
     * Likes the article, or takes the like back; a viewer who is not logged in is asked to log in
     * first.
     */
    public void toggleLike() {
        // Ignored until the article is known, and while a like request is out.
        if (article == null || likeRequesting) {
            return;
        }
        if (!LoginManager.isLoggedIn(getActivity())) {
            requestLogin(new Runnable() {
                @Override
                public void run() {
                    // After a login only the like state is read again, and the viewer taps once
                    // more to like.
                    loadLikes();
                }
            });
            return;
        }
        // The server's description is preferred, with a generic text when it gives none.
        if (!article.isLikeable) {
            DialogHelper.showAlert(getFragmentManager(), !TextUtils.isEmpty(article.likeAuthDesc)
                    ? article.likeAuthDesc : getString(R.string.like_permission_error));
            return;
        }

        likeRequesting = true;
        // Asks for the opposite of the last known state.
        GRequests.likeRequest(articleId, !liked).execute(getActivity(), new RequestListener<GResponses.LikeResponse>() {
            @Override
            public void onSuccess(GResponses.LikeResponse response) {
                // The server's count and state replace the local ones.
                showLikes(response.count, response.isReacted);
                postEvent(new ArticleLikeChangedEvent(articleId, response.count, response.isReacted));
            }

            @Override
            public void onFinally(GResponses.LikeResponse response, VolleyError error) {
                likeRequesting = false;
            }
        });
    }

    /**
     * The writer can edit or delete the article; anyone else can report it.
     */
    public void showMoreActions() {
        if (article == null) {
            return;
        }
        List<String> actions = new ArrayList<>();
        if (article.isWriter) {
            actions.add(getString(R.string.edit));
            actions.add(getString(R.string.delete));
        } else {
            actions.add(getString(R.string.article_report));
        }
        // The tag lets onItemClicked pick out this dialog's clicks on the bus.
        ItemsDialogFragment.newInstance(null, actions).show(getFragmentManager(), MORE_ACTIONS_DIALOG_TAG);
    }

    @Subscribe
    public void onItemClicked(ItemsDialogFragment.ItemClickedEvent event) {
        // Every ItemClickedEvent on the bus arrives here. Only this screen's dialog is handled.
        if (!TextUtils.equals(event.tag, MORE_ACTIONS_DIALOG_TAG)) {
            return;
        }
        // Items are matched by their text, so these labels must be the same strings
        // showMoreActions added.
        if (TextUtils.equals(event.item, getString(R.string.edit))) {
            // Opens the write screen on this article to edit it.
            ArticleActions.editArticle(this, articleId);
        } else if (TextUtils.equals(event.item, getString(R.string.delete))) {
            ArticleActions.deleteArticle(this, articleId, false);
        } else if (TextUtils.equals(event.item, getString(R.string.article_report))) {
            GRequests.reportArticleRequest(articleId).execute(getActivity(), new RequestListener<Responses.SuccessResponse>() {
                @Override
                public void onSuccess(Responses.SuccessResponse response) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.article_report_complete_message, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Opens the profile of a writer; a viewer who is not logged in is asked to log in first.
     */
    public void showProfile(final String userId, final boolean isWriter) {
        if (!LoginManager.isLoggedIn(getActivity())) {
            requestLogin(new Runnable() {
                @Override
                public void run() {
                    TabNavigator.showProfile(userId, isWriter);
                }
            });
            return;
        }
        TabNavigator.showProfile(userId, isWriter);
    }

    public void editComment(CommentsResponse.CommonComment comment) {
        // Editing keeps the comment's own number and, for a reply, its parent. No target member is
        // set.
        Comment edited = Comment.newComment(comment.commentNo, articleId,
                comment.isReply() ? comment.parentCommentNo : -1, null);
        edited.content = comment.getContentsForEditing();
        edited.mentionId = comment.getMentionId();
        edited.mentionNickname = comment.getMentionNickname();
        writeComment(edited);
    }

    public void deleteComment(final CommentsResponse.CommonComment comment) {
        DialogHelper.showConfirm(getFragmentManager(), getString(R.string.delete_confirm_message), new DialogHelper.ConfirmDialogListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                CommentRequests.deleteRequest(articleId, comment).execute(getActivity(), new RequestListener<CommentPostResponse>() {
                    @Override
                    public void onSuccess(CommentPostResponse response) {
                        // A failure without a message shows nothing.
                        if (response.success) {
                            // Every screen of this article, and the article lists, follow the
                            // new counts.
                            postEvent(new CommentFragment.CommentPostResult(articleId, response));
                        } else if (!TextUtils.isEmpty(response.getMessage())) {
                            DialogHelper.showAlert(getFragmentManager(), response.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * On the article screen: opens the replies screen of the comment. On the replies screen:
     * writes a reply to the parent comment, naming the writer of the reply it answers.
     *
     * @param writeReply whether the comment editor opens at once
     */
    public void showReplies(CommentsResponse.CommonComment comment, boolean writeReply) {
        if (!isRepliesScreen()) {
            TabNavigator.showReplies(articleId, article, comment, writeReply);
            return;
        }

        Comment reply = newComment();
        // A reply to someone else's reply mentions its writer. Answering the parent itself, or
        // one's own reply, mentions no one.
        if (comment.isReply() && !comment.mine) {
            reply.mentionId = comment.userIdNo;
            reply.mentionNickname = comment.userName;
        }
        writeComment(reply);
    }

    /**
     * A tap on an image or video closes the comment editor.
     */
    public void onAttachmentClick() {
        closeCommentEditor();
    }

    public static void setStaffImage(ImageView staffImage, int memberLevel) {
        // Levels of 888 and above get the badge.
        if (memberLevel >= STAFF_MEMBER_LEVEL) {
            staffImage.setImageResource(R.drawable.gl_icon_staff);
            staffImage.setVisibility(View.VISIBLE);
        } else {
            staffImage.setVisibility(View.GONE);
        }
    }

    private void writeComment(final Comment comment) {
        if (!LoginManager.isLoggedIn(getActivity())) {
            requestLogin(new Runnable() {
                @Override
                public void run() {
                    // What the viewer may do was read before the login: it is read again first.
                    GRequests.articleRequest(articleId).execute(getActivity(), new RequestListener<GResponses.ArticleResponse>(true) {
                        @Override
                        public void onSuccess(GResponses.ArticleResponse response) {
                            article = response;
                            // Tried again with the fresh article, now that the viewer is logged
                            // in.
                            writeComment(comment);
                        }
                    });
                }
            });
            return;
        }
        // Only new comments are checked. Editing an existing comment skips the write permission.
        if (article != null && comment.isNewComment() && !article.isCommentWritable) {
            DialogHelper.showAlert(getFragmentManager(), !TextUtils.isEmpty(article.commentAuthDesc)
                    ? article.commentAuthDesc : getString(R.string.comment_write_permission_error));
            return;
        }
        // Without the article the editor gets the invalid level.
        int memberLevel = article != null ? article.cafeMemberLevel : CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL;
        commentFragment.show(getActivity(), comment, memberLevel);
    }

    private void closeCommentEditor() {
        // Closed only while the editor is added to a screen.
        if (commentFragment != null && commentFragment.isAdded()) {
            commentFragment.close();
        }
    }

    /**
     * Asks the viewer to log in; after a login the action runs.
     */
    private void requestLogin(final Runnable afterLogin) {
        LoginManager.requestLogin(getActivity(), new LoggedInListener(this, afterLogin))
                .setLabelAndOptions(getString(R.string.require_login_message), null)
                .start();
    }

    @Subscribe
    public void onCommentSaved(CommentFragment.CommentSaveEvent event) {
        // Failed saves, saves on other articles, and events that arrive before the list exists are
        // ignored.
        if (event.postResponse == null || !event.postResponse.success || event.comment.articleId != articleId
                || adapter == null) {
            return;
        }
        CommentPostResponse.Result result = event.postResponse.result;
        // A new comment joins the list; a reply only on the replies screen of its parent.
        if (event.comment.isNewComment() && result != null && result.comment != null
                && (!isRepliesScreen() || event.comment.refCommentId == parentComment.commentNo)) {
            adapter.appendComment(result.comment);
        }
        // Runs for edits as well as new comments.
        adapter.onCommentPosted(event.postResponse);
    }

    @Subscribe
    public void onCommentPostResult(CommentFragment.CommentPostResult event) {
        if (event.articleId != articleId || event.response == null || !event.response.success || adapter == null) {
            return;
        }
        adapter.onCommentPosted(event.response);
    }

    @Subscribe
    public void onSavedArticle(WriteFragment.SavedArticle savedArticle) {
        // The article was edited: it is shown as saved.
        if (!isRepliesScreen() && savedArticle.savedResponse.articleId == articleId) {
            loadArticle();
        }
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabUnselected() {
    }

    /**
     * After deleting the article the lists that show it follow.
     */
    @Override
    public void onEvent(ArticleActions.DeletedArticle deletedArticle) {
        // Posted again on the bus so that the article lists drop the article.
        postEvent(deletedArticle);
    }

    /**
     * The like state shown below the article: the like count (-1 while unknown) and whether the
     * viewer likes the article.
     */
    public static class HighlightEvent extends BaseModel {
        public final int likeCount;
        public final boolean liked;

        HighlightEvent(int likeCount, boolean liked) {
            this.likeCount = likeCount;
            this.liked = liked;
        }
    }

    /**
     * Posted on the bus after the viewer liked an article or took the like back.
     */
    public static class ArticleLikeChangedEvent extends BaseModel {
        public final int articleId;
        public final int likeCount;
        public final boolean likeIt;

        ArticleLikeChangedEvent(int articleId, int likeCount, boolean likeIt) {
            this.articleId = articleId;
            this.likeCount = likeCount;
            this.likeIt = likeIt;
        }
    }

    /**
     * Holds the screen weakly, so a login that ends after the screen is gone does nothing.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        private final WeakReference<ArticleFragment> fragmentRef;
        private final Runnable afterLogin;

        LoggedInListener(ArticleFragment fragment, Runnable afterLogin) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.afterLogin = afterLogin;
        }

        @Override
        public void onLoggedIn(boolean success) {
            ArticleFragment fragment = fragmentRef.get();
            // A failed login drops the action, and so does a screen that is gone or detached.
            if (!success || fragment == null || fragment.getActivity() == null) {
                return;
            }
            afterLogin.run();
        }
    }
}
