/*
 * Defines the response models for the global API, whose fields are filled from JSON by name. The
 * connection and optional host models each hold a primary pair of hosts plus a fallback pair, and
 * they pick one host of a pair from the configured build phase. ArticleResponse parses its raw
 * contents string into content items on first use and keeps the result, from which it gets slide
 * images and their URLs. LikeCountResponse always hands back a like reaction, and builds a zero
 * one when the list has none.
 */
package com.naver.glink.android.sdk.api;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.ui.write.model.Attachment;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ContentParser;
import com.naver.glink.android.sdk.ui.write.model.ImageAttachment;
import com.naver.glink.android.sdk.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 서버로 부터 받은 응답을 다루는 {@link Response} 클래스의 구현체들을 이 클래스의 하위 클래스로 구현한다.
 */
public class GResponses {

    public static class ConnectionsResponse extends Response {

        public Connection connection;
        public Optional optional;
        public long buildDate;

        public static class Connection {
            public ConnectionApis apis;
        }

        /**
         * Through inheritance the primary url and ssl hosts sit at the same level as fallback,
         * which is a second pair of the same shape.
         */
        public static class ConnectionApis extends ConnectionOptionalHosts {
            public ConnectionOptionalHosts fallback;
        }

        public static class ConnectionOptionalHosts {
            private String url;
            private String ssl;

            public String getConnection() {
                // Only the REAL phase returns ssl, and every other phase returns url.
                if (GlinkSdk.getConfig().phase == SdkBuildPhase.REAL ) {
                    return ssl;
                }

                return url;
            }
        }

        public static class Optional {
            public Apis apis;
        }

        /**
         * Like ConnectionApis, this holds the primary login hosts directly and a second set under
         * fallback.
         */
        public static class Apis extends OptionalHosts {
            public OptionalHosts fallback;
        }

        public static class OptionalHosts {
            private String login;
            private String login_stg;

            public List<String> video;

            public String finish_path;

            public String getLogin() {
                // Only the STAGE phase returns login_stg, and every other phase, including REAL,
                // returns login.
                if (GlinkSdk.getConfig().phase == SdkBuildPhase.STAGE) {
                    return login_stg;
                }

                return login;
            }
        }

    }

    public static class LoginResponse extends BaseModel {

        public int rtn_cd;
        public String rtn_msg;
        public ReturnData rtn_data;

        public static class ReturnData {
            public String svc_url;
            public String svc_cd;
            public String id_no;
            public String id;
            public String token;
            public String token_secret;
            public String token_type;
            public String sns_cd;
            public String sns_id;
            public int memberLevel;
            public String sns_nick;
            public String sns_token;
            public String sns_token_secret;
            public String mode;
            public int login_status;
            public String stat_cd;
        }

        /**
         * Success depends only on rtn_msg matching "success" regardless of case, and rtn_cd is not
         * consulted. A null rtn_msg gives false.
         */
        public boolean isSuccess() {
            return "success".equalsIgnoreCase(rtn_msg);
        }
    }

    public static class ArticleResponse extends Response {

        public int cafeMemberLevel;
        public int channelId;
        public int menuId;
        public int articleId;
        public String writerProfileImageUrl;
        public String writerId;
        public String writerNickname;
        public String subject;
        public String contents;
        public int readCount;
        public String writeDateTime;
        private String formattedWriteDateTime;
        public int writerMemberLevel;
        public String writerMemberTypeName;
        public String menuName;
        public boolean isWriter;
        public boolean isLikeable;
        public String likeAuthDesc;
        public boolean isCommentWritable;
        public String commentAuthDesc;

        /**
         * Marked to be left out of Gson mapping in both directions, because getItems derives it
         * from contents.
         */
        @Expose(serialize = false, deserialize = false)
        private List<Content> items;

        public List<Content> getItems() {
            // Parsed once, so a later change to contents is not seen by this method or by the
            // image getters below.
            if (items == null) {
                items = ContentParser.parse(contents);
            }
            return items;
        }

        public List<ImageAttachment> getAllImagesForSlide() {
            List<ImageAttachment> images = new ArrayList<>();
            // Keeps only image attachments whose URI is non-null, so attachments of other kinds
            // and images without a URI are dropped.
            List<Attachment> attachments = ContentParser.extractAttachments(getItems());
            for (Attachment attachment : attachments) {
                if (attachment instanceof ImageAttachment) {
                    ImageAttachment image = (ImageAttachment) attachment;
                    if (image.getImageUri() != null) {
                        images.add(image);
                    }
                }
            }
            return images;
        }

        public List<String> getAllImageUrlsForSlide() {
            List<String> urls = new ArrayList<>();
            List<ImageAttachment> images = getAllImagesForSlide();
            for (ImageAttachment image : images) {
                // The null filter in getAllImagesForSlide is what makes this toString call safe.
                urls.add(image.getImageUri().toString());
            }
            return urls;
        }

        public String getFormattedWriteDateTime() {
            if (formattedWriteDateTime == null) {
                // Formatted once and kept. Because the wording is relative, a long-lived object
                // keeps the text from its first call.
                formattedWriteDateTime =  DateFormatUtils.formatRelative(writeDateTime);
            }
            return formattedWriteDateTime;
        }
    }

    public static class AttachImageResponse extends Response {
        public String path;
        public String fileName;
        public int width;
        public int height;
        public int fileSize;
        public String colorSpace;
        public int animatedCnt;
        public String url;
        public String thumbnail;
        public int index;
    }

    public static class LikeCountResponse extends Response {
        public String contentsId;
        public String serviceId;
        public String countType;
        public String guestToken;
        public String timestamp;
        public boolean isDisplay;
        /**
         * Defaults to an empty list, so getLikeReaction can loop when the field is not set.
         */
        public List<Reaction> reactions = Collections.emptyList();

        public boolean isLike() {
            // getLikeReaction never returns null, so this needs no null check.
            return getLikeReaction().isReacted;
        }

        public Reaction getLikeReaction() {
            // Returns the first reaction whose type is exactly "like". For example, reactions
            // [smile, like(count 3)] give the like entry with count 3.
            for (Reaction reaction : reactions) {
                if (TextUtils.equals(reaction.reactionType, "like")) {
                    return reaction;
                }
            }

            // The fallback is a fresh object with count 0 and isReacted false, and it is not added
            // to reactions.
            Reaction likeReaction = new Reaction();
            likeReaction.count = 0;
            likeReaction.isReacted = false;

            return likeReaction;
        }

        public static class Reaction extends BaseModel {

            public String reactionType;
            public int count;
            public boolean isReacted;

        }
    }

    public static class LikeResponse extends Response {

        public String contentsId;
        public String serviceId;
        public String categoryId;
        public String displayId;
        public int count;
        public boolean isReacted;
        public String countType;
        public String reactionType;
    }

    public static class PhotoKeyResponse extends Response {

        public String key;
        public String uploaderIp;
        /**
         * Defaults to 0 when the response omits index.
         */
        public int index = 0;
    }
}
