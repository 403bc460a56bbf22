package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.os.Parcel;
import android.text.TextUtils;

import com.naver.glink.android.sdk.api.GResponses;
import com.naver.glink.android.sdk.api.Responses;

import java.util.Locale;

/**
 * An image of an article body.
 */
public class ImageAttachment extends Attachment {

    public ImageAttachment(Uri uri) {
        super(uri);
    }

    /**
     * The address of the image on the server, or null while it is not uploaded.
     */
    public Uri getImageUri() {
        // Global answers carry url and domestic ones imagePath. No result, or one of another type,
        // gives null.
        String url = null;
        if (uploadResult instanceof GResponses.AttachImageResponse) {
            url = ((GResponses.AttachImageResponse) uploadResult).url;
        } else if (uploadResult instanceof Responses.AttachImageResponse) {
            url = ((Responses.AttachImageResponse) uploadResult).imagePath;
        }
        return TextUtils.isEmpty(url) ? null : Uri.parse(url);
    }

    /**
     * What the write screen shows: the picked (or compressed) file, or the server's image.
     */
    public Uri getDisplayUri() {
        return uri;
    }

    /**
     * An animated image is played from the same address as its still preview.
     */
    public Uri getGifUri() {
        return getImageUri();
    }

    public boolean isGif() {
        // The server address comes first, then the picked file.
        Uri image = getImageUri() != null ? getImageUri() : uri;
        String path = image == null ? null : image.getPath();
        // Only the path is checked, so a query string does not hide the extension. Locale.US keeps
        // lowercasing independent of the device locale; in a Turkish locale "GIF" would otherwise
        // become "gıf".
        return path != null && path.toLowerCase(Locale.US).endsWith(".gif");
    }

    /**
     * Width in pixels as the image server reports it; 0 when unknown.
     */
    public int getWidth() {
        // Domestic answers carry no size, so they also give 0.
        return uploadResult instanceof GResponses.AttachImageResponse
                ? ((GResponses.AttachImageResponse) uploadResult).width : 0;
    }

    public int getHeight() {
        return uploadResult instanceof GResponses.AttachImageResponse
                ? ((GResponses.AttachImageResponse) uploadResult).height : 0;
    }

    @Override
    void writeToParcel(Parcel dest) {
        writeFields(dest, TYPE_IMAGE);
    }
}
