/*
 * Builds typed request objects for the cafe API without sending them; only
 * executeStatisticsRequest also runs its request. Each public factory starts from
 * defaultParameters, which holds the configured cafeId, adds its own fields and passes a path and
 * response class to get, post, put or delete. Those all funnel into request(), which adds "/v1",
 * then the login-dependent prefix from resolvePath, targets the glinkUrl server and uses a
 * 10-second timeout. Article detail and game statistics build against other servers or paths
 * directly. File attachments go through attachRequest as multipart POSTs to attachUrl with a
 * one-minute timeout.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.login.LoginManager;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.FileUtils;
import com.naver.glink.android.sdk.util.StringUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;
import com.navercorp.volleyextensions.volleyer.multipart.FilePart;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Requests {

    public static Request<Responses.CafeResponse> cafeRequest() {
        return get("/cafe", defaultParameters(), Responses.CafeResponse.class);
    }

    public static Request<Responses.MenusResponse> menusRequest(boolean search) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("search", String.valueOf(search));
        return get("/menus", parameters, Responses.MenusResponse.class);
    }

    /**
     * The nickname goes out as given, unlike joinRequest, which passes it through
     * StringUtils.encode.
     */
    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickname);
        return get("/nicknameAvailable", parameters, Responses.AvailableResponse.class);
    }

    /**
     * Creates a membership with a POST to /members; agreeYN is sent as the text "true" or "false"
     * under the key "agreeyn".
     */
    public static Request<Responses.JoinResponse> joinRequest(String nickname, String gameUserId, boolean agreeYN) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", StringUtils.encode(nickname));
        parameters.put("gameUserId", StringUtils.encode(gameUserId));
        parameters.put("agreeyn", String.valueOf(agreeYN));
        return post("/members", parameters, Responses.JoinResponse.class);
    }

    public static Request<Responses.MemberResponse> memberRequest(String articleType) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", StringUtils.encode(articleType));
        return get("/member", parameters, Responses.MemberResponse.class);
    }

    /**
     * Updates a member with a PUT to /members/{userId}. The profileImageUrl key is left out
     * entirely when the URL is null, and option is sent unencoded as profileImageStatus.
     */
    public static Request<Response> membersRequest(String userId, String nickname, String profileImageUrl, String option) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", StringUtils.encode(nickname));
        parameters.put("profileImageStatus", option);
        if (null != profileImageUrl) {
            parameters.put("profileImageUrl", profileImageUrl);
        }
        return put("/members/" + userId, parameters, Response.class);
    }

    public static Request<Responses.SuccessResponse> glinkUsersRequest(String gameUserId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("gameUserId", gameUserId);

        final Request<Responses.SuccessResponse> request = post("/glinkUsers", parameters, Responses.SuccessResponse.class);
        // Clears this request's retry-on-login-error flag; every other factory keeps the Request
        // default.
        request.setRetryLoginError(false);
        return request;
    }

    /**
     * Skips request() so the call can target the articleUrl server, but still applies "/v1" and
     * resolvePath. For example, articleId 42 while logged in gives "/glink/v1/articles/42" with
     * the 10-second default timeout.
     */
    public static Request<Response> articleRequest(final int articleId, final boolean portrait) {
        final String uri = "/articles/" + articleId;
        final Map<String, String> parameters = defaultParameters();
        parameters.put("portrait", String.valueOf(portrait));

        final Builders.Builder builder = Builders.builder(com.android.volley.Request.Method.GET, GlinkSdk.getConfig().servers.articleUrl,
                resolvePath("/v1" + uri), parameters, null, Response.class);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Pages through articles. The menuId key is sent only for a specific menu, and lastArticleId
     * only when it is 0 or more. For example, (ALL_MENU_ID, -1, 20) sends just cafeId and
     * count=20.
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId, int count) {
        final Map<String, String> parameters = defaultParameters();
        if (Menu.ALL_MENU_ID != menuId) {
            parameters.put("menuId", String.valueOf(menuId));
        }
        if (lastArticleId > -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }
        parameters.put("count", String.valueOf(count));
        return get("/articles", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * Both branches store the same string, so menuId is always sent, with ALL_MENU_ID passed
     * literally. The keyword goes out unencoded, while page and count set the result window.
     */
    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String keyword, int page, int count) {
        final Map<String, String> parameters = defaultParameters();
        if (Menu.ALL_MENU_ID == menuId) {
            parameters.put("menuId", String.valueOf(Menu.ALL_MENU_ID));
        } else {
            parameters.put("menuId", String.valueOf(menuId));
        }
        parameters.put("query", keyword);
        parameters.put("page", String.valueOf(page));
        parameters.put("count", String.valueOf(count));
        return get("/search", parameters, Responses.ArticlesResponse.class);
    }


    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        return get("/write/article", defaultParameters(), Responses.WriteArticleResponse.class);
    }

    /**
     * Picks the method from the article's state: a new article is POSTed to /articles, and an
     * existing one is PUT to /articles/{id}. Only the subject is encoded; the JSON body is sent as
     * returned by getJsonResolvedArticle.
     */
    public static Request<Responses.SaveArticleResponse> saveArticleRequest(WritingArticle article) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("menuId", String.valueOf(article.getMenuId()));
        parameters.put("subject", StringUtils.encode(article.getSubject()));
        parameters.put("jSonResolvedArticle", article.getJsonResolvedArticle());

        final Request<Responses.SaveArticleResponse> request;
        if (article.isNewArticle()) {
            request = post("/articles", parameters, Responses.SaveArticleResponse.class);
        } else {
            request = put("/articles/" + article.getArticleId(), parameters, Responses.SaveArticleResponse.class);
        }
        // Overrides the 10-second default after building: 20 * 1000 = 20000 ms.
        request.setTimeoutMs(20 * SECONDS);
        return request;
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        return delete("/articles/" + articleId, defaultParameters(), Responses.SuccessResponse.class);
    }

    /**
     * Fetches an existing article for editing. The response type is shared with
     * writeArticleRequest.
     */
    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(articleId));
        return get("/modify/article", parameters, Responses.WriteArticleResponse.class);
    }

    /**
     * The article id appears both in the path and as the articleId parameter.
     */
    public static Request<Responses.ArticleMetaDataResponse> articleMetaDataRequest(int articleId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(articleId));
        return get("/articles/" + articleId + "/metadata", parameters, Responses.ArticleMetaDataResponse.class);
    }

    /**
     * The key in this response is what attachImageRequest and attachMovieRequest put into their
     * "key" part, so this call must come first.
     */
    public static Request<Responses.AttachAuthResponse> attachAuthRequest() {
        return get("/attach/auth", defaultParameters(), Responses.AttachAuthResponse.class);
    }

    /**
     * Builds a multipart image upload of cafeId, a fixed width of 1280, the auth key and the file.
     * The file part uses RenameFilePart with a MIME type from FileUtils.getMimeType. The post goes
     * to "/glink/AttachImage.nhn" on attachUrl.
     */
    public static Request<Responses.AttachImageResponse> attachImageRequest(Responses.AttachAuthResponse authResponse,
            File file) {
        final List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("cafeId", String.valueOf(GlinkSdk.getConfig().primaryServer.cafeId)));
        parts.add(new StringPart("width", String.valueOf(1280)));
        parts.add(new StringPart("key", authResponse.key));
        parts.add(new RenameFilePart("file", file, ContentType.createContentType(FileUtils.getMimeType(file))));

        return attachRequest("/AttachImage.nhn", null, parts, Responses.AttachImageResponse.class);
    }

    /**
     * Same as attachImageRequest except that there is no width part and the file is sent as a
     * plain FilePart to "/glink/AttachMovie.nhn".
     */
    public static Request<Responses.AttachMovieResponse> attachMovieRequest(Responses.AttachAuthResponse authResponse,
            File file) {
        final List<AbstractPart> parts = new ArrayList<>();
        parts.add(new StringPart("cafeId", String.valueOf(GlinkSdk.getConfig().primaryServer.cafeId)));
        parts.add(new StringPart("key", authResponse.key));
        parts.add(new FilePart("file", file, ContentType.createContentType(FileUtils.getMimeType(file))));

        return attachRequest("/AttachMovie.nhn", null, parts, Responses.AttachMovieResponse.class);
    }

    public static Request<Responses.ArticleLikesResponse> articleLikesRequest(int articleId) {
        return post("/articles/" + articleId + "/likes", defaultParameters(), Responses.ArticleLikesResponse.class);
    }

    /**
     * A refCommentId of -1 means no parent comment, and an empty targetMemberId is omitted. An id
     * of -1 POSTs a new comment. Any other id PUTs to /articles/{articleId}/comments/{id}, with
     * commentId also added to the parameters.
     */
    public static Request<Responses.CommentSaveResponse> saveCommentRequest(Comment comment) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(comment.articleId));
        parameters.put("content", StringUtils.encode(comment.content));
        if (comment.refCommentId != -1) {
            parameters.put("refCommentId", String.valueOf(comment.refCommentId));
        }
        if (!TextUtils.isEmpty(comment.targetMemberId)) {
            parameters.put("targetMemberId", comment.targetMemberId);
        }

        if (comment.id == -1) {
            return post("/articles/" + comment.articleId + "/comments", parameters, Responses.CommentSaveResponse.class);
        } else {
            parameters.put("commentId", String.valueOf(comment.id));
            return put("/articles/" + comment.articleId + "/comments/" + comment.id, parameters, Responses.CommentSaveResponse.class);
        }
    }

    /**
     * Both ids are sent twice, in the path and as parameters, matching the edit branch of
     * saveCommentRequest.
     */
    public static Request<Responses.CommentDeleteResponse> deleteCommentRequest(Comment comment) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(comment.articleId));
        parameters.put("commentId", String.valueOf(comment.id));

        return delete("/articles/" + comment.articleId + "/comments/" + comment.id, parameters,
                Responses.CommentDeleteResponse.class);
    }

    /**
     * Only the page number is added; the page size is left to the server.
     */
    public static Request<Responses.CommentsResponse> commentsRequest(int articleId, int page) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("page", String.valueOf(page));

        return get("/articles/" + articleId + "/comments", parameters, Responses.CommentsResponse.class);
    }

    /**
     * Lists the current member's articles ten at a time. The caller chooses the paging parameter's
     * name and value. For example, pagingValue "-1" sends only cafeId, the encoded articleType and
     * count=10.
     */
    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(String articleType, String pagingValue,
            String pagingKey) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", StringUtils.encode(articleType));
        // Unless pagingValue is "-1", pagingKey becomes the parameter name and pagingValue its
        // value.
        if (!String.valueOf(-1).equals(pagingValue)) {
            parameters.put(pagingKey, pagingValue);
        }
        parameters.put("count", String.valueOf(10));
        return get("/member/articles", parameters, Responses.MemberArticlesResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String articleType, String memberId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", StringUtils.encode(articleType));

        return get("/members/" + memberId, parameters, Responses.MemberResponse.class);
    }

    /**
     * Uses the same paging rule and page size as memberArticleRequest, but against
     * /members/{memberId}/articles.
     */
    public static Request<Responses.MemberArticlesResponse> otherMemberArticleRequest(String articleType, String pagingValue,
            String pagingKey, String memberId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", StringUtils.encode(articleType));
        if (!String.valueOf(-1).equals(pagingValue)) {
            parameters.put(pagingKey, pagingValue);
        }
        parameters.put("count", String.valueOf(10));
        return get("/members/" + memberId + "/articles", parameters, Responses.MemberArticlesResponse.class);
    }

    public static Request<Responses.HomeResponse> homeRequest() {
        return get("/home", defaultParameters(), Responses.HomeResponse.class);
    }

    public static Request<Responses.PlayUrlResponse> playUrlRequest(String videoId) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("videoId", videoId);
        return get("/playurl/video", parameters, Responses.PlayUrlResponse.class);
    }

    /**
     * Package-private; public callers use executeStatisticsRequest, which builds and sends in one
     * step.
     */
    static Request<Responses.SuccessResponse> statisticsRequest(String type) {
        final Map<String, String> parameters = defaultParameters();
        parameters.put("type", type);
        return post("/statistics", parameters, Responses.SuccessResponse.class);
    }

    public static void executeStatisticsRequest(Activity activity, String type) {
        final Request<Responses.SuccessResponse> request = Requests.statisticsRequest(type);
        // Runs the request at once with 0 and null for execute's other arguments; the method
        // returns nothing to its caller.
        request.execute(activity, 0, null);
    }

    /**
     * The caller's map is merged over the defaults with putAll, so a caller-supplied cafeId
     * replaces the configured one. No "/v1" is added here, so the logged-in path is
     * "/glink/plug_proxy/v1/statistics/game" on glinkUrl.
     */
    public static Request<Responses.SuccessResponse> gameStatisticsRequest(Map<String, String> parameters) {
        final Map<String, String> defaultParameters = defaultParameters();
        defaultParameters.putAll(parameters);

        final Builders.Builder builder = Builders.builder(com.android.volley.Request.Method.POST, GlinkSdk.getConfig().servers.glinkUrl,
                resolvePath("/plug_proxy/v1/statistics/game"), defaultParameters, null, Responses.SuccessResponse.class);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    ///////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////

    public final static int SECONDS = 1000;
    /**
     * 10 * 1000 = 10000 ms, used by request(), articleRequest and gameStatisticsRequest.
     */
    public final static int DEFAULT_TIMEOUT_MS = 10 * SECONDS;

    public final static int MINUTES = 60 * SECONDS;
    /**
     * 1 * 60000 = 60000 ms, used only for attachRequest uploads.
     */
    public final static int DEFAULT_ATTACHMENT_TIMEOUT_MS = 1 * MINUTES;

    /**
     * get, post, delete and put only fix the Volley method constant before delegating to
     * request().
     */
    private static <T extends Response> Request<T> get(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.GET, uri, parameters, responseClazz);
    }

    private static <T extends Response> Request<T> post(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.POST, uri, parameters, responseClazz);
    }
    private static <T extends Response> Request<T> delete(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.DELETE, uri, parameters, responseClazz);
    }

    private static <T extends Response> Request<T> put(String uri, Map<String, String> parameters, Class<T> responseClazz) {
        return request(com.android.volley.Request.Method.PUT, uri, parameters, responseClazz);
    }

    private static <T extends Response> Request<T> request(int methodType, String uri, Map<String, String> parameters,
            Class<T> responseClazz) {
        // For example, get("/cafe") while logged out builds the path "/glink_open/v1/cafe" on
        // glinkUrl.
        final Builders.Builder builder = Builders.builder(methodType, GlinkSdk.getConfig().servers.glinkUrl, resolvePath("/v1" + uri),
                parameters, null, responseClazz);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    public static String resolvePath(String path) {
        // Login state is read when the request is built, not when it is sent, so a request built
        // before login keeps the "/glink_open" prefix.
        return LoginManager.isCurrentLoggedInWith(true) ? "/glink" + path : "/glink_open" + path;
    }

    /**
     * The path is always "/glink" + uri, without resolvePath or "/v1". Both callers pass null
     * parameters and carry all fields as multipart parts.
     */
    private static <T extends Response> Request<T> attachRequest(String uri, Map<String, String> parameters,
            List<AbstractPart> parts, Class<T> responseClazz) {
        final Builders.Builder builder = Builders.builder(com.android.volley.Request.Method.POST, GlinkSdk.getConfig().servers.attachUrl,
                "/glink" + uri, parameters, parts, responseClazz);
        return new Request<>(builder, Requests.DEFAULT_ATTACHMENT_TIMEOUT_MS);
    }

    /**
     * A new HashMap is returned on each call, so callers can add keys without affecting other
     * requests. cafeId is read from the primary server config every time.
     */
    static Map<String, String> defaultParameters() {
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("cafeId", String.valueOf(GlinkSdk.getConfig().primaryServer.cafeId));
        return parameters;
    }

}
