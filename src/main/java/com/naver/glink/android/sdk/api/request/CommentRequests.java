/*
 * Builds the comment API requests for one article and defines the response shapes they map onto.
 * Each public factory starts from defaultParameters, which names the group, object and category
 * the comment belongs to. It then adds its own fields and hands the map to get or post, which both
 * end in request to target the configured API base plus "/plug". Listing works in two modes:
 * top-level comments newest first with a comment-number cursor, and replies oldest first by page
 * number. Result.isLastRequest tells the caller when either mode is done. A mention travels both
 * as an "@id " prefix in contents and as a mentions[...] query parameter, and CommonComment strips
 * that prefix again for editing.
 */
package com.naver.glink.android.sdk.api.request;

import android.text.Html;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.api.CacheRequests;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.login.neoid.NeoIdHelper;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Comment;
import com.naver.glink.android.sdk.util.DateFormatUtils;
import com.naver.glink.android.sdk.util.CountFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentRequests {

    /**
     * Page size sent with every list request and used by getLastRepliesPage; changing it shifts
     * reply page numbers.
     */
    public static final int PAGE_SIZE = 10;

    /**
     * Common envelope of every comment endpoint reply, where result holds the endpoint-specific
     * payload; getMessage just returns the message field inherited from Response.
     */
    public static class CommentResponse<T> extends Response {
        public boolean success;
        public int code;
        public String date;
        public T result;
        public String lang;
        public String country;

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * Reply type for create, update and delete: updated counts, the changed comment and a parent
     * entry.
     */
    public static class CommentPostResponse extends CommentResponse<CommentPostResponse.Result> {
        public static class Result {
            /**
             * Starts as all-zero counts rather than null.
             */
            public CommentsResponse.Count count = CommentsResponse.Count.emptyCount();
            public CommentsResponse.CommonComment parent;
            public CommentsResponse.CommonComment comment;
        }
    }

    public static class CommentsResponse extends CommentResponse<CommentsResponse.Result> {
        public static class Result {
            public Count count = Count.emptyCount();
            public Page pageModel;
            public CommonComment parent;
            /**
             * Defaults to an immutable empty list; getReversedComments copies before reversing, so
             * this list is never changed.
             */
            public List<CommonComment> commentList = Collections.emptyList();

            /**
             * Cursor for the next commentsRequest: the number of the last comment on this page. It
             * needs a non-empty commentList, because an empty one makes get(-1) throw.
             */
            public int getLastCommentNo() {
                return commentList.get(commentList.size() - 1).commentNo;
            }

            /**
             * Example: with pageSize 10, a top-level page of 7 comments gives true, while 10 gives
             * false. For replies, prevPage 0 gives true. A missing pageModel is treated as the
             * end.
             */
            public boolean isLastRequest() {
                if (pageModel == null) {
                    return true;
                }

                // Top-level comments: a page shorter than the page size is the last one
                if (parent == null) {
                    return commentList.size() < pageModel.pageSize;
                }

                // Replies are loaded backwards, so the last request is the one without a previous page
                return pageModel.prevPage == 0;
            }

            /**
             * Returns a reversed copy, so [5, 4, 3] comes back as [3, 4, 5] and the stored list
             * keeps its order.
             */
            public List<CommonComment> getReversedComments() {
                List<CommonComment> result = new ArrayList<>(commentList);
                Collections.reverse(result);
                return result;
            }
        }

        public static class Count {
            public int comment;
            public int reply;
            public int total;
            public int exposeCount;

            /**
             * Every field is zero.
             */
            static Count emptyCount() {
                return new Count();
            }
        }

        /**
         * Paging metadata from the server; only pageSize and prevPage are read in this code.
         */
        public static class Page {
            public int startIndex;
            public int pageSize;
            public int startRow;
            public int endRow;
            public int page;
            public int totalPages;
            public int totalRows;
            public int prevPage;
            public int nextPage;
            public int firstPage;
            public int lastPage;
            public int indexSize;

        }

        /**
         * One comment or reply; its display text and date string are computed on first access and
         * cached.
         */
        public static class CommonComment extends BaseModel {
            /**
             * Returned by getCafeMemberLevel when no level can be read, and checked by saveRequest
             * to leave extension out.
             */
            public static final int INVALID_CAFE_MEMBER_LEVEL = -1;

            public int commentNo;
            /**
             * Raw, escaped text as received; read only through getContents.
             */
            private String contents;
            private String unescapeContents;
            public int parentCommentNo;
            public int replyLevel;
            public int replyCount;
            public List<CommonComment> replyList = Collections.emptyList();
            public String userIdNo;
            public String userName;
            public String userProfileImage;
            public String regTimeGmt;
            public String lang;
            public String formattedDate;
            public int status;
            public boolean visible;
            public boolean open;
            public boolean manager;
            public boolean mine;
            public boolean deleted;
            /**
             * Mentioned user id mapped to nickname; saveRequest sends at most one, and the helpers
             * below treat a null or empty map as no mention.
             */
            public Map<String, String> mentions = Collections.emptyMap();
            /**
             * Escaped JSON text that getCafeMemberLevel decodes.
             */
            public String extension;

            /**
             * Formats regTimeGmt once and caches the text in formattedDate, so later calls return
             * the same string even if regTimeGmt changes.
             */
            public String getFormattedDate() {
                if (formattedDate == null) {
                    formattedDate = DateFormatUtils.formatRelative(regTimeGmt);
                }
                return formattedDate;
            }

            public boolean isComment() {
                return !isReply();
            }

            /**
             * Level 1 counts as a top-level comment and any higher level as a reply; since
             * isComment is the exact negation, level 0 or below also counts as a comment.
             */
            public boolean isReply() {
                return replyLevel > 1;
            }

            /**
             * Ceiling of replyCount / PAGE_SIZE: 23 replies give 2 full pages plus 1 partial, so
             * 3; 20 replies give 2; 0 replies give 0.
             */
            public int getLastRepliesPage() {
                int page = replyCount / PAGE_SIZE;
                if (replyCount % PAGE_SIZE > 0) {
                    page += 1;
                }
                return page;
            }

            /**
             * Unescapes contents on the first call and caches it in unescapeContents.
             */
            public String getContents() {
                if (unescapeContents == null) {
                    unescapeContents = CountFormatter.unescape(contents);
                }
                return unescapeContents;
            }

            public String getContentsForEditing() {
                String contents = getContents();
                if (mentions != null) {
                    for (String uuid : mentions.keySet()) {
                        contents = contents.replace("@" + uuid + " ", "");
                    }
                }
                return contents;
            }

            public boolean hasMention() {
                return mentions != null && !mentions.isEmpty();
            }

            /**
             * Returns the first key the map's iterator yields, so with several mentions the pick
             * depends on map order; null when there is none.
             */
            public String getMentionId() {
                if (hasMention()) {
                    for (String key : mentions.keySet()) {
                        return key;
                    }
                }
                return null;
            }

            /**
             * Nickname paired with getMentionId, or null when there are no mentions.
             */
            public String getMentionNickname() {
                return (hasMention()) ? mentions.get(getMentionId()) : null;
            }

            /**
             * Decodes HTML entities in extension with Html.fromHtml, parses the text as JSON into
             * Extension and returns its cafeMemberLevel. Empty input, a parse failure, or a null
             * model (which throws inside the try) all yield INVALID_CAFE_MEMBER_LEVEL.
             */
            public int getCafeMemberLevel() {
                try {
                    String extensionJson = TextUtils.isEmpty(extension) ? null : Html.fromHtml(extension).toString();
                    if (TextUtils.isEmpty(extensionJson)) {
                        return INVALID_CAFE_MEMBER_LEVEL;
                    }
                    Extension extensionModel = new GsonBuilder().create().fromJson(extensionJson, Extension.class);
                    return extensionModel.cafeMemberLevel;
                } catch (Exception ignored) {
                }
                return INVALID_CAFE_MEMBER_LEVEL;
            }
        }

        /**
         * JSON shape of the extension field, serialized by saveRequest and parsed by
         * getCafeMemberLevel.
         */
        public static class Extension extends BaseModel {
            public final int cafeMemberLevel;

            Extension(int cafeMemberLevel) {
                this.cafeMemberLevel = cafeMemberLevel;
            }
        }
    }

    /**
     * Creates a comment when comment.id is -1 and otherwise updates that comment, adding
     * commentNo. Both paths share the same parameters and mention query string.
     */
    public static Request<CommentPostResponse> saveRequest(Comment comment, int cafeMemberLevel) {
        Map<String, String> parameters = defaultParameters(comment.articleId);

        parameters.put("objectUrl", "http://www.naver.com");
        parameters.put("commentType", "txt");
        parameters.put("resultType", "comment");
        // Sends the member level as extension JSON only when it is a real level.
        if (cafeMemberLevel != CommentsResponse.CommonComment.INVALID_CAFE_MEMBER_LEVEL) {
            parameters.put("extension", new CommentsResponse.Extension(cafeMemberLevel).toJsonString());
        }

        // A mention is prefixed to the text, so id u1 and content hi become "@u1 hi";
        // getContentsForEditing strips this again.
        if (TextUtils.isEmpty(comment.mentionId)) {
            parameters.put("contents", comment.content);
        } else {
            parameters.put("contents", String.format("@%s %s", comment.mentionId, comment.content));
        }

        // refCommentId -1 marks a top-level comment; any other value makes this a reply to that
        // comment number.
        if (comment.refCommentId != -1) {
            parameters.put("parentCommentNo", String.valueOf(comment.refCommentId));
        }

        // The mention nickname goes in the URL, not the form body; encoding turns the key into
        // mentions%5Bu1%5D for id u1.
        String queryString = "";
        if (!TextUtils.isEmpty(comment.mentionId)) {
            Map<String, String> queryParameters = new HashMap<>();
            queryParameters.put("mentions[" + comment.mentionId + "]", comment.mentionNickname);
            queryString = "?" + RequestHelper.makeQueryString(queryParameters);
        }

        if (comment.id == -1) {
            return post("/cbox/v2_neo_create_json.json" + queryString, parameters, CommentPostResponse.class);
        } else {
            parameters.put("commentNo", String.valueOf(comment.id));
            return post("/cbox/v2_neo_update_json.json" + queryString, parameters, CommentPostResponse.class);
        }
    }

    public static Request<CommentPostResponse> deleteRequest(int articleId, CommentsResponse.CommonComment comment) {
        Map<String, String> parameters = defaultParameters(articleId);
        parameters.put("commentNo", String.valueOf(comment.commentNo));
        parameters.put("resultType", "comment");
        return post("/cbox/v2_neo_delete_json.json", parameters, CommentPostResponse.class);
    }

    /**
     * Lists top-level comments newest first. lastCommentNo -1 fetches the first page; otherwise it
     * is the cursor from the previous page's Result.getLastCommentNo.
     */
    public static Request<CommentsResponse> commentsRequest(int articleId, int lastCommentNo) {
        Map<String, String> parameters = defaultParameters(articleId);
        parameters.put("sort", "new");
        parameters.put("pageSize", String.valueOf(PAGE_SIZE));
        if (lastCommentNo != -1) {
            parameters.put("current", String.valueOf(lastCommentNo));
        }
        return get("/cbox/v2_neo_list_json.json", parameters, CommentsResponse.class);
    }

    /**
     * Lists replies oldest first by page number, PAGE_SIZE per page; getLastRepliesPage gives the
     * highest page and Page.prevPage the one before it. parentCommentNo -1 leaves out the parent
     * filter.
     */
    public static Request<CommentsResponse> repliesRequest(int articleId, int parentCommentNo, int page) {
        Map<String, String> parameters = defaultParameters(articleId);
        parameters.put("sort", "old");
        parameters.put("page", String.valueOf(page));
        parameters.put("pageSize", String.valueOf(PAGE_SIZE));

        if (parentCommentNo != -1) {
            parameters.put("parentCommentNo", String.valueOf(parentCommentNo));
        }

        return get("/cbox/v2_neo_list_json.json", parameters, CommentsResponse.class);
    }

    private static <T extends Response> Request<T> get(String path,
                                                      Map<String, String> parameters,
                                                      Class<T> responseClass) {
        return request(Method.GET, path, parameters, responseClass);
    }

    private static <T extends Response> Request<T> post(String path,
                                                        Map<String, String> parameters,
                                                        Class<T> responseClass) {
        return request(Method.POST, path, parameters, responseClass);
    }

    /**
     * Shared tail of get and post: every call targets apiUrl + "/plug" with the path passed
     * separately, the comment builder and the default timeout.
     */
    private static <T extends Response> Request<T> request(int method,
                                                           String path,
                                                           Map<String, String> parameters,
                                                           Class<T> responseClass) {
        String url = GlinkSdk.getConfig().servers.apiUrl + "/plug";

        Builders.Builder builder = Builders.commentBuilder(method, url, path, parameters, null, responseClass);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    /**
     * Returns a new mutable map on each call, so callers may add fields. objectId joins the cafe
     * and channel ids, so cafe 123 and channel 4 give "123_4", and the article id goes in
     * categoryId. snsCode is read from the current activity, so the result depends on GlinkSdk
     * state at call time.
     */
    static Map<String, String> defaultParameters(int articleId) {
        Map<String, String> parameters = new HashMap<>();

        parameters.put("lang", RequestHelper.getLangCode());
        parameters.put("pool", "cbox2");
        parameters.put("clientType", "app-android");
        parameters.put("ticket", "glink");
        parameters.put("snsCode", NeoIdHelper.getSnsCode(GlinkSdk.getCurrentActivity()));

        int cafeId = GlinkSdk.getConfig().secondaryServer.cafeId;
        int channelId = CacheRequests.getChannelId();
        parameters.put("groupId", String.valueOf(cafeId));
        parameters.put("objectId", cafeId + "_" + channelId);
        parameters.put("categoryId", String.valueOf(articleId));

        return parameters;
    }
}
