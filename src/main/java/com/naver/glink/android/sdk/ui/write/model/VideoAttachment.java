package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.os.Parcel;

import com.naver.glink.android.sdk.api.request.VideoUploadRequests;

/**
 * A video of an article body. Once uploaded through the video uploader its upload result is the
 * uploader's {@link VideoUploadRequests.VideoInfoResponse}: the video id that the play address is
 * asked for with, and the thumbnail.
 */
public class VideoAttachment extends Attachment {

    /**
     * The attachment starts with only the picked file's address; an upload result makes it count
     * as uploaded.
     */
    public VideoAttachment(Uri uri) {
        super(uri);
    }

    /**
     * The picked video file while writing (its first frame is the thumbnail), or the thumbnail
     * image of a video that is on the server.
     */
    public Uri getThumbnailUri() {
        return uri;
    }

    /**
     * The server's thumbnail once uploaded, otherwise the local address as text; null when there
     * is neither.
     */
    public String getThumbnailUrl() {
        VideoUploadRequests.VideoInfoResponse.Data info = getInfo();
        if (info != null && info.logoImage != null) {
            return info.logoImage;
        }
        return uri == null ? null : uri.toString();
    }

    /**
     * The video id on the server, or null while the video is not uploaded.
     */
    public String getVideoCode() {
        VideoUploadRequests.VideoInfoResponse.Data info = getInfo();
        return info == null ? null : info.videoId;
    }

    /**
     * Null unless the upload result is the video uploader's answer, and also when that answer
     * carries no data.
     */
    private VideoUploadRequests.VideoInfoResponse.Data getInfo() {
        if (uploadResult instanceof VideoUploadRequests.VideoInfoResponse) {
            return ((VideoUploadRequests.VideoInfoResponse) uploadResult).data;
        }
        return null;
    }

    @Override
    void writeToParcel(Parcel dest) {
        // Writes the shared attachment fields under the video type tag.
        writeFields(dest, TYPE_VIDEO);
    }
}
