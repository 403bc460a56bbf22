/*
 * Builds the cafe API requests for articles, menus, search, likes, members, statistics and image
 * upload. Every factory except connectionsRequest and attachImageRequest starts from
 * defaultParameters and adds its own fields. It then picks an HTTP verb through get, post, put or
 * delete, which all end in request to target apiUrl + "/plug" with gBuilder and the default
 * timeout. connectionsRequest uses the comment builder instead. attachImageRequest sends a
 * multipart POST to uploadUrl with a key and index taken from an earlier photoKeyRequest and
 * parses an XML reply. Only executeStatisticsRequest sends its request; the other factories return
 * Request objects for the caller to run.
 */
package com.naver.glink.android.sdk.api.request;

import android.app.Activity;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.model.WritingArticle;
import com.naver.glink.android.sdk.util.FileUtils;
import com.navercorp.volleyextensions.volleyer.http.ContentType;
import com.navercorp.volleyextensions.volleyer.multipart.StringPart;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GRequests {

    public static Request<GResponses.ConnectionsResponse> connectionsRequest() {
        String url = "/gpop/v1/connections.json";
        Map<String, String> parameters = new HashMap<>();
        parameters.put("serviceId", "plug");
        // Sends to apiUrl directly, without the "/plug" suffix that request() adds.
        Builders.Builder builder = Builders.commentBuilder(Method.GET, GlinkSdk.getConfig().servers.apiUrl, url, parameters, null, GResponses.ConnectionsResponse.class);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Drops channelId and sends cafeLangCode instead when channelCode is non-empty; with an empty
     * code, the request carries neither.
     */
    public static Request<Responses.CafeResponse> cafeRequest(String channelCode) {
        Map<String, String> parameters = defaultParameters();
        parameters.remove("channelId");
        if (!TextUtils.isEmpty(channelCode)) {
            parameters.put("cafeLangCode", channelCode);
        }
        return get("/cafe", parameters, Responses.CafeResponse.class);
    }

    public static Request<Responses.MenusResponse> menusRequest(boolean forSearch) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("search", String.valueOf(forSearch));
        return get("/menus", parameters, Responses.MenusResponse.class);
    }

    public static Request<Responses.HomeResponse> homeRequest() {
        Map<String, String> parameters = defaultParameters();
        return get("/home", parameters, Responses.HomeResponse.class);
    }

    /**
     * Menu.ALL_MENU_ID means no menu filter, so menuId is left out. A lastArticleId of -1 or less
     * asks for the first page; otherwise it is the paging cursor.
     */
    public static Request<Responses.ArticlesResponse> articlesRequest(int menuId, int lastArticleId, int pageCount) {
        Map<String, String> parameters = defaultParameters();

        if (Menu.ALL_MENU_ID != menuId) {
            parameters.put("menuId", String.valueOf(menuId));
        }

        if (lastArticleId > -1) {
            parameters.put("lastArticleId", String.valueOf(lastArticleId));
        }

        parameters.put("count", String.valueOf(pageCount));
        return get("/articles", parameters, Responses.ArticlesResponse.class);
    }

    /**
     * Unlike articlesRequest, menuId is always sent here, and searchScope MENU is added only for a
     * specific menu. Paging is by page number, not by cursor.
     */
    public static Request<Responses.ArticlesResponse> searchRequest(int menuId, String query, int page, int pageCount) {
        Map<String, String> parameters = defaultParameters();

        if (Menu.ALL_MENU_ID == menuId) {
            parameters.put("menuId", String.valueOf(Menu.ALL_MENU_ID));
        } else {
            parameters.put("menuId", String.valueOf(menuId));
            parameters.put("searchScope", "MENU");
        }

        parameters.put("query", query);
        parameters.put("page", String.valueOf(page));
        parameters.put("count", String.valueOf(pageCount));
        return get("/search", parameters, Responses.ArticlesResponse.class);
    }

    public static Request<GResponses.ArticleResponse> articleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        return get("/articles/" + articleId, parameters, GResponses.ArticleResponse.class);
    }

    public static Request<Responses.WriteArticleResponse> writeArticleRequest() {
        Map<String, String> parameters = defaultParameters();
        return get("/write/article", parameters, Responses.WriteArticleResponse.class);
    }

    public static Request<Responses.WriteArticleResponse> modifyArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("articleId", String.valueOf(articleId));
        return get("/modify/article", parameters, Responses.WriteArticleResponse.class);
    }

    /**
     * A new article is created with POST /articles and an existing one replaced with PUT
     * /articles/{id}. The timeout is raised to 20000 ms after building, which overrides
     * DEFAULT_TIMEOUT_MS.
     */
    public static Request<Responses.SaveArticleResponse> saveArticleRequest(WritingArticle article) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("menuId", String.valueOf(article.getMenuId()));
        parameters.put("subject", article.getSubject());
        parameters.put("contents", article.getJsonContents());

        Request<Responses.SaveArticleResponse> request;
        if (article.isNewArticle()) {
            request = post("/articles", parameters, Responses.SaveArticleResponse.class);
        } else {
            request = put("/articles/" + article.getArticleId(), parameters, Responses.SaveArticleResponse.class);
        }
        request.setTimeoutMs(20000);
        return request;
    }

    public static Request<Responses.SuccessResponse> deleteArticleRequest(int articleId) {
        return delete("/articles/" + articleId, defaultParameters(), Responses.SuccessResponse.class);
    }

    public static Request<Responses.SuccessResponse> reportArticleRequest(int articleId) {
        Map<String, String> parameters = defaultParameters();
        return post("/report/articles/" + articleId, parameters, Responses.SuccessResponse.class);
    }

    /**
     * The like reactions of an article: how many and whether the viewer is among them.
     */
    public static Request<GResponses.LikeCountResponse> likeCountRequest(int articleId) {
        return get("/articles/" + articleId + "/likes", defaultParameters(), GResponses.LikeCountResponse.class);
    }

    /**
     * Likes the article (POST), or takes the like back (DELETE).
     */
    public static Request<GResponses.LikeResponse> likeRequest(int articleId, boolean like) {
        Map<String, String> parameters = defaultParameters();
        return like ? post("/articles/" + articleId + "/likes", parameters, GResponses.LikeResponse.class)
                : delete("/articles/" + articleId + "/likes", parameters, GResponses.LikeResponse.class);
    }

    /**
     * Fetches the member record with no user id in the path, while otherMemberRequest puts the
     * queried id there.
     */
    public static Request<Responses.MemberResponse> memberRequest() {
        Map<String, String> parameters = defaultParameters();
        return get("/member/", parameters, Responses.MemberResponse.class);
    }

    public static Request<Responses.MemberResponse> otherMemberRequest(String queryMemberUserId) {
        Map<String, String> parameters = defaultParameters();
        return get("/members/" + queryMemberUserId, parameters, Responses.MemberResponse.class);
    }

    /**
     * pagingKey names the cursor parameter chosen by the caller and pagingValue holds its value;
     * the page size is fixed at 10 rather than passed in.
     */
    public static Request<Responses.MemberArticlesResponse> memberArticleRequest(String articleType, String pagingValue, String pagingKey, String userId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("articleType", articleType);
        // A pagingValue of "-1" means no paging, so pagingKey is not sent.
        if (!String.valueOf(-1).equals(pagingValue)) {
            parameters.put(pagingKey, pagingValue);
        }
        parameters.put("count", String.valueOf(10));
        return get("/members/" + userId + "/articles", parameters, Responses.MemberArticlesResponse.class);
    }

    public static Request<Responses.AvailableResponse> nicknameAvailableRequest(String nickname) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickname);
        return get("/nicknameAvailable", parameters, Responses.AvailableResponse.class);
    }

    /**
     * Updates a member profile with PUT. nickname and option are always put, even when null, while
     * profileImageUrl is sent only when non-null. The reply is read as a plain Response.
     */
    public static Request<Response> membersRequest(String userId, String nickname, String profileImageUrl, String option) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("nickname", nickname);
        parameters.put("profileImageStatus", option);
        if (profileImageUrl != null) {
            parameters.put("profileImageUrl", profileImageUrl);
        }
        return put("/members/" + userId, parameters, Response.class);
    }

    static Request<Responses.SuccessResponse> statisticsRequest(String type) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("type", type);
        return post("/statistics", parameters, Responses.SuccessResponse.class);
    }

    /**
     * Builds the statistics request and sends it at once with the given activity, passing 0 and
     * null for the other execute arguments; nothing is returned to the caller.
     */
    public static void executeStatisticsRequest(Activity activity, String type) {
        statisticsRequest(type).execute(activity, 0, null);
    }

    /**
     * Caller params are added after the defaults, so a caller key such as langCode replaces the
     * default value.
     */
    public static Request<Responses.SuccessResponse> gameStatisticsRequest(Map<String, String> params) {
        Map<String, String> parameters = defaultParameters();
        parameters.putAll(params);
        return post("/statistics/game", parameters, Responses.SuccessResponse.class);
    }

    public static Request<Responses.PlayUrlResponse> playUrlRequest(String videoId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("videoId", videoId);
        return get("/playurl/video", parameters, Responses.PlayUrlResponse.class);
    }

    public static Request<Responses.SuccessResponse> glinkUsersRequest(String userId) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("gameUserId", userId);
        Request request = post("/glinkUsers", parameters, Responses.SuccessResponse.class);
        // Login-error retry is switched off for this request alone.
        request.setRetryLoginError(false);
        return request;
    }

    /**
     * The returned key and index feed attachImageRequest.
     */
    public static Request<Responses.AttachAuthResponse> photoKeyRequest() {
        return get("/uploader/photo/key", defaultParameters(), Responses.AttachAuthResponse.class);
    }

    public static Request<Responses.SuccessResponse> logoutRequest() {
        return get("/logout", defaultParameters(), Responses.SuccessResponse.class);
    }

    /**
     * Uploads one image as multipart under /{key}/simpleUpload/{index}, with a content type from
     * FileUtils.getMimeType. index is read and then incremented on the passed photoKey, so uploads
     * with the same key starting at 0 use 0, 1, 2 in turn.
     */
    public static Request<GResponses.AttachImageResponse> attachImageRequest(Responses.AttachAuthResponse photoKey, File attachFile) {
        String queryString = "?extractAnimatedCnt=true";

        String path = "/" + photoKey.key + "/simpleUpload/" + photoKey.index++;
        String url = path + queryString;

        List parts = new ArrayList<>();
        parts.add(new StringPart("serviceName", "plug"));

        ContentType contentType = ContentType.createContentType(FileUtils.getMimeType(attachFile));
        RenameFilePart filePart = new RenameFilePart("image", attachFile, contentType);
        parts.add(filePart);

        // Form parameters are null here because serviceName is sent as a string part; the upload
        // reply is parsed as XML with the attachment timeout.
        Builders.Builder builder = Builders.commonBuilder(Method.POST, GlinkSdk.getConfig().servers.uploadUrl, url, null, parts, GResponses.AttachImageResponse.class);
        XmlNetworkResponseParser parser = new XmlNetworkResponseParser();
        return new Request<>(builder, Requests.DEFAULT_ATTACHMENT_TIMEOUT_MS, parser);
    }

    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Method.GET, path, parameters, responseClass);
    }

    private static <T extends Response> Request<T> post(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Method.POST, path, parameters, responseClass);
    }

    private static <T extends Response> Request<T> delete(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Method.DELETE, path, parameters, responseClass);
    }

    private static <T extends Response> Request<T> put(String path, Map<String, String> parameters, Class<T> responseClass) {
        return request(Method.PUT, path, parameters, responseClass);
    }

    /**
     * Shared tail of get, post, put and delete: every call targets apiUrl + "/plug", with the path
     * passed separately to gBuilder.
     */
    private static <T extends Response> Request<T> request(int method, String path, Map<String, String> parameters, Class<T> responseClass) {
        String url = GlinkSdk.getConfig().servers.apiUrl + "/plug";
        Builders.Builder builder = Builders.gBuilder(method, url, path, parameters, null, responseClass);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Returns a new mutable map on each call, and callers add or remove keys, as cafeRequest does
     * with channelId. channelId is included only when the cached id is not INVALID_CHANNEL_ID, and
     * timeZoneId may be null.
     */
    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("cafeId", String.valueOf(GlinkSdk.getConfig().secondaryServer.cafeId));
        if (CacheRequests.getChannelId() != Responses.Channel.INVALID_CHANNEL_ID) {
            parameters.put("channelId", String.valueOf(CacheRequests.getChannelId()));
        }
        parameters.put("timeZoneId", RequestHelper.getTimeZoneId());
        parameters.put("langCode", RequestHelper.getLangCode());
        return parameters;
    }
}
