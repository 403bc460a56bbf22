/*
 * Defines the primary API's response models and their lookup helpers, filled from JSON by field
 * name. CafeResponse resolves its channels by id or language code over a list that drops
 * Korean-locale channels when no primary server is configured. WriteArticleResponse parses its
 * property contents on first use and makes sure the result is not empty. HomeResponse carries
 * layout codes and banners that can be passed through a Parcel.
 */
package com.naver.glink.android.sdk.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.SdkConfig;
import com.naver.glink.android.sdk.model.Article;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.model.Menu;
import com.naver.glink.android.sdk.ui.write.model.Content;
import com.naver.glink.android.sdk.ui.write.model.ContentParser;
import com.naver.glink.android.sdk.ui.write.model.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 서버로 부터 받은 응답을 다루는 {@link Response} 클래스와 그 구현체들은 모두 이 클래스의 하위 클래스로 구현한다.
 */
public class Responses {

    public static class CafeResponse extends Response {

        public int cafeId;
        /**
         * Starts at INVALID_CHANNEL_ID, so getChannel returns null unless the server sends an id.
         */
        public int channelId = Channel.INVALID_CHANNEL_ID;
        /**
         * Private so that reads go through getChannels and its locale filter.
         */
        private List<Channel> channels = Collections.emptyList();
        public String cafeUrl;
        public String cafeName;
        public String desc;
        public String imageUrl;
        public String iconImageUrl;
        public int memberCount;
        public String backgroundImageUrl;
        public String fullCoverImageUrl;
        public String topCoverImageUrl;
        /**
         * -1 stays when the server sends no notice menu, and CacheRequests shows a toast for that
         * case, as it does for eventMenuId.
         */
        public int noticeMenuId = -1;
        public boolean hasNewNoticeArticle;
        public int eventMenuId = -1;
        public boolean hasNewEventArticle;

        public List<Channel> getChannels() {
            // With a primary server the stored list itself is returned. Otherwise a new list is
            // built each call, and for example channels ko, en and ja become en and ja.
            if (GlinkSdk.getConfig().hasPrimaryServer()) {
                return channels;
            }

            List<Channel> notKoreanChannels = new ArrayList<>();
            for (Channel channel : channels) {
                if (SdkConfig.isKoreanLocale(channel.langCode)) {
                    continue;
                }
                notKoreanChannels.add(channel);
            }

            return notKoreanChannels;
        }

        public Channel getChannel() {
            return getChannelByChannelId(channelId);
        }

        public Channel getChannelByChannelId(int channelId) {
            // The -1 id is rejected before the search, so it never matches a channel that also
            // carries -1.
            if (channelId == Channel.INVALID_CHANNEL_ID) { return null; }

            // This searches the filtered list, so without a primary server a Korean channel's id
            // gives null.
            for (Channel c : getChannels()) {
                if (c.channelId == channelId) { return c; }
            }

            return null;
        }

        public Channel getChannelByChannelCode(String channelCode) {
            // Only null falls back to this response's own channelId. An empty string is compared
            // like any other code and usually matches nothing.
            if (channelCode == null) return getChannelByChannelId(channelId);

            for (Channel channel : getChannels()) {
                if (TextUtils.equals(channel.langCode, channelCode)) {
                    return channel;
                }
            }
            return null;
        }

    }

    public static class Channel extends BaseModel {

        /**
         * -1 serves both here and in CafeResponse and CacheRequests as the "no channel" value.
         */
        public static final int INVALID_CHANNEL_ID = -1;
        public int channelId = INVALID_CHANNEL_ID;
        public String langCode;
        public String language;

        public String getLangCode() {
            return langCode;
        }
    }

    public static class MenusResponse extends Response {
        public List<Menu> menus = new ArrayList<>();
        public MetaData metadata = new MetaData();

        public static class MetaData extends BaseModel {
            public String allPosts;
        }
    }

    public static class ArticlesResponse extends Response {

        public Menu menu;
        public List<Article> articles = new ArrayList<>();
        public MetaData metadata = new MetaData();

        public static class MetaData extends Responses {
            public int lastArticleId;
            public boolean isLast;
            public boolean isLastPage;
            public int totalCount;
        }
    }

    public static class SuccessResponse extends Response {

        public boolean success;
    }

    public static class JoinResponse extends Response {

        public boolean success;
        public boolean isApply;
    }

    public static class AvailableResponse extends Response {

        public boolean available;
        public String nickname;
        public int messageCode;
    }

    public static class WriteArticleResponse extends Response {

        public int articleId;
        public int menuId;

        public Property property;
        public List<Menu> menus = Collections.emptyList();

        /** cache **/
        private List<Content> contents;

        /**
         * Looks up this response's own menuId in menus.
         */
        public Menu getMenu() {
            return getMenu(menuId);
        }

        public Menu getMenu(int menuId) {
            // -1 returns null without a search, and an id not in menus also gives null.
            if (menuId == -1) { return null; }

            for (Menu menu : menus) {
                if (menu.getMenuId() == menuId) {
                    return menu;
                }
            }
            return null;
        }

        /**
         * Parsed once and kept. property must be non-null when this is first called.
         */
        public List<Content> getContents() {
            if (contents == null) {
                // The contents string is used when present, and the resolved article list only
                // when it is null.
                if (property.contents != null) { contents = ContentParser.parse(property.contents); }
                else { contents = ContentParser.parse(property.resolvedArticleList); }

                // An empty Text is appended when the list is empty or its first element is not
                // Text, so the list always has at least one element.
                if (contents.isEmpty() || !(contents.get(0) instanceof Text)) {
                    contents.add(new Text(""));
                }
            }
            return contents;
        }

    }

    public static class Property extends BaseModel {

        public String subject;
        public String contents;

        /**
         * Defaults to an empty list, so the parse fallback in getContents has a list to parse.
         */
        public List<ResolvedArticle> resolvedArticleList = Collections.emptyList();

        public static class ResolvedArticle extends BaseModel {
            public String mediaType;
            public String htmlTag;
            public String param;
            public String thumbnail;
        }
    }

    public static class SaveArticleResponse extends Response {

        public int articleId;
        public int menuId;
        public boolean success;
    }

    public static class AttachAuthResponse extends Response {

        public String key;
        public int index = 0;
    }

    public static class AttachImageResponse extends Response {
        public String imagePath;
        public String imageHtmlTag;
        public String attachfiles;
    }

    public static class AttachMovieResponse extends Response {
        public String movieHtmlTag;
        public String attachmovielist;
    }

    public static class ArticleLikesResponse extends Response {
        public String returnValue;
        public boolean success;
    }

    public static class CommentsResponse extends Response {
        public String returnValue;
        public boolean success;
    }

    public static class CommentSaveResponse extends Response {

        public String returnValue;
        public boolean success;
    }

    public static class CommentDeleteResponse extends Response {
        public String returnValue;
        public boolean success;
    }

    public static class ArticleMetaDataResponse extends Response {

        public boolean commentWritable;
        /**
         * Defaults to true, so a response without this field counts as a member.
         */
        public boolean isCafeMember = true;
    }

    public static class HomeResponse extends Response {

        /**
         * The 1xx values are the portrait counterparts of layouts 1 and 2, plus a banners-only
         * portrait layout (103).
         */
        public static final int FULL_BANNERS_LAYOUT = 1;
        public static final int MAIN_AND_BANNERS_LAYOUT = 2;

        public static final int FULL_BANNERS_LAYOUT_FOR_PORTRAIT = 101;
        public static final int MAIN_AND_BANNERS_LAYOUT_FOR_PORTRAIT = 102;
        public static final int BANNERS_LAYOUT_FOR_PORTRAIT = 103;

        /**
         * The layout code from the server, and the constants above name its known values.
         */
        public int layout;
        public List<HomeBanner> mains = new ArrayList<>();
        public List<HomeBanner> banners = new ArrayList<>();

        public static class HomeBanner extends BaseModel implements Parcelable {

            public String imageUrl;
            public String mediaType; // I: 이미지, M: 비디오
            public String videoId;
            public int articleId = -1;
            public String appScheme;

            /**
             * The check is exact and case-sensitive, so "m" or a null mediaType makes both isMovie
             * and isImage false.
             */
            public boolean isMovie() {
                return TextUtils.equals(mediaType, "M");
            }

            public boolean isImage() {
                return TextUtils.equals(mediaType, "I");
            }

            @Override
            public int describeContents() {
                // 0 means the parcel holds no file descriptors.
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // These writes must keep the same order and types as the reads in CREATOR, or the
                // fields will be read back into the wrong places.
                dest.writeString(this.imageUrl);
                dest.writeString(this.mediaType);
                dest.writeString(this.videoId);
                dest.writeInt(this.articleId);
                dest.writeString(this.appScheme);
            }

            public static final Creator<HomeBanner> CREATOR = new Creator<HomeBanner>() {
                public HomeBanner createFromParcel(Parcel source) {
                    // The constructor is not used for reading, so fields are restored one by one
                    // in writeToParcel's order.
                    HomeBanner homeBanner = new HomeBanner();
                    homeBanner.imageUrl = source.readString();
                    homeBanner.mediaType = source.readString();
                    homeBanner.videoId = source.readString();
                    homeBanner.articleId = source.readInt();
                    homeBanner.appScheme = source.readString();
                    return homeBanner;
                }

                // Used by Parcel to size arrays of banners, and the new slots start out null.
                public HomeBanner[] newArray(int size) {
                    return new HomeBanner[size];
                }
            };
        }
    }

    public static class PlayUrlResponse extends Response {

        public String playUrl;
        public boolean isEncodingComplete;
        public boolean success;
    }

    public static class MemberResponse extends Response {

        public String memberId;
        public int memberLevel;
        public String memberLevelName;
        public String gender;
        public String joinDate;
        public String nickname;
        public String lastVisitDate;
        public int visitCount;
        public String profileImage;
        public String backgroundImage;

        public int cafeId;
        public String gameUserId;

        public List<Article> articles = new ArrayList<>();
        public ArticleCount articleCount = new ArticleCount();

        /**
         * Starts as an empty object, so each count reads 0 when the server leaves this block out.
         */
        public static class ArticleCount extends Responses {
            public int write;
            public int comment;
            public int like;
        }
    }

    public static class MemberArticlesResponse extends Response {

        public List<Article> articles = new ArrayList<>();
        /**
         * The lists and metadata start non-null, so a response without these blocks gives an empty
         * list and zero or false values.
         */
        public MetaData metadata = new MetaData();

        public static class MetaData extends Responses {
            public boolean isLastPage;
            public int totalCount;
            public int nextOffset;
            public boolean lastPage;
        }
    }
}
