/*
 * Shows one article in a WebView and connects the page to native actions. loadArticle points the
 * WebView at the article request's URL and headers. Links using the glink scheme are routed to
 * handleScheme, which starts likes, comment edits and deletes, profile navigation or login.
 * Results go back into the page as javascript: URLs. The comment editor is opened and closed
 * through CommentMessageHandler messages, delayed by 100 ms. Actions that need login resume
 * afterwards through LoggedInListener. Membership data is fetched lazily into articleMetaData and
 * cleared on every reload.
 */
package com.naver.glink.android.sdk.ui.article;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.Broadcaster;
import com.naver.glink.android.sdk.Glink;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.CommentRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.RequestHelper;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.ui.DialogHelper;
import com.naver.glink.android.sdk.ui.base.BaseFragment;
import com.naver.glink.android.sdk.ui.tabs.Tab;
import com.naver.glink.android.sdk.ui.tabs.TabNavigator;
import com.naver.glink.android.sdk.ui.write.WriteFragment;
import com.naver.glink.android.sdk.util.CafeAppUtils;
import com.naver.glink.android.sdk.util.NetworkUtils;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewArticleFragment extends BaseFragment {
    private static final String logTag = WebViewArticleFragment.class.getSimpleName();

    private static final String ARTICLE_ID_ARG = "com.naver.glink.ARG_ARTICLE_ID";
    /**
     * Delay for both queued opening and queued closing of the comment editor. Both post the same
     * message code, so each post removes any pending one first. A tap on a comment link schedules
     * a close on ACTION_UP, and the link's own show message can then replace that close before it
     * runs.
     */
    private static final long REQUEST_DELAY_MS = 100L;

    /**
     * Read from the arguments in onCreate; it stays 0 if no arguments were set.
     */
    private int articleId;

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View commentWriteButton;
    private View backButton;

    /**
     * Null means not fetched yet. loadArticle resets it and ensureMetaDataThen fills it on demand.
     */
    private Responses.ArticleMetaDataResponse articleMetaData;

    /**
     * Created in onViewCreated but not attached there. The touch listener and closeCommentEditor
     * call it directly, so they depend on the view having been created.
     */
    private CommentFragment commentFragment;
    /**
     * Holds the fragment only weakly, so queued delayed messages do not keep a destroyed fragment
     * alive.
     */
    private CommentMessageHandler messageHandler = new CommentMessageHandler(this);

    /**
     * A new instance is added in each onResume and removed in onPause, so the add and remove calls
     * must stay paired.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * True from view creation until the first load passes 50% progress or finishes. onPageStarted
     * shows the tab progress only while it is true, so only the first load shows it and later
     * reloads rely on the swipe indicator.
     */
    private boolean pageLoading;

    /**
     * Stores the id in the arguments bundle so onCreate can read it back when the framework
     * recreates the fragment.
     */
    public static WebViewArticleFragment newInstance(int articleId) {
        WebViewArticleFragment fragment = new WebViewArticleFragment();
        Bundle args = new Bundle();
        args.putInt(ARTICLE_ID_ARG, articleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            articleId = getArguments().getInt(ARTICLE_ID_ARG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view_article, container, false);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set before the first load so onPageStarted shows the tab progress indicator.
        pageLoading = true;
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new ArticleChromeClient());
        webView.setWebViewClient(new ArticleWebViewClient());

        // Appends the SDK agent after the WebView's default string, separated by a space. When the
        // SDK agent is empty, the default is kept unchanged.
        String userAgent = RequestHelper.getUserAgent();
        if (!TextUtils.isEmpty(userAgent)) {
            String userAgentString = webView.getSettings().getUserAgentString();
            webView.getSettings().setUserAgentString(userAgentString + " " + userAgent);
        }

        // 터치 시 댓글 작성 화면 닫기
        webView.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap counts only if both movements are under 5 px. For example, down at
                    // (100,200) and up at (103,198) gives deltas 3 and 2, so the editor closes; a
                    // 20 px scroll does not. The close is delayed so that a link tap can override
                    // it.
                    if (commentFragment.isVisible() && (Math.abs(downX - event.getX()) < 5.0f && Math.abs(downY - event.getY()) < 5.0f)) {
                        closeCommentEditor(true);
                    }
                }
                // Returning false lets the WebView still receive every touch for scrolling and
                // link clicks.
                return false;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(GlinkSdk.getTheme().primaryColor);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Closes the editor immediately so no stale editor stays over the reloaded page.
                closeCommentEditor(false);
                loadArticle();
            }
        });

        backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TabNavigator.popToLastChild();
            }
        });

        commentWriteButton = view.findViewById(R.id.comment_write);
        GlinkSdk.getTheme().applyBackground(commentWriteButton, R.drawable.gl_ls_btn_comment_selector);
        commentWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of -1 marks a new comment; onCommentSaved uses the same value to choose
                // addComment. postAction false runs the login and membership checks right away.
                writeComment(Comment.newComment(-1, articleId), false);
            }
        });

        commentFragment = CommentFragment.newInstance();

        loadArticle();
    }

    @Override
    public void onResume() {
        // Both buttons are reset to visible because the listener below only reacts to later back
        // stack changes. The listener scans every entry and hides both buttons while any entry is
        // tagged CommentFragment.BACK_STACK_TAG.
        webView.onResume();
        backButton.setVisibility(View.VISIBLE);
        commentWriteButton.setVisibility(View.VISIBLE);

        final FragmentManager fragmentManager = getActivity().getFragmentManager();
        backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean hasCommentBackStack = false;
                for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                    String name = fragmentManager.getBackStackEntryAt(i).getName();
                    if (TextUtils.equals(name, CommentFragment.BACK_STACK_TAG)) {
                        hasCommentBackStack = true;
                        break;
                    }
                }
                backButton.setVisibility(hasCommentBackStack ? View.GONE : View.VISIBLE);
                commentWriteButton.setVisibility(hasCommentBackStack ? View.GONE : View.VISIBLE);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the editor and any fullscreen video before pausing, so neither stays open while
        // the fragment is not shown.
        closeCommentEditor(false);
        GlinkSdk.hideFullscreenView(getActivity());
        getActivity().getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        webView.onPause();
    }

    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT && webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * With no network, an error is shown and nothing loads. If the login token needs refreshing,
     * the login runs first and the reload listener calls this method again. Otherwise the WebView
     * loads the request URL together with its headers.
     */
    public void loadArticle() {
        // The member's state is asked again with the article, as a join may have changed it.
        articleMetaData = null;
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showErrorMessage(R.string.network_error);
            return;
        }

        if (LoginManager.needsTokenRefresh(getActivity())) {
            LoginManager.login(getActivity(), LoggedInListener.reloadArticleListener(this));
        } else {
            Request request = buildArticleRequest();
            webView.loadUrl(request.getUrl(), request.getHeaders());
        }
    }

    /**
     * Passes GlinkSdk.isInactive() into the article request along with the id.
     */
    private Request<Response> buildArticleRequest() {
        return Requests.articleRequest(articleId, GlinkSdk.isInactive());
    }

    /**
     * Works in three paths. With postAction, the comment is queued 100 ms later, and the handler
     * calls back here with postAction false. Logged-out users get a login request that retries the
     * comment afterwards. Logged-in users pass the membership check, and then only new comments
     * are checked against commentWritable; edits skip that check.
     */
    private void writeComment(final Comment comment, boolean postAction) {
        if (postAction) {
            messageHandler.removeMessages(CommentMessageHandler.WHAT_SHOW_COMMENT);
            messageHandler.sendMessageDelayed(Message.obtain(messageHandler, CommentMessageHandler.WHAT_SHOW_COMMENT, comment), REQUEST_DELAY_MS);
        } else if (!LoginManager.isLoggedIn(getActivity())) {
            LoginManager.requestLogin(getActivity(), LoggedInListener.retryCommentListener(this, comment))
                    .setLabelAndOptions(getResources().getString(R.string.require_login_message), null)
                    .start();
        } else {
            ensureMetaDataThen(new Runnable() {
                @Override
                public void run() {
                    if (comment.isNewComment() && !articleMetaData.commentWritable) {
                        DialogHelper.showAlert(getFragmentManager(), getString(R.string.comment_write_permission_error));
                        return;
                    }
                    commentFragment.show(getActivity(), comment, CommentRequests.CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL);
                }
            });
        }
    }

    /**
     * Works recursively. When the data is null, it fetches it, stores it and calls itself again,
     * which then runs the membership branch. Members run onReady, and a null onReady is allowed.
     * Non-members get a join prompt whose confirm button opens the profile tab, and onReady is not
     * run. A failed fetch shows the server's message in an alert if there is one, or a retry toast
     * otherwise.
     */
    private void ensureMetaDataThen(final Runnable onReady) {
        if (articleMetaData == null) {
            Requests.articleMetaDataRequest(articleId).execute(getActivity(), new RequestListener(true) {
                public void onMetaDataLoaded(Responses.ArticleMetaDataResponse response) {
                    articleMetaData = response;
                    ensureMetaDataThen(onReady);
                }

                public void onMetaDataFailed(Responses.ArticleMetaDataResponse response, VolleyError e) {
                    if (response == null || !response.hasErrorMessage()) {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.retry_after_a_while_message), Toast.LENGTH_SHORT).show();
                    } else {
                        DialogHelper.showAlert(getActivity().getFragmentManager(), response.getError().errorMessage);
                    }
                }

                @Override
                public void onFailure(Response response, VolleyError e) {
                    onMetaDataFailed((Responses.ArticleMetaDataResponse) response, e);
                }

                @Override
                public void onSuccess(Response response) {
                    onMetaDataLoaded((Responses.ArticleMetaDataResponse) response);
                }
            });
        } else if (articleMetaData.isCafeMember) {
            if (onReady != null) {
                onReady.run();
            }
        } else {
            DialogHelper.showConfirm(getActivity().getFragmentManager(), getActivity().getString(R.string.require_join_message), new DialogHelper.ConfirmDialogListener() {
                @Override
                public void onConfirm(DialogInterface dialog, int which) {
                    TabNavigator.selectTab(Tab.Type.PROFILE);
                }
            });
        }
    }

    /**
     * The delayed form posts a message with a null object, which the handler reads as "close".
     * Removing pending messages first means the latest request, whether show or close, wins.
     */
    private void closeCommentEditor(boolean delayed) {
        if (delayed) {
            messageHandler.removeMessages(CommentMessageHandler.WHAT_SHOW_COMMENT);
            messageHandler.sendMessageDelayed(Message.obtain(messageHandler, CommentMessageHandler.WHAT_SHOW_COMMENT), REQUEST_DELAY_MS);
        } else {
            commentFragment.close();
        }
    }

    @Subscribe
    public void onCommentSaved(CommentFragment.CommentSaveEvent event) {
        // The save result is passed into the page as a raw script argument, for example
        // returnValue {...} becomes javascript:addComment({...}). An id of -1 means a created
        // comment; any other id is an update. Unsuccessful saves change nothing on the page.
        if (event.saveResponse.success) {
            if (event.comment.id == -1) { // create
                webView.loadUrl(String.format("javascript:addComment(%s)", event.saveResponse.returnValue));
            } else { // update
                webView.loadUrl(String.format("javascript:modifyComment(%s)", event.saveResponse.returnValue));
            }
        }
    }

    @Subscribe
    public void onGlinkModelEvent(GlinkSdk.GlinkModel model) {
        closeCommentEditor(false);
    }

    /**
     * The URI host names the action and its query carries the arguments. Null or host-less URIs
     * are ignored.
     */
    private void handleScheme(final Uri uri) {
        if (uri == null) {
            return;
        }

        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return;
        }

        // Every action except the two comment editors schedules closing the editor first. Those
        // two post their own delayed show, which replaces a pending close.
        if (!Arrays.asList("createComment", "updateComment").contains(host)) {
            closeCommentEditor(true);
        }

        switch (host) {
            case "likeIt":
                likeArticle();
                break;

            case "updateArticle":
                ArticleActions.editArticle(this, articleId);
                break;

            case "deleteArticle":
                ArticleActions.deleteArticle(this, articleId, false);
                break;

            case "readComments":
                loadComments(Integer.valueOf(uri.getQueryParameter("page")));
                break;

            case "createComment":
                int refCommentId;

                if (TextUtils.isEmpty(uri.getQueryParameter("refCommentId"))) {
                    refCommentId = -1;
                } else {
                    refCommentId = Integer.valueOf(uri.getQueryParameter("refCommentId"));
                }

                String targetMemberId = null;
                if (!TextUtils.isEmpty(uri.getQueryParameter("targetMemberId"))) {
                    targetMemberId = uri.getQueryParameter("targetMemberId");
                }

                writeComment(Comment.newComment(-1, articleId, refCommentId, targetMemberId), true);
                break;

            case "updateComment":
                // The existing text from the link is prefilled into the comment being edited.
                final int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
                String content = uri.getQueryParameter("content");
                Comment updateComment = Comment.newComment(commentId, articleId);
                updateComment.content = content;

                writeComment(updateComment, true);
                break;

            case "deleteComment":
                // The comment id is parsed only after the user confirms, from the captured final
                // uri.
                DialogHelper.showConfirm(getFragmentManager(), getString(R.string.delete_confirm_message), new DialogHelper.ConfirmDialogListener() {
                    @Override
                    public void onConfirm(DialogInterface dialog, int which) {
                        int commentId = Integer.valueOf(uri.getQueryParameter("commentId"));
                        deleteComment(Comment.newComment(commentId, articleId));
                    }
                });
                break;

            case "back":
                TabNavigator.popToLastChild();
                break;

            case "joinCafe":
                TabNavigator.selectTab(Tab.Type.PROFILE);
                break;

            case "login":
                LoginManager.login(getActivity(), LoggedInListener.reloadArticleListener(this));
                break;

            case "showArticlePhotoList":
                int index = Integer.valueOf(uri.getQueryParameter("index"));
                // getQueryParameters returns every imgUrl value in the order it appears, and index
                // selects the image shown first.
                List<String> imgUrls = uri.getQueryParameters("imgUrl");
                ArticleActions.showImageDialog(getActivity(), index, imgUrls);
                break;

            case "goProfile":
                String userId = uri.getQueryParameter("userId");
                // Boolean.valueOf yields true only for the text "true", in any letter case; a
                // missing or other value gives false.
                boolean isWriter = Boolean.valueOf(uri.getQueryParameter("isWriter"));
                goProfile(userId, isWriter);
                break;

            case "voteSuccess":
                Broadcaster.notifyVoteSuccess(articleId);
                break;

            default:
                // Unknown hosts are only logged and are still consumed, because
                // shouldOverrideUrlLoading returns true for the glink scheme.
                Log.d(logTag, "host: " + host + "에 대한 처리가 없습니다.");
                break;
        }
    }

    /**
     * Logged-out users are sent to login, and likeItListener calls this method again on success.
     * Otherwise the membership check runs before the like request. On success, returnValue goes to
     * the page's likeIt. On failure, an alert appears only when the server sent a message.
     */
    private void likeArticle() {
        if (!LoginManager.isLoggedIn(getActivity())) {
            LoginManager.requestLogin(getActivity(), LoggedInListener.likeItListener(this))
                    .setLabelAndOptions(getString(R.string.require_login_message), null)
                    .start();
        } else {
            ensureMetaDataThen(new Runnable() {
                @Override
                public void run() {
                    Requests.articleLikesRequest(articleId).execute(getActivity(), new RequestListener(true) {
                        public void onLikesLoaded(Responses.ArticleLikesResponse response) {
                            if (response.success) {
                                webView.loadUrl(String.format("javascript:likeIt(%s)", response.returnValue));
                            }
                        }

                        public void onLikesFailed(Responses.ArticleLikesResponse response, VolleyError e) {
                            if (response != null && response.hasErrorMessage()) {
                                DialogHelper.showAlert(getFragmentManager(), response.getError().errorMessage);
                            }
                        }

                        @Override
                        public void onFailure(Response response, VolleyError e) {
                            onLikesFailed((Responses.ArticleLikesResponse) response, e);
                        }

                        @Override
                        public void onSuccess(Response response) {
                            onLikesLoaded((Responses.ArticleLikesResponse) response);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs without login or membership checks. Only onSuccess is overridden, and the page's
     * listComments receives the result when its success flag is set.
     */
    private void loadComments(int commentPage) {
        Requests.commentsRequest(articleId, commentPage).execute(getActivity(), new RequestListener() {
            public void onCommentsLoaded(Responses.CommentsResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:listComments(%s)", response.returnValue));
                }
            }

            @Override
            public void onSuccess(Response response) {
                onCommentsLoaded((Responses.CommentsResponse) response);
            }
        });
    }

    /**
     * Called only from the confirm dialog in handleScheme. A successful delete is forwarded to the
     * page's removeComment with the server's returnValue.
     */
    private void deleteComment(Comment comment) {
        Requests.deleteCommentRequest(comment).execute(getActivity(), new RequestListener(true) {
            public void onCommentDeleted(Responses.CommentDeleteResponse response) {
                if (response.success) {
                    webView.loadUrl(String.format("javascript:removeComment(%s)", response.returnValue));
                }
            }

            @Override
            public void onSuccess(Response response) {
                onCommentDeleted((Responses.CommentDeleteResponse) response);
            }
        });
    }

    /**
     * Logged-out users are sent to login first, and goProfileListener repeats this call with the
     * same user id and writer flag.
     */
    private void goProfile(final String userId, final boolean isWriter) {
        if (!LoginManager.isLoggedIn(getActivity())) {
            LoginManager.requestLogin(getActivity(), LoggedInListener.goProfileListener(this, userId, isWriter))
                    .setLabelAndOptions(getString(R.string.require_login_message), null)
                    .start();
        } else {
            TabNavigator.showProfile(userId, isWriter);
        }
    }

    @Subscribe
    public void onSavedArticle(WriteFragment.SavedArticle savedArticle) {
        loadArticle();
    }

    /**
     * errorCode holds the error from the current load. onPageStarted resets it and onPageFinished
     * reads it, so an error only counts for the load that reported it. findMatchCount limits how
     * often the page-text check starts a login.
     */
    private class ArticleWebViewClient extends WebViewClient {
        static final String ERROR_CODE_024 = "\"error_code\":\"024\"";

        int errorCode = 0;
        int findMatchCount = 0;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            errorCode = 0;
            if (pageLoading) {
                TabNavigator.showProgress();
            }
        }

        /**
         * Returns -1 when no cafe response is cached or the URL does not match. The pattern allows
         * an optional m. prefix, then the cafeUrl path, then digits. For example, a URL ending in
         * /<cafeUrl>/123 gives 123. find() accepts a match anywhere in the URL.
         */
        int parseArticleId(String url) {
            Responses.CafeResponse cafeResponse = CacheRequests.getCafeResponse();
            if (cafeResponse == null) {
                return -1;
            }

            String cafeUrl = cafeResponse.cafeUrl;
            String pattern = "http://(m.)?cafe.naver.com/" + cafeUrl + "/(\\d+)";
            Matcher matcher = Pattern.compile(pattern).matcher(url);
            if (matcher.find() && matcher.groupCount() >= 2) { // [0]=전체패턴, [1]=(m.), [2]=(\\d+)
                return Integer.parseInt(matcher.group(2));
            }
            return -1;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url == null) {
                return false;
            }

            if (url.startsWith("glink://")) {
                handleScheme(Uri.parse(url));
                return true;
            } else if (url.startsWith("http://")) {
                int articleId = parseArticleId(url);
                if (articleId == -1) {
                    CafeAppUtils.openUrl(getActivity(), url);
                } else {
                    TabNavigator.showLinkArticle(articleId);
                }
                return true;
            } else if (url.startsWith("https://")) {
                CafeAppUtils.openUrl(getActivity(), url);
                return true;
            } else if (url.startsWith("intent://")) {
                CafeAppUtils.openUrl(getActivity(), url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any non-zero code stored here makes onPageFinished show the network error instead of
            // the page checks.
            this.errorCode = errorCode;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears pageLoading here as well, in case progress never passed 50%.
            super.onPageFinished(view, url);
            TabNavigator.hideProgress();
            pageLoading = false;

            if (errorCode == 0) {
                hideError();

                // if error_code 024 is on the page, prompt login
                webView.setFindListener(new WebView.FindListener() {
                    @Override
                    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                        if (numberOfMatches > 0) {
                            if (findMatchCount == 0) {
                                LoginManager.login(getActivity(), LoggedInListener.reloadArticleListener(WebViewArticleFragment.this));
                                findMatchCount++;
                            }
                        } else {
                            findMatchCount = 0;
                        }
                        webView.setFindListener(null);
                    }
                });
                view.findAllAsync(ERROR_CODE_024);
            } else {
                showErrorMessage(R.string.network_error);
            }
            // Stops the swipe indicator whether the load succeeded or failed.
            swipeRefresh.setRefreshing(false);
        }
    }

    private class ArticleChromeClient extends WebChromeClient {
        private View loadingProgressView;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // Above 50%, the tab progress is hidden early and pageLoading is cleared, so later
            // page starts do not show it again.
            if (newProgress > 50) {
                TabNavigator.hideProgress();
                pageLoading = false;
            }
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // A fresh WebView is handed back through the transport message and returned as
            // handled. It is not attached to the layout here.
            WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Closes the editor before the fullscreen video view is shown over the content.
            closeCommentEditor(false);
            GlinkSdk.showFullscreenView(getActivity(), view, callback);
        }

        @Override
        public void onHideCustomView() {
            GlinkSdk.hideFullscreenView(getActivity());
        }

        @Override
        public View getVideoLoadingProgressView() {
            // Inflated on first request and reused for later videos.
            if (loadingProgressView == null) {
                loadingProgressView = LayoutInflater.from(getActivity()).inflate(R.layout.video_loading_progress, null);
            }
            return loadingProgressView;
        }
    }

    /**
     * Holds the fragment weakly so a pending login does not keep it alive. onLoggedIn does nothing
     * if login failed, the fragment was collected, or it is detached from its activity. The two
     * constructors fill either the comment or the profile fields, and the rest stay null or false.
     */
    private static class LoggedInListener implements Glink.OnLoggedInListener {
        enum After {
            RELOAD_ARTICLE,
            RETRY_COMMENT,
            LIKE_IT,
            GO_PROFILE,
        }

        private final After after;

        private final WeakReference<WebViewArticleFragment> fragmentRef;
        private final Comment comment;

        private final String userId;
        private final boolean isWriter;

        LoggedInListener(After after, WebViewArticleFragment fragment, Comment comment) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);

            this.comment = comment;
            this.userId = null;
            this.isWriter = false;
        }

        LoggedInListener(After after, WebViewArticleFragment fragment, String userId, boolean isWriter) {
            this.after = after;
            this.fragmentRef = new WeakReference<>(fragment);

            this.comment = null;
            this.userId = userId;
            this.isWriter = isWriter;
        }

        static LoggedInListener reloadArticleListener(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.RELOAD_ARTICLE, fragment, null);
        }

        static LoggedInListener retryCommentListener(WebViewArticleFragment fragment, Comment comment) {
            return new LoggedInListener(After.RETRY_COMMENT, fragment, comment);
        }

        static LoggedInListener likeItListener(WebViewArticleFragment fragment) {
            return new LoggedInListener(After.LIKE_IT, fragment, null);
        }

        static LoggedInListener goProfileListener(WebViewArticleFragment fragment, String userId, boolean isWriter) {
            return new LoggedInListener(After.GO_PROFILE, fragment, userId, isWriter);
        }

        @Override
        public void onLoggedIn(boolean success) {
            if (!success) {
                return;
            }

            WebViewArticleFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }

            switch (after) {
                case RELOAD_ARTICLE:
                    fragment.loadArticle();
                    break;

                case RETRY_COMMENT:
                    // Reloading clears articleMetaData, so membership is fetched again before the
                    // comment is retried. postAction false makes the retry run the logged-in path
                    // immediately.
                    fragment.loadArticle();
                    fragment.writeComment(comment, false);
                    break;

                case LIKE_IT:
                    fragment.likeArticle();
                    break;

                case GO_PROFILE:
                    fragment.goProfile(userId, isWriter);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * fragment.
     */
    private static class CommentMessageHandler extends Handler {
        public static final int WHAT_SHOW_COMMENT = 1;

        private final WeakReference<WebViewArticleFragment> fragmentRef;

        CommentMessageHandler(WebViewArticleFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_COMMENT:
                    WebViewArticleFragment fragment = fragmentRef.get();
                    if (fragment != null) {
                        // A null object means close. Otherwise the comment is written with
                        // postAction false, so handling it does not queue another message.
                        Comment comment = (Comment) msg.obj;
                        if (comment == null) {
                            fragment.closeCommentEditor(false);
                        } else {
                            fragment.writeComment(comment, false);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
