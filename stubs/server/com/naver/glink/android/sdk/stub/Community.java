/*
 * Replacement community server for the tests and the example - NOT the real service.
 * The in-memory community behind CommunityServer: users and their tokens, cafes with channels,
 * boards and members, articles, comments, likes, home banners, stored files and videos. Tests seed
 * it and read its state back through the public members here.
 */
package com.naver.glink.android.sdk.stub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class Community {
    public static final int MEMBER_LEVEL = 1;
    public static final int STAFF_LEVEL = 9;

    public static class User {
        public String userId;
        public String idNo;
        public String name;
        /** What /glinkUsers stored for the user. */
        public String gameUserId;
    }

    public static class Cafe {
        public int cafeId;
        public String name;
        public String url;
        public String desc;
        public String imageUrl;
        public String iconImageUrl;
        public String backgroundImageUrl;
        public String fullCoverImageUrl;
        public String topCoverImageUrl;
        /** Name of the "all posts" pseudo board. */
        public String allPostsName = "All posts";
        /** Notice and event boards take articles from staff only. */
        public int noticeMenuId = -1;
        public int eventMenuId = -1;
        /** Responses.HomeResponse layout code. */
        public int homeLayout = 1;
        public final List<Channel> channels = new ArrayList<>();
        public final Map<Integer, Board> boards = new LinkedHashMap<>();
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Banner> mains = new ArrayList<>();
        public final List<Banner> banners = new ArrayList<>();

        boolean staffOnly(int menuId) {
            return menuId == noticeMenuId || menuId == eventMenuId;
        }
    }

    public static class Channel {
        public int channelId;
        public String langCode;
        public String language;
    }

    public static class Board {
        public int menuId;
        public String name;
    }

    public static class Member {
        public int cafeId;
        public String userId;
        public String nickname;
        public String profileImage;
        public String backgroundImage;
        public String gender;
        public String gameUserId;
        public boolean manager;
        public long joined = System.currentTimeMillis();
        public long lastVisit = joined;
        public int visitCount;

        public int level() {
            return manager ? STAFF_LEVEL : MEMBER_LEVEL;
        }
    }

    public static class Post {
        public int articleId;
        public int cafeId;
        public int menuId;
        public int channelId = -1;
        public String writerId;
        public long written = System.currentTimeMillis();
        public String subject;
        /** What the global API sent ("contents"). */
        public String contents;
        /** What the domestic API sent ("jSonResolvedArticle"). */
        public String resolvedArticle;
        public int readCount;
        /** Liking user id -> time of the like. */
        public final Map<String, Long> likes = new LinkedHashMap<>();
        /** Users who reported the article. */
        public final Set<String> reports = new LinkedHashSet<>();

        public String body() {
            return contents != null ? contents : resolvedArticle != null ? resolvedArticle : "";
        }
    }

    public static class Reply {
        public int commentNo;
        public int articleId;
        /** 0 for a comment, the parent's number for a reply. */
        public int parentNo;
        public String writerId;
        public long written = System.currentTimeMillis();
        public String contents;
        public String extension;
        public Map<String, String> mentions = new LinkedHashMap<>();
        /** A deleted comment stays (shown as deleted) while it has replies. */
        public boolean deleted;
    }

    public static class Banner {
        public String imageUrl;
        /** "I" image, "M" video. */
        public String mediaType;
        public String videoId;
        public int articleId = -1;
        public String appScheme;
    }

    public static class StoredFile {
        public String id;
        public String name;
        public String contentType;
        public byte[] data;
        public int width;
        public int height;
        public int frames;

        /** Where the server serves the file, under its base URL. */
        public String path() {
            return "/files/" + id + "/" + name;
        }
    }

    public static class Video {
        public String videoId;
        public String fileId;
        public String logoImage;
        /** Play logs received. */
        public int plays;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<Integer, Cafe> cafes = new LinkedHashMap<>();
    final TreeMap<Integer, Post> posts = new TreeMap<>();
    final TreeMap<Integer, Reply> replies = new TreeMap<>();
    final Map<String, StoredFile> files = new LinkedHashMap<>();
    final Map<String, Video> videos = new LinkedHashMap<>();
    final Map<String, Integer> statistics = new HashMap<>();
    final List<Map<String, String>> gameStatistics = new ArrayList<>();
    final Set<String> prohibitedWords = new LinkedHashSet<>();
    private int nextId = 1;

    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- users and tokens ----

    /** Creates the user if needed and returns a new token for it. */
    public synchronized String createUser(String userId) {
        return createUser(userId, newKey());
    }

    /** Creates the user if needed and makes the given token (e.g. one a login stand-in made up) stand for it. */
    public synchronized String createUser(String userId, String token) {
        tokens.put(token, user(userId, true).userId);
        return token;
    }

    public synchronized User user(String userId) {
        return users.get(userId);
    }

    synchronized User user(String userId, boolean create) {
        if (!users.containsKey(userId) && create) {
            User user = new User();
            user.userId = userId;
            user.idNo = String.valueOf(nextId++);
            user.name = userId;
            users.put(userId, user);
        }
        return users.get(userId);
    }

    /** The user of a token, or null for a token never issued or logged out. */
    public synchronized User userForToken(String token) {
        String userId = token == null ? null : tokens.get(token);
        return userId == null ? null : users.get(userId);
    }

    /** Domestic logins make up their own tokens: an unknown one becomes a new user "user<n>". */
    synchronized User userForAnyToken(String token) {
        if (userForToken(token) == null) {
            tokens.put(token, user("user" + nextId, true).userId);
        }
        return userForToken(token);
    }

    synchronized void logout(String token) {
        tokens.remove(token);
    }

    /** What /glinkUsers stored: user id -> game user id. */
    public synchronized Map<String, String> glinkUsers() {
        Map<String, String> result = new LinkedHashMap<>();
        for (User user : users.values()) {
            if (user.gameUserId != null) {
                result.put(user.userId, user.gameUserId);
            }
        }
        return result;
    }

    // ---- cafes, channels, boards, home, members ----

    public synchronized Cafe addCafe(int cafeId, String name) {
        Cafe cafe = new Cafe();
        cafe.cafeId = cafeId;
        cafe.name = name;
        cafe.url = "cafe" + cafeId;
        cafes.put(cafeId, cafe);
        return cafe;
    }

    public synchronized Cafe cafe(int cafeId) {
        return cafes.get(cafeId);
    }

    public synchronized Channel addChannel(int cafeId, int channelId, String langCode, String language) {
        Channel channel = new Channel();
        channel.channelId = channelId;
        channel.langCode = langCode;
        channel.language = language;
        cafes.get(cafeId).channels.add(channel);
        return channel;
    }

    public synchronized Board addBoard(int cafeId, int menuId, String name) {
        Board board = new Board();
        board.menuId = menuId;
        board.name = name;
        cafes.get(cafeId).boards.put(menuId, board);
        return board;
    }

    /** A home banner: one of the main banners when main, else of the small ones. */
    public synchronized Banner addBanner(int cafeId, boolean main, String imageUrl, String mediaType) {
        Banner banner = new Banner();
        banner.imageUrl = imageUrl;
        banner.mediaType = mediaType;
        (main ? cafes.get(cafeId).mains : cafes.get(cafeId).banners).add(banner);
        return banner;
    }

    /** Nicknames holding the word are refused (message code 402). */
    public synchronized void addProhibitedWord(String word) {
        prohibitedWords.add(word.toLowerCase());
    }

    public synchronized Member join(int cafeId, String userId, String nickname) {
        Member member = new Member();
        member.cafeId = cafeId;
        member.userId = user(userId, true).userId;
        member.nickname = nickname;
        cafes.get(cafeId).members.put(userId, member);
        return member;
    }

    public synchronized Member member(int cafeId, String userId) {
        Cafe cafe = cafes.get(cafeId);
        return cafe == null || userId == null ? null : cafe.members.get(userId);
    }

    public synchronized List<Member> members(int cafeId) {
        return new ArrayList<>(cafes.get(cafeId).members.values());
    }

    // ---- articles and comments ----

    public synchronized Post addArticle(int cafeId, int menuId, String writerId, String subject, String contents) {
        Post post = new Post();
        post.articleId = nextId++;
        post.cafeId = cafeId;
        post.menuId = menuId;
        post.writerId = writerId;
        post.subject = subject;
        post.contents = contents;
        posts.put(post.articleId, post);
        return post;
    }

    public synchronized Post article(int articleId) {
        return posts.get(articleId);
    }

    /** The board's articles newest first; menu 0 lists every board of the cafe. */
    public synchronized List<Post> articles(int cafeId, int menuId) {
        List<Post> result = new ArrayList<>();
        for (Post post : posts.descendingMap().values()) {
            if (post.cafeId == cafeId && (menuId == 0 || post.menuId == menuId)) {
                result.add(post);
            }
        }
        return result;
    }

    synchronized void deleteArticle(Post post) {
        posts.remove(post.articleId);
        replies.values().removeIf(reply -> reply.articleId == post.articleId);
    }

    public synchronized Reply addComment(int articleId, String writerId, int parentNo, String contents) {
        Reply reply = new Reply();
        reply.commentNo = nextId++;
        reply.articleId = articleId;
        reply.parentNo = parentNo;
        reply.writerId = writerId;
        reply.contents = contents;
        replies.put(reply.commentNo, reply);
        return reply;
    }

    /** The article's stored comments and replies, oldest first. */
    public synchronized List<Reply> comments(int articleId) {
        List<Reply> result = new ArrayList<>();
        for (Reply reply : replies.values()) {
            if (reply.articleId == articleId) {
                result.add(reply);
            }
        }
        return result;
    }

    synchronized List<Reply> children(Reply parent) {
        List<Reply> result = new ArrayList<>();
        for (Reply reply : replies.values()) {
            if (reply.parentNo == parent.commentNo) {
                result.add(reply);
            }
        }
        return result;
    }

    /** Marks it deleted; it goes once it has no replies, and so may its deleted parent. */
    synchronized void deleteComment(Reply reply) {
        reply.deleted = true;
        for (Reply r = reply; r != null && r.deleted && children(r).isEmpty(); r = replies.get(r.parentNo)) {
            replies.remove(r.commentNo);
        }
    }

    // ---- files, videos, statistics ----

    /** Stores a file, reading width, height and frame count when it is an image. */
    public synchronized StoredFile upload(String name, String contentType, byte[] data) {
        StoredFile file = new StoredFile();
        file.id = newKey();
        file.name = name == null || name.isEmpty() ? "file" : name;
        file.contentType = contentType;
        file.data = data;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                if (contentType == null || !contentType.startsWith("image/")) {
                    file.contentType = "image/" + reader.getFormatName().toLowerCase();
                }
                file.width = reader.getWidth(0);
                file.height = reader.getHeight(0);
                file.frames = reader.getNumImages(true);
                reader.dispose();
            }
        } catch (IOException | RuntimeException ignored) {
            // not an image
        }
        files.put(file.id, file);
        return file;
    }

    public synchronized StoredFile file(String id) {
        return files.get(id);
    }

    public synchronized List<StoredFile> files() {
        return new ArrayList<>(files.values());
    }

    /** Stores a playable video, as a finished upload does. */
    public synchronized Video addVideo(String name, byte[] data) {
        Video video = new Video();
        video.videoId = "V" + newKey().substring(0, 16).toUpperCase();
        video.fileId = upload(name, "video/mp4", data).id;
        videos.put(video.videoId, video);
        return video;
    }

    public synchronized Video video(String videoId) {
        return videoId == null ? null : videos.get(videoId);
    }

    public synchronized List<Video> videos() {
        return new ArrayList<>(videos.values());
    }

    /** How many times /statistics was sent with this type. */
    public synchronized int statisticsCount(String type) {
        return statistics.getOrDefault(type, 0);
    }

    /** The parameters of each /statistics/game call, in order. */
    public synchronized List<Map<String, String>> gameStatistics() {
        return new ArrayList<>(gameStatistics);
    }
}
