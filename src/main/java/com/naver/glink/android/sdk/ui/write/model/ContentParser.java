/*
 * Converts an article body between a list of Content pieces and the two server forms, in both
 * directions. Reading builds each attachment with an upload result filled from the server's
 * values, so the attachment's getters and the write methods treat it as already uploaded. Writing
 * reads those same upload results back. The global form pairs with GResponses.AttachImageResponse
 * and VideoUploadRequests.VideoInfoResponse, and the domestic form with
 * Responses.AttachImageResponse and Responses.AttachMovieResponse. An attachment written in one
 * form contributes its server values only when its upload result is of that form's type.
 */
package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;
import com.naver.glink.android.sdk.api.Responses.Property.ResolvedArticle;
import com.naver.glink.android.sdk.api.request.VideoUploadRequests;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns an article body as the servers hold it into {@link Content} pieces, and back.
 * <ul>
 * <li>Global API ("contents"): a JSON array of pieces in reading order,
 * {"type":"text","text":...}, {"type":"image","url":...,"width":...,"height":...,"fileName":...}
 * and {"type":"video","videoId":...,"thumbnail":...,"width":...,"height":...}.</li>
 * <li>Domestic API ("jSonResolvedArticle", resolvedArticleList): a JSON array of
 * {@link ResolvedArticle}s; mediaType "T" is text (htmlTag: the text HTML-escaped, line breaks as
 * &lt;br&gt;), "I" an image (htmlTag, param and thumbnail as the attach server answered:
 * imageHtmlTag, attachfiles, imagePath) and "M" a video (htmlTag: movieHtmlTag, param:
 * attachmovielist).</li>
 * </ul>
 */
public class ContentParser {
    /**
     * The global API's "type" values; toJson writes them, and parse(String) skips a piece of any
     * other type.
     */
    static final String TYPE_TEXT = "text";
    static final String TYPE_IMAGE = "image";
    static final String TYPE_VIDEO = "video";

    /**
     * mediaType codes of the domestic form; parse(List) drops a piece with any other code.
     */
    static final String MEDIA_TYPE_TEXT = "T";
    static final String MEDIA_TYPE_IMAGE = "I";
    static final String MEDIA_TYPE_MOVIE = "M";

    /**
     * Gson keeps no state between calls, so this one instance serves every parse and write.
     */
    private static final Gson GSON = new Gson();

    /**
     * Global API body. Empty or missing contents give an empty list; contents that are not a JSON
     * array are taken as one plain text.
     */
    public static List<Content> parse(String contents) {
        // Every path returns a new list, which the caller may change.
        List<Content> result = new ArrayList<>();
        if (TextUtils.isEmpty(contents)) {
            return result;
        }

        Item[] items;
        try {
            items = GSON.fromJson(contents, Item[].class);
        } catch (JsonParseException e) {
            result.add(new Text(contents));
            return result;
        }
        // Gson gives null for the JSON literal null, so such a body reads as empty.
        if (items == null) {
            return result;
        }

        for (Item item : items) {
            // A JSON null element of the array arrives as a null slot.
            if (item == null) {
                continue;
            }
            if (TYPE_TEXT.equals(item.type)) {
                result.add(new Text(item.text));
            } else if (TYPE_IMAGE.equals(item.type)) {
                // Fills the global upload-result type with the server's values, so getImageUri,
                // getWidth and toJson read them as they would for an image uploaded in this
                // session; a missing size becomes 0.
                GResponses.AttachImageResponse image = new GResponses.AttachImageResponse();
                image.url = item.url;
                image.fileName = item.fileName;
                image.width = item.width == null ? 0 : item.width;
                image.height = item.height == null ? 0 : item.height;
                // The attachment's own uri is also the server address, or null when url is empty,
                // so the write screen shows the server's image.
                ImageAttachment attachment = new ImageAttachment(toUri(item.url));
                attachment.setUploadResult(image);
                result.add(attachment);
            } else if (TYPE_VIDEO.equals(item.type)) {
                // getVideoCode and getThumbnailUrl read through data, so data must be set; videoId
                // and thumbnail land in videoId and logoImage.
                VideoUploadRequests.VideoInfoResponse video = new VideoUploadRequests.VideoInfoResponse();
                video.resultCode = true;
                video.data = new VideoUploadRequests.VideoInfoResponse.Data();
                video.data.videoId = item.videoId;
                video.data.logoImage = item.thumbnail;
                // The uploader's answer holds sizes as strings, so 640 is stored as "640" and
                // toJson turns it back with toInteger; a missing size stays null here, unlike
                // images.
                video.data.sourceWidth = item.width == null ? null : String.valueOf(item.width);
                video.data.sourceHeight = item.height == null ? null : String.valueOf(item.height);
                // The thumbnail address serves as the uri that the write screen shows.
                VideoAttachment attachment = new VideoAttachment(toUri(item.thumbnail));
                attachment.setUploadResult(video);
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * Domestic API body.
     */
    public static List<Content> parse(List<ResolvedArticle> resolvedArticles) {
        List<Content> result = new ArrayList<>();
        if (resolvedArticles == null) {
            return result;
        }

        for (ResolvedArticle resolved : resolvedArticles) {
            if (resolved == null) {
                continue;
            }
            if (MEDIA_TYPE_TEXT.equals(resolved.mediaType)) {
                // Html.fromHtml undoes what toResolvedJson wrote, so "a &amp; b<br>c" becomes "a &
                // b" and "c" on two lines; a missing htmlTag gives an empty Text.
                String htmlTag = resolved.htmlTag == null ? "" : resolved.htmlTag;
                result.add(new Text(Html.fromHtml(htmlTag).toString()));
            } else if (MEDIA_TYPE_IMAGE.equals(resolved.mediaType)) {
                // Rebuilds the attach server's answer from the stored piece. The thumbnail becomes
                // imagePath, which getImageUri returns, and toResolvedJson writes htmlTag, param
                // and thumbnail back as they came.
                Responses.AttachImageResponse image = new Responses.AttachImageResponse();
                image.imagePath = resolved.thumbnail;
                image.imageHtmlTag = resolved.htmlTag;
                image.attachfiles = resolved.param;
                ImageAttachment attachment = new ImageAttachment(toUri(resolved.thumbnail));
                attachment.setUploadResult(image);
                result.add(attachment);
            } else if (MEDIA_TYPE_MOVIE.equals(resolved.mediaType)) {
                // A movie result holds no thumbnail; it is kept only in the attachment's uri,
                // which toResolvedJson passes on when it is an http or https address.
                Responses.AttachMovieResponse movie = new Responses.AttachMovieResponse();
                movie.movieHtmlTag = resolved.htmlTag;
                movie.attachmovielist = resolved.param;
                VideoAttachment attachment = new VideoAttachment(toUri(resolved.thumbnail));
                attachment.setUploadResult(movie);
                result.add(attachment);
            }
        }
        return result;
    }

    /**
     * Keeps the body's order and leaves out Text pieces; a null list throws NullPointerException.
     */
    public static List<Attachment> extractAttachments(List<Content> contents) {
        List<Attachment> attachments = new ArrayList<>();
        for (Content content : contents) {
            if (content instanceof Attachment) {
                attachments.add((Attachment) content);
            }
        }
        return attachments;
    }

    /**
     * The global API form of the body; attachments must be uploaded.
     */
    static String toJson(List<Content> contents) {
        // Pieces of other kinds are skipped, so the array can be shorter than the list.
        List<Item> items = new ArrayList<>();
        for (Content content : contents) {
            Item item = new Item();
            if (content instanceof Text) {
                item.type = TYPE_TEXT;
                item.text = ((Text) content).getText();
            } else if (content instanceof ImageAttachment) {
                ImageAttachment image = (ImageAttachment) content;
                item.type = TYPE_IMAGE;
                // The url comes from the upload result, not from the attachment's uri. An image
                // with no upload result gets a null url, and Gson leaves out null fields by
                // default, so its item carries only its type.
                item.url = image.getImageUri() == null ? null : image.getImageUri().toString();
                if (image.uploadResult instanceof GResponses.AttachImageResponse) {
                    GResponses.AttachImageResponse uploaded = (GResponses.AttachImageResponse) image.uploadResult;
                    item.width = uploaded.width;
                    item.height = uploaded.height;
                    item.fileName = uploaded.fileName;
                }
            } else if (content instanceof VideoAttachment) {
                VideoAttachment video = (VideoAttachment) content;
                item.type = TYPE_VIDEO;
                // getThumbnailUrl prefers the uploader's logoImage and otherwise gives the
                // attachment's uri as a string.
                item.videoId = video.getVideoCode();
                item.thumbnail = video.getThumbnailUrl();
                if (video.uploadResult instanceof VideoUploadRequests.VideoInfoResponse
                        && ((VideoUploadRequests.VideoInfoResponse) video.uploadResult).data != null) {
                    VideoUploadRequests.VideoInfoResponse.Data data = ((VideoUploadRequests.VideoInfoResponse) video.uploadResult).data;
                    // "1080" becomes 1080. A missing or non-numeric size becomes null and is left
                    // out of the JSON.
                    item.width = toInteger(data.sourceWidth);
                    item.height = toInteger(data.sourceHeight);
                }
            } else {
                continue;
            }
            items.add(item);
        }
        return GSON.toJson(items);
    }

    /**
     * The domestic API form of the body; attachments must be uploaded.
     */
    static String toResolvedJson(List<Content> contents) {
        List<ResolvedArticle> resolvedArticles = new ArrayList<>();
        for (Content content : contents) {
            ResolvedArticle resolved = new ResolvedArticle();
            if (content instanceof Text) {
                resolved.mediaType = MEDIA_TYPE_TEXT;
                // htmlEncode escapes <, >, &, quotes and apostrophes before line breaks become
                // tags, so "a<b\nc" is written as "a&lt;b<br>c", which parse(List) reads back.
                resolved.htmlTag = TextUtils.htmlEncode(((Text) content).getText()).replace("\n", "<br>");
            } else if (content instanceof ImageAttachment) {
                resolved.mediaType = MEDIA_TYPE_IMAGE;
                // Cast to Attachment only to reach uploadResult; an image with another kind of
                // upload result is written with just its mediaType.
                Attachment image = (Attachment) content;
                if (image.uploadResult instanceof Responses.AttachImageResponse) {
                    Responses.AttachImageResponse uploaded = (Responses.AttachImageResponse) image.uploadResult;
                    resolved.htmlTag = uploaded.imageHtmlTag;
                    resolved.param = uploaded.attachfiles;
                    resolved.thumbnail = uploaded.imagePath;
                }
            } else if (content instanceof VideoAttachment) {
                resolved.mediaType = MEDIA_TYPE_MOVIE;
                Attachment video = (Attachment) content;
                if (video.uploadResult instanceof Responses.AttachMovieResponse) {
                    Responses.AttachMovieResponse uploaded = (Responses.AttachMovieResponse) video.uploadResult;
                    resolved.htmlTag = uploaded.movieHtmlTag;
                    resolved.param = uploaded.attachmovielist;
                }
                // Only a thumbnail that is already on the server is passed on, never a local file.
                if (video.uri != null && video.uri.getScheme() != null && video.uri.getScheme().startsWith("http")) {
                    resolved.thumbnail = video.uri.toString();
                }
            } else {
                continue;
            }
            resolvedArticles.add(resolved);
        }
        return GSON.toJson(resolvedArticles);
    }

    /**
     * An empty or null address gives null rather than an empty Uri.
     */
    private static Uri toUri(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * "abc" gives null instead of throwing; null gives null.
     */
    private static Integer toInteger(String value) {
        try {
            return value == null ? null : Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * One piece of the global API body.
     */
    static class Item {
        /**
         * Which fields are set depends on type. The sizes are boxed, so a missing size reads as
         * null and Gson leaves it out when writing.
         */
        String type;
        String text;
        String url;
        Integer width;
        Integer height;
        String fileName;
        String videoId;
        String thumbnail;
    }
}
