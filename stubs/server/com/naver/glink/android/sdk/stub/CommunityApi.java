/*
 * Replacement community server for the tests and the example - NOT the real service.
 * The community API of CommunityServer: cafe, menus, articles, search, writing, likes, comments
 * (the domestic form and the comment box), members and joining, home, videos, statistics and
 * attachments. Paths arrive without their prefix (/glink/v1, /glink_open/v1 or /plug).
 */
package com.naver.glink.android.sdk.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.naver.glink.android.sdk.stub.Community.Board;
import com.naver.glink.android.sdk.stub.Community.Cafe;
import com.naver.glink.android.sdk.stub.Community.Channel;
import com.naver.glink.android.sdk.stub.Community.Member;
import com.naver.glink.android.sdk.stub.Community.Post;
import com.naver.glink.android.sdk.stub.Community.Reply;
import com.naver.glink.android.sdk.stub.Community.StoredFile;
import com.naver.glink.android.sdk.stub.Community.User;
import com.naver.glink.android.sdk.stub.Community.Video;
import com.naver.glink.android.sdk.stub.CommunityServer.Call;
import com.naver.glink.android.sdk.stub.CommunityServer.Fail;
import com.naver.glink.android.sdk.stub.CommunityServer.Part;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.naver.glink.android.sdk.stub.CommunityServer.GSON;
import static com.naver.glink.android.sdk.stub.CommunityServer.escape;
import static com.naver.glink.android.sdk.stub.CommunityServer.json;
import static com.naver.glink.android.sdk.stub.CommunityServer.obj;

class CommunityApi {
    static final String GENERAL = "GENERAL";
    static final int PAGE = 10;
    private static final Pattern FILE_URL = Pattern.compile("/files/([0-9a-f]{32})/");

    private final Community community;
    /** Keys of /attach/auth and /uploader/photo/key -> user id. */
    final Map<String, String> photoKeys = new HashMap<>();

    CommunityApi(Community community) {
        this.community = community;
    }

    void route(Call c, String rest) throws IOException {
        c.seg = rest.substring(1).split("/");
        String route = c.method + " " + rest.substring(1).replaceAll("(articles|members|comments)/[^/]+", "$1/*");
        switch (route) {
            case "GET cafe": cafeJson(c); return;
            case "GET menus": json(c, obj("menus", menus(cafe(c), null), "metadata", obj("allPosts", cafe(c).allPostsName))); return;
            case "GET home": json(c, obj("layout", cafe(c).homeLayout, "mains", cafe(c).mains, "banners", cafe(c).banners)); return;
            case "GET articles": articles(c); return;
            case "GET search": search(c); return;
            case "GET write/article": writeForm(c, null); return;
            case "GET modify/article": writeForm(c, post(c, cafe(c), c.param("articleId"))); return;
            case "POST articles": save(c, null); return;
            case "PUT articles/*": save(c, post(c, cafe(c), c.seg[1])); return;
            case "GET articles/*": article(c); return;
            case "DELETE articles/*": {
                Post post = post(c, cafe(c), c.seg[1]);
                Member member = member(c, cafe(c));
                if (!post.writerId.equals(member.userId) && !member.manager) {
                    throw fail(403, "Only the writer can delete the article.");
                }
                community.deleteArticle(post);
                json(c, obj("success", true));
                return;
            }
            case "POST report/articles/*": {
                Post post = post(c, cafe(c), c.seg[2]);
                post.reports.add(member(c, cafe(c)).userId);
                json(c, obj("success", true));
                return;
            }
            case "GET articles/*/metadata": {
                post(c, cafe(c), c.seg[1]);
                boolean member = c.user != null && cafe(c).members.containsKey(c.user.userId);
                json(c, obj("commentWritable", member, "isCafeMember", member));
                return;
            }
            case "GET articles/*/likes":
            case "DELETE articles/*/likes":
            case "POST articles/*/likes": {
                // Domestic: POST toggles. Global (GResponses.LikeCountResponse/LikeResponse): GET reads, POST likes, DELETE takes it back.
                Post post = post(c, cafe(c), c.seg[1]);
                String userId = c.method.equals("GET") ? (c.user == null ? null : c.user.userId) : member(c, cafe(c)).userId;
                if (c.method.equals("DELETE") || c.domestic && post.likes.containsKey(userId)) {
                    post.likes.remove(userId);
                } else if (c.method.equals("POST")) {
                    post.likes.putIfAbsent(userId, System.currentTimeMillis());
                }
                boolean liked = post.likes.containsKey(userId);
                Map<String, Object> like = obj("reactionType", "like", "count", post.likes.size(), "isReacted", liked);
                json(c, c.domestic ? obj("success", true, "returnValue", GSON.toJson(obj("articleId", post.articleId,
                        "likeIt", liked, "likeCount", post.likes.size())))
                        : c.method.equals("GET") ? obj("contentsId", String.valueOf(post.articleId), "reactions", List.of(like)) : like);
                return;
            }
            case "GET articles/*/comments":
            case "POST articles/*/comments":
            case "PUT articles/*/comments/*":
            case "DELETE articles/*/comments/*":
                comments(c, cafe(c), post(c, cafe(c), c.seg[1]), c.seg.length > 3 ? c.seg[3] : null);
                return;
            case "GET nicknameAvailable": {
                int code = nicknameCode(cafe(c), c.param("nickname"), c.user == null ? null : c.user.userId);
                json(c, obj("available", code == 200, "nickname", c.param("nickname"), "messageCode", code));
                return;
            }
            case "POST members": join(c); return;
            case "GET member": {
                Member member = member(c, cafe(c));
                member.visitCount++;
                member.lastVisit = System.currentTimeMillis();
                memberJson(c, member);
                return;
            }
            case "GET members/*": memberJson(c, other(c)); return;
            case "PUT members/*": updateMember(c, other(c)); return;
            case "GET member/articles": memberArticles(c, member(c, cafe(c))); return;
            case "GET members/*/articles": memberArticles(c, other(c)); return;
            case "POST glinkUsers": {
                user(c).gameUserId = required(c.param("gameUserId"), "No game user id was given.");
                json(c, obj("success", true));
                return;
            }
            case "GET attach/auth":
            case "GET uploader/photo/key": {
                String key = Community.newKey();
                photoKeys.put(key, member(c, cafe(c)).userId);
                json(c, obj("key", key, "index", 0));
                return;
            }
            case "GET playurl/video":
            case "POST playlog/video": {
                Video video = community.video(c.param("videoId"));
                if (video == null) {
                    throw fail(404, "The video does not exist.");
                }
                video.plays += c.method.equals("POST") ? 1 : 0;
                json(c, obj("playUrl", c.base + community.file(video.fileId).path(), "isEncodingComplete", true, "success", true));
                return;
            }
            case "POST statistics":
                community.statistics.merge(required(c.param("type"), "No statistics type was given."), 1, Integer::sum);
                json(c, obj("success", true));
                return;
            case "POST statistics/game":
                community.gameStatistics.add(new LinkedHashMap<>(c.params));
                json(c, obj("success", true));
                return;
            case "GET logout":
                if (c.token != null) {
                    community.logout(c.token);
                }
                json(c, obj("success", true));
                return;
            default:
                throw fail(404, "No such address: " + c.method + " " + c.path);
        }
    }

    // ---- lookups and checks ----

    static Fail fail(int status, String message) {
        return new Fail(status, GENERAL, message);
    }

    /** The trimmed value, or a GENERAL failure when it is missing or blank. */
    static String required(String value, String message) {
        value = value == null ? "" : value.trim();
        if (value.isEmpty()) {
            throw fail(400, message);
        }
        return value;
    }

    Cafe cafe(Call c) {
        Cafe cafe = community.cafes.get(c.intParam("cafeId", -1));
        if (cafe == null) {
            throw fail(404, "The community " + c.param("cafeId") + " does not exist.");
        }
        return cafe;
    }

    static User user(Call c) {
        if (c.user == null) {
            throw new Fail(401, "NEED_LOGIN", "Log in first.");
        }
        return c.user;
    }

    static Member member(Call c, Cafe cafe) {
        Member member = cafe.members.get(user(c).userId);
        if (member == null) {
            throw new Fail(403, "NEED_JOIN", "Join the community first.");
        }
        return member;
    }

    private Member other(Call c) {
        Member member = cafe(c).members.get(c.seg[1]);
        if (member == null) {
            throw fail(404, "The member does not exist.");
        }
        return member;
    }

    private Post post(Call c, Cafe cafe, String id) {
        Post post = id == null || !id.matches("\\d{1,9}") ? null : community.posts.get(Integer.parseInt(id));
        if (post == null || post.cafeId != cafe.cafeId) {
            throw fail(404, "The article does not exist.");
        }
        return post;
    }

    private static Board board(Cafe cafe, int menuId) {
        Board board = cafe.boards.get(menuId);
        if (board == null) {
            throw fail(404, "The board does not exist.");
        }
        return board;
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
        return format;
    }

    /** As DateFormatUtils reads it, e.g. 2026-12-12T10:00:00GMT+00:00. */
    static String date(long time) {
        return dateFormat().format(time);
    }

    /** Something written in the last 24 hours. */
    private boolean hasNew(Cafe cafe, int menuId) {
        List<Post> posts = community.articles(cafe.cafeId, menuId);
        return !posts.isEmpty() && posts.get(0).written > System.currentTimeMillis() - 24 * 3600 * 1000L;
    }

    private String nickname(Cafe cafe, String userId) {
        Member member = cafe.members.get(userId);
        User user = community.users.get(userId);
        return member != null ? member.nickname : user != null ? user.name : userId;
    }

    // ---- cafe and menus ----

    private void cafeJson(Call c) throws IOException {
        Cafe cafe = cafe(c);
        Channel channel = null;
        List<Object> channels = new ArrayList<>();
        for (String name : new String[]{"cafeLangCode", "channelId", "langCode"}) {
            for (Channel ch : cafe.channels) {
                String value = name.equals("channelId") ? String.valueOf(ch.channelId) : ch.langCode;
                channel = channel == null && Objects.equals(value, c.param(name)) ? ch : channel;
            }
        }
        for (Channel ch : cafe.channels) {
            channels.add(obj("channelId", ch.channelId, "langCode", ch.langCode, "language", ch.language));
            channel = channel == null ? ch : channel;
        }
        json(c, obj("cafeId", cafe.cafeId, "channelId", channel == null ? -1 : channel.channelId, "channels", channels,
                "cafeUrl", cafe.url, "cafeName", cafe.name, "desc", cafe.desc, "imageUrl", cafe.imageUrl,
                "iconImageUrl", cafe.iconImageUrl, "memberCount", cafe.members.size(),
                "backgroundImageUrl", cafe.backgroundImageUrl, "fullCoverImageUrl", cafe.fullCoverImageUrl,
                "topCoverImageUrl", cafe.topCoverImageUrl, "noticeMenuId", cafe.noticeMenuId,
                "hasNewNoticeArticle", hasNew(cafe, cafe.noticeMenuId), "eventMenuId", cafe.eventMenuId,
                "hasNewEventArticle", hasNew(cafe, cafe.eventMenuId)));
    }

    private Map<String, Object> menu(Cafe cafe, Board board) {
        return board == null ? null : obj("menuId", board.menuId, "menuName", board.name, "hasNewArticle", hasNew(cafe, board.menuId));
    }

    /** All boards, or those the writer may write on. */
    private List<Object> menus(Cafe cafe, Member writer) {
        List<Object> menus = new ArrayList<>();
        for (Board board : cafe.boards.values()) {
            if (writer == null || writer.manager || !cafe.staffOnly(board.menuId)) {
                menus.add(menu(cafe, board));
            }
        }
        return menus;
    }

    // ---- articles ----

    /** An article as the lists show it (model.Article). likerId: whose like time goes in likedItDateTime. */
    private Map<String, Object> item(Call c, Post post, String likerId) {
        String viewer = c.user == null ? null : c.user.userId;
        Long likedAt = post.likes.get(likerId != null ? likerId : viewer);
        StoredFile image = null;
        for (Matcher m = FILE_URL.matcher(post.body()); image == null && m.find(); ) {
            StoredFile f = community.files.get(m.group(1));
            image = f != null && f.contentType != null && f.contentType.startsWith("image/") ? f : null;
        }
        boolean movie = false;
        for (Video video : community.videos.values()) {
            movie |= post.body().contains(video.videoId) || post.body().contains(video.fileId);
        }
        return obj("articleId", post.articleId, "subject", post.subject,
                "writerNickname", nickname(community.cafes.get(post.cafeId), post.writerId),
                "writeDateTime", date(post.written), "commentCount", count(post).get("total"),
                "likeCount", post.likes.size(), "likeIt", viewer != null && post.likes.containsKey(viewer),
                "likedItDateTime", likedAt == null ? null : date(likedAt),
                "thumbnailImage", image == null ? null : c.base + image.path(), "movie", movie,
                "gif", image != null && (image.frames > 1 || image.contentType.equals("image/gif")));
    }

    /** One page of posts as ArticlesResponse / MemberArticlesResponse read it. */
    private Map<String, Object> page(Call c, List<Post> all, int from, int count, String likerId, Object menu) {
        from = Math.min(from, all.size());
        int to = Math.min(all.size(), from + count);
        List<Object> items = new ArrayList<>();
        for (Post post : all.subList(from, to)) {
            items.add(item(c, post, likerId));
        }
        boolean last = to >= all.size();
        return obj("menu", menu, "articles", items, "metadata", obj("lastArticleId", to > from ? all.get(to - 1).articleId : 0,
                "isLast", last, "isLastPage", last, "lastPage", last, "totalCount", all.size(), "nextOffset", last ? -1 : to));
    }

    /** Newest first, after lastArticleId when given. */
    private void articles(Call c) throws IOException {
        Cafe cafe = cafe(c);
        int menuId = c.intParam("menuId", 0);
        Board board = menuId == 0 ? null : board(cafe, menuId);
        List<Post> all = community.articles(cafe.cafeId, menuId);
        int from = 0;
        while (c.param("lastArticleId") != null && from < all.size() && all.get(from).articleId >= c.intParam("lastArticleId", 0)) {
            from++;
        }
        json(c, page(c, all, from, Math.max(1, c.intParam("count", 20)), null, menu(cafe, board)));
    }

    /** The query in subject or body, by page. */
    private void search(Call c) throws IOException {
        Cafe cafe = cafe(c);
        int menuId = c.intParam("menuId", 0);
        Board board = menuId == 0 ? null : board(cafe, menuId);
        String query = required(c.param("query"), "Enter a search word.").toLowerCase();
        List<Post> found = new ArrayList<>();
        for (Post post : community.articles(cafe.cafeId, menuId)) {
            if ((post.subject + " " + post.body()).toLowerCase().contains(query)) {
                found.add(post);
            }
        }
        int count = Math.max(1, c.intParam("count", 20));
        json(c, page(c, found, (Math.max(1, c.intParam("page", 1)) - 1) * count, count, null, menu(cafe, board)));
    }

    /** Global: GResponses.ArticleResponse. Domestic: the HTML page that the SDK's WebView shows. */
    private void article(Call c) throws IOException {
        c.kind = c.domestic ? CommunityServer.Kind.HTML : c.kind;
        Cafe cafe = cafe(c);
        Post post = post(c, cafe, c.seg[1]);
        post.readCount++;
        Member writer = cafe.members.get(post.writerId);
        Member viewer = c.user == null ? null : cafe.members.get(c.user.userId);
        boolean isWriter = c.user != null && c.user.userId.equals(post.writerId);
        Board board = cafe.boards.get(post.menuId);
        if (!c.domestic) {
            String why = viewer != null ? null : c.user == null ? "Log in and join the community first." : "Join the community first.";
            json(c, obj("cafeMemberLevel", viewer == null ? 0 : viewer.level(), "channelId", post.channelId,
                    "menuId", post.menuId, "articleId", post.articleId, "writerId", post.writerId,
                    "writerProfileImageUrl", writer == null ? null : writer.profileImage,
                    "writerNickname", nickname(cafe, post.writerId), "subject", post.subject, "contents", post.body(),
                    "readCount", post.readCount, "writeDateTime", date(post.written),
                    "writerMemberLevel", writer == null ? 0 : writer.level(),
                    "writerMemberTypeName", writer == null ? null : writer.manager ? "Staff" : "Member",
                    "menuName", board == null ? null : board.name, "isWriter", isWriter,
                    "isLikeable", viewer != null, "likeAuthDesc", why, "isCommentWritable", viewer != null, "commentAuthDesc", why));
            return;
        }
        StringBuilder body = new StringBuilder();
        JsonElement resolved = parse(post.resolvedArticle);
        for (JsonElement e : resolved != null && resolved.isJsonArray() ? resolved.getAsJsonArray() : new com.google.gson.JsonArray()) {
            JsonElement tag = e.isJsonObject() ? e.getAsJsonObject().get("htmlTag") : null;
            body.append(tag == null || !tag.isJsonPrimitive() ? "" : tag.getAsString());
        }
        if (body.length() == 0) {
            body.append(escape(post.body()));
        }
        String actions = c.user == null ? "<a href=\"glink://login\">Log in</a>"
                : viewer == null ? "<a href=\"glink://joinCafe\">Join</a>"
                : "<a href=\"glink://likeIt\">Like</a> <a href=\"glink://createComment\">Comment</a>"
                + (isWriter ? " <a href=\"glink://updateArticle\">Edit</a> <a href=\"glink://deleteArticle\">Delete</a>" : "");
        CommunityServer.send(c, 200, "text/html", "<html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + escape(post.subject) + "</title><script>function show(v){document.getElementById('answer').textContent="
                + "JSON.stringify(v);}var likeIt=show,listComments=show,addComment=show,modifyComment=show,removeComment=show;"
                + "</script></head><body><p>" + escape(board == null ? "" : board.name) + "</p><h3>" + escape(post.subject)
                + "</h3><p><a href=\"glink://goProfile?userId=" + escape(post.writerId) + "&isWriter=" + isWriter + "\">"
                + escape(nickname(cafe, post.writerId)) + "</a> " + date(post.written) + ", read " + post.readCount + "</p>"
                + "<div>" + body + "</div><p>likes " + post.likes.size() + ", <a href=\"glink://readComments?page=1\">comments "
                + count(post).get("total") + "</a></p><p id=\"answer\"></p><p>" + actions
                + " <a href=\"glink://back\">Back</a></p></body></html>");
    }

    private static JsonElement parse(String json) {
        try {
            return json == null ? null : JsonParser.parseString(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The write form (post null) or the modify form of an article (WriteArticleResponse). */
    private void writeForm(Call c, Post post) throws IOException {
        Cafe cafe = cafe(c);
        Member member = member(c, cafe);
        List<Object> menus = menus(cafe, member);
        if (post == null) {
            Object menuId = menus.isEmpty() ? -1 : ((Map<?, ?>) menus.get(0)).get("menuId");
            json(c, obj("articleId", -1, "menuId", menuId, "menus", menus, "property",
                    obj("subject", "", "contents", c.domestic ? null : "", "resolvedArticleList", List.of())));
            return;
        }
        if (!post.writerId.equals(member.userId)) {
            throw fail(403, "Only the writer can modify the article.");
        }
        JsonElement resolved = post.contents == null ? parse(post.resolvedArticle) : null;
        boolean list = resolved != null && resolved.isJsonArray();
        json(c, obj("articleId", post.articleId, "menuId", post.menuId, "menus", menus, "property", obj("subject", post.subject,
                "contents", list ? null : post.body(), "resolvedArticleList", list ? resolved : List.of())));
    }

    /** POST /articles creates, PUT /articles/{id} updates (the writer only). */
    private void save(Call c, Post post) throws IOException {
        Cafe cafe = cafe(c);
        Member member = member(c, cafe);
        if (post != null && !post.writerId.equals(member.userId)) {
            throw fail(403, "Only the writer can modify the article.");
        }
        String subject = required(c.doubleEncodedParam("subject"), "Enter a subject.");
        int menuId = c.intParam("menuId", -1);
        board(cafe, menuId);
        if (cafe.staffOnly(menuId) && !member.manager) {
            throw fail(403, "Only staff can write on this board.");
        }
        if (post == null) {
            post = community.addArticle(cafe.cafeId, menuId, member.userId, subject, null);
            post.channelId = c.intParam("channelId", -1);
        }
        post.subject = subject;
        post.menuId = menuId;
        post.contents = c.domestic ? null : c.param("contents");
        post.resolvedArticle = c.domestic ? c.param("jSonResolvedArticle") : null;
        json(c, obj("articleId", post.articleId, "menuId", post.menuId, "success", true));
    }

    // ---- comments ----

    /** CommentRequests.CommentsResponse.CommonComment, contents HTML-escaped as the SDK unescapes them. */
    private Map<String, Object> comment(Call c, Cafe cafe, Reply reply) {
        Member writer = cafe.members.get(reply.writerId);
        return obj("commentNo", reply.commentNo, "contents", reply.deleted ? "" : escape(reply.contents),
                "parentCommentNo", reply.parentNo, "replyLevel", reply.parentNo == 0 ? 1 : 2,
                "replyCount", community.children(reply).stream().filter(r -> !r.deleted).count(),
                "userIdNo", reply.writerId, "userName", nickname(cafe, reply.writerId),
                "userProfileImage", writer == null ? null : writer.profileImage, "regTimeGmt", date(reply.written),
                "status", reply.deleted ? 1 : 0, "visible", !reply.deleted, "open", true,
                "manager", writer != null && writer.manager, "mine", c.user != null && c.user.userId.equals(reply.writerId),
                "deleted", reply.deleted, "mentions", reply.mentions, "extension", reply.extension);
    }

    /** A comment of the article; a deleted one (kept for its replies) only when listing. */
    private Reply find(Post post, String commentNo, boolean deleted) {
        Reply reply = commentNo == null || !commentNo.matches("\\d{1,9}") ? null : community.replies.get(Integer.parseInt(commentNo));
        if (reply == null || reply.articleId != post.articleId || reply.deleted && !deleted) {
            throw fail(404, "The comment does not exist.");
        }
        return reply;
    }

    /** Creates (reply null; a reply to a reply goes under its parent) or changes a comment of the caller. */
    private Reply write(Call c, Cafe cafe, Post post, Reply reply, String contents, String parentNo) {
        Member member = member(c, cafe);
        required(contents, "Enter a comment.");
        if (reply == null) {
            Reply parent = parentNo == null || parentNo.equals("-1") ? null : find(post, parentNo, false);
            reply = community.addComment(post.articleId, member.userId,
                    parent == null ? 0 : parent.parentNo != 0 ? parent.parentNo : parent.commentNo, contents);
        } else if (!reply.writerId.equals(member.userId)) {
            throw fail(403, "Only the writer can change the comment.");
        }
        reply.contents = contents;
        return reply;
    }

    private void delete(Call c, Cafe cafe, Reply reply) {
        Member member = cafe.members.get(user(c).userId);
        if (!reply.writerId.equals(c.user.userId) && (member == null || !member.manager)) {
            throw fail(403, "Only the writer can delete the comment.");
        }
        community.deleteComment(reply);
    }

    /** The domestic comment calls; returnValue is the JSON handed to the article page's scripts. */
    private void comments(Call c, Cafe cafe, Post post, String commentNo) throws IOException {
        Object value;
        if (c.method.equals("GET")) {
            List<Reply> thread = new ArrayList<>();
            for (Reply top : community.comments(post.articleId)) {
                if (top.parentNo == 0) {
                    thread.add(top);
                    thread.addAll(community.children(top));
                }
            }
            int page = Math.max(1, c.intParam("page", 1));
            List<Object> items = new ArrayList<>();
            for (Reply reply : thread.subList(Math.min(thread.size(), (page - 1) * PAGE), Math.min(thread.size(), page * PAGE))) {
                items.add(comment(c, cafe, reply));
            }
            value = obj("articleId", post.articleId, "page", page, "totalCount", count(post).get("total"),
                    "lastPage", page * PAGE >= thread.size(), "comments", items);
        } else if (c.method.equals("DELETE")) {
            Reply reply = find(post, commentNo, false);
            delete(c, cafe, reply);
            value = comment(c, cafe, reply);
        } else {
            Reply reply = write(c, cafe, post, commentNo == null ? null : find(post, commentNo, false), c.doubleEncodedParam("content"),
                    c.param("refCommentId"));
            String target = c.param("targetMemberId");
            if (target != null && !target.isEmpty()) {
                reply.mentions = new LinkedHashMap<>(Map.of(target, nickname(cafe, target)));
            }
            value = comment(c, cafe, reply);
        }
        json(c, obj("success", true, "returnValue", GSON.toJson(value)));
    }

    /** The comment box: v2_neo_{list,create,update,delete}_json.json. */
    void cbox(Call c, String name) throws IOException {
        Cafe cafe = community.cafes.get(c.intParam("groupId", -1));
        if (cafe == null) {
            throw fail(404, "The community " + c.param("groupId") + " does not exist.");
        }
        Post post = post(c, cafe, c.param("categoryId"));
        Map<String, Object> result;
        if (name.equals("v2_neo_list_json.json")) {
            String parentNo = c.param("parentCommentNo");
            Reply parent = parentNo == null || parentNo.equals("-1") ? null : find(post, parentNo, true);
            List<Reply> all = new ArrayList<>();
            for (Reply reply : parent == null ? community.comments(post.articleId) : community.children(parent)) {
                if (parent != null || reply.parentNo == 0) {
                    all.add(reply);
                }
            }
            boolean newest = !"old".equals(c.param("sort"));
            if (newest) {
                Collections.reverse(all);
            }
            int size = Math.max(1, c.intParam("pageSize", PAGE));
            int pages = Math.max(1, (all.size() + size - 1) / size);
            int page = Math.min(pages, Math.max(1, c.intParam("page", 1)));
            List<Reply> slice = all.subList((page - 1) * size, Math.min(all.size(), page * size));
            if (c.param("current") != null) {
                int current = c.intParam("current", 0);
                slice = new ArrayList<>(all);
                slice.removeIf(r -> newest ? r.commentNo >= current : r.commentNo <= current);
                slice = slice.subList(0, Math.min(size, slice.size()));
            }
            List<Object> items = new ArrayList<>();
            for (Reply reply : slice) {
                items.add(comment(c, cafe, reply));
            }
            result = obj("count", count(post), "pageModel", obj("page", page, "pageSize", size, "totalRows", all.size(),
                    "totalPages", pages, "prevPage", page - 1, "nextPage", page < pages ? page + 1 : 0, "firstPage", 1,
                    "lastPage", pages, "startIndex", (page - 1) * size, "startRow", (page - 1) * size + 1,
                    "endRow", Math.min(all.size(), page * size), "indexSize", PAGE),
                    "parent", parent == null ? null : comment(c, cafe, parent), "commentList", items);
        } else if (name.matches("v2_neo_(create|update|delete)_json\\.json")) {
            Reply reply = name.contains("create") ? null : find(post, c.param("commentNo"), false);
            if (name.contains("delete")) {
                delete(c, cafe, reply);
            } else {
                reply = write(c, cafe, post, reply, c.param("contents"), c.param("parentCommentNo"));
                reply.extension = c.param("extension") != null ? c.param("extension") : reply.extension;
                reply.mentions = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : c.params.entrySet()) {
                    if (e.getKey().matches("mentions\\[.+]")) {
                        reply.mentions.put(e.getKey().substring(9, e.getKey().length() - 1), e.getValue());
                    }
                }
            }
            Reply parent = community.replies.get(reply.parentNo);
            result = obj("count", count(post), "parent", parent == null ? null : comment(c, cafe, parent),
                    "comment", comment(c, cafe, reply));
        } else {
            throw fail(404, "No such address: " + c.path);
        }
        json(c, obj("success", true, "code", 1000, "date", date(System.currentTimeMillis()), "result", result, "lang", c.param("lang")));
    }

    /** Comments and replies not deleted; exposeCount: the comments listed (deleted ones with replies too). */
    private Map<String, Object> count(Post post) {
        int comments = 0;
        int replies = 0;
        int shown = 0;
        for (Reply reply : community.comments(post.articleId)) {
            shown += reply.parentNo == 0 ? 1 : 0;
            comments += reply.parentNo == 0 && !reply.deleted ? 1 : 0;
            replies += reply.parentNo != 0 && !reply.deleted ? 1 : 0;
        }
        return obj("comment", comments, "reply", replies, "total", comments + replies, "exposeCount", shown);
    }

    // ---- members ----

    /** 200 available, 400 empty or over 20 characters, 401 another member's, 402 holds a prohibited word. */
    int nicknameCode(Cafe cafe, String nickname, String userId) {
        if (nickname == null || nickname.trim().isEmpty() || nickname.length() > 20) {
            return 400;
        }
        for (String word : community.prohibitedWords) {
            if (nickname.toLowerCase().contains(word)) {
                return 402;
            }
        }
        for (Member member : cafe.members.values()) {
            if (nickname.trim().equalsIgnoreCase(member.nickname) && !member.userId.equals(userId)) {
                return 401;
            }
        }
        return 200;
    }

    private void checkNickname(Cafe cafe, String nickname, String userId) {
        int code = nicknameCode(cafe, nickname, userId);
        if (code != 200) {
            throw fail(400, code == 401 ? "The nickname is taken." : code == 402
                    ? "The nickname holds a prohibited word." : "A nickname has 1 to 20 characters.");
        }
    }

    /** Joins the caller (already a member: success, nothing changes); agreeyn=false asks for the terms. */
    private void join(Call c) throws IOException {
        Cafe cafe = cafe(c);
        User user = user(c);
        if (!cafe.members.containsKey(user.userId)) {
            if ("false".equals(c.param("agreeyn"))) {
                throw new Fail(403, "NEED_AGREE_TERMS", "Agree to the terms to join.");
            }
            checkNickname(cafe, c.doubleEncodedParam("nickname"), user.userId);
            Member member = community.join(cafe.cafeId, user.userId, c.doubleEncodedParam("nickname").trim());
            String gameUserId = c.doubleEncodedParam("gameUserId");
            member.gameUserId = gameUserId == null || gameUserId.isEmpty() ? null : gameUserId;
        }
        json(c, obj("success", true, "isApply", false));
    }

    /** Responses.MemberResponse. */
    private void memberJson(Call c, Member member) throws IOException {
        List<Object> articles = new ArrayList<>();
        for (Post post : posts(member, "W")) {
            if (articles.size() < PAGE) {
                articles.add(item(c, post, null));
            }
        }
        json(c, obj("memberId", member.userId, "memberLevel", member.level(), "memberLevelName", member.manager ? "Staff" : "Member",
                "gender", member.gender, "joinDate", date(member.joined), "nickname", member.nickname,
                "lastVisitDate", date(member.lastVisit), "visitCount", member.visitCount, "profileImage", member.profileImage,
                "backgroundImage", member.backgroundImage, "cafeId", member.cafeId,
                "gameUserId", member.gameUserId != null ? member.gameUserId : community.users.get(member.userId).gameUserId,
                "articles", articles, "articleCount", obj("write", posts(member, "W").size(),
                        "comment", posts(member, "C").size(), "like", posts(member, "L").size())));
    }

    /** Written (W) newest first, commented (C) by latest comment, liked (L) by latest like. */
    private List<Post> posts(Member member, String type) {
        List<Post> result = new ArrayList<>();
        if (type.equals("C")) {
            for (Reply reply : community.replies.descendingMap().values()) {
                Post post = community.posts.get(reply.articleId);
                if (reply.writerId.equals(member.userId) && !reply.deleted && post != null && post.cafeId == member.cafeId && !result.contains(post)) {
                    result.add(post);
                }
            }
            return result;
        }
        for (Post post : community.articles(member.cafeId, 0)) {
            if (type.equals("L") ? post.likes.containsKey(member.userId) : post.writerId.equals(member.userId)) {
                result.add(post);
            }
        }
        result.sort((a, b) -> type.equals("L") ? Long.compare(b.likes.get(member.userId), a.likes.get(member.userId)) : 0);
        return result;
    }

    /** Paged by lastArticleId (W), page (C), offset or lastLikedItDateTime (L). */
    private void memberArticles(Call c, Member member) throws IOException {
        String type = c.doubleEncodedParam("articleType") == null || c.doubleEncodedParam("articleType").isEmpty() ? "W" : c.doubleEncodedParam("articleType");
        if (!type.matches("[WCL]")) {
            throw fail(400, "Unknown article type " + type + ".");
        }
        List<Post> all = posts(member, type);
        int count = Math.max(1, c.intParam("count", PAGE));
        int from = type.equals("C") ? (Math.max(1, c.intParam("page", 1)) - 1) * count : Math.max(0, c.intParam("offset", 0));
        long before = Long.MAX_VALUE;
        try {
            before = c.param("lastLikedItDateTime") == null ? before : dateFormat().parse(c.param("lastLikedItDateTime")).getTime();
        } catch (java.text.ParseException e) {
            throw fail(400, "Unreadable lastLikedItDateTime.");
        }
        while (from < all.size() && (type.equals("W") && c.param("lastArticleId") != null && all.get(from).articleId >= c.intParam("lastArticleId", 0)
                || type.equals("L") && all.get(from).likes.get(member.userId) / 1000 * 1000 >= before)) {
            from++;
        }
        json(c, page(c, all, from, count, type.equals("L") ? member.userId : null, null));
    }

    /** The member only: nickname (checked), profileImageStatus U (profileImageUrl), D (removed) or N. */
    private void updateMember(Call c, Member member) throws IOException {
        if (member(c, community.cafes.get(member.cafeId)) != member) {
            throw fail(403, "Only the member can change the profile.");
        }
        String nickname = c.doubleEncodedParam("nickname") == null ? "" : c.doubleEncodedParam("nickname").trim();
        if (!nickname.isEmpty() && !nickname.equals(member.nickname)) {
            checkNickname(community.cafes.get(member.cafeId), nickname, member.userId);
            member.nickname = nickname;
        }
        if ("U".equals(c.param("profileImageStatus"))) {
            if (c.param("profileImageUrl") == null || c.param("profileImageUrl").isEmpty()) {
                throw fail(400, "No profile image was given.");
            }
            member.profileImage = c.param("profileImageUrl");
        } else if ("D".equals(c.param("profileImageStatus"))) {
            member.profileImage = null;
        }
        memberJson(c, member);
    }

    /** The domestic /glink/AttachImage.nhn and /glink/AttachMovie.nhn uploads, under a key of /attach/auth. */
    void attach(Call c, boolean movie) throws IOException {
        user(c);
        Part part = c.parts.get("file");
        if (c.param("key") == null || !photoKeys.containsKey(c.param("key")) || part == null || part.data.length == 0) {
            throw fail(400, part == null ? "No file was sent." : "Unknown upload key.");
        }
        if (movie) {
            Video video = community.addVideo(part.fileName, part.data);
            String url = c.base + community.file(video.fileId).path();
            json(c, obj("movieHtmlTag", "<video src=\"" + url + "\" data-video-id=\"" + video.videoId + "\" controls></video>",
                    "attachmovielist", GSON.toJson(obj("videoId", video.videoId, "url", url, "fileName", part.fileName,
                            "fileSize", part.data.length))));
            return;
        }
        StoredFile f = community.upload(part.fileName, part.contentType, part.data);
        String url = c.base + f.path();
        json(c, obj("imagePath", url, "imageHtmlTag", "<img src=\"" + url + "\" width=\"" + f.width + "\" height=\"" + f.height + "\">",
                "attachfiles", GSON.toJson(obj("fileName", f.name, "url", url, "width", f.width, "height", f.height,
                        "fileSize", f.data.length))));
    }
}
