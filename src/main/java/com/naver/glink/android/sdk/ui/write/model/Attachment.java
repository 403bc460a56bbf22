package com.naver.glink.android.sdk.ui.write.model;

import android.net.Uri;
import android.os.Parcel;

import com.google.gson.Gson;
import com.naver.glink.android.sdk.api.Response;

/**
 * An image or video of an article body. {@link #uri} is what the screens show: the picked file
 * while writing, or the server's address for an attachment that is already on the server.
 * {@link #uploadResult} is the server's answer to the upload; an attachment without one still has
 * to be uploaded before the article is saved.
 */
public abstract class Attachment extends Content {
    private static final Gson GSON = new Gson();

    public final Uri uri;
    /**
     * Either a global or a domestic API response type; its concrete class is kept across
     * parcelling.
     */
    public Response uploadResult;

    Attachment(Uri uri) {
        this.uri = uri;
    }

    public void setUploadResult(Response uploadResult) {
        this.uploadResult = uploadResult;
    }

    /**
     * The order is type, uri, result class name, result JSON. Content.readFromParcel reads the
     * type and readUri reads the uri before readFields reads the rest, so all three must change
     * together.
     */
    void writeFields(Parcel dest, int type) {
        dest.writeInt(type);
        dest.writeString(uri == null ? null : uri.toString());
        dest.writeString(uploadResult == null ? null : uploadResult.getClass().getName());
        dest.writeString(uploadResult == null ? null : GSON.toJson(uploadResult));
    }

    static Uri readUri(Parcel source) {
        String uri = source.readString();
        return uri == null ? null : Uri.parse(uri);
    }

    /**
     * Takes the parcel just past the uri. A null class name leaves uploadResult null, and a class
     * that cannot be loaded throws IllegalStateException.
     */
    static Attachment readFields(Attachment attachment, Parcel source) {
        String resultClass = source.readString();
        String resultJson = source.readString();
        if (resultClass != null) {
            try {
                attachment.uploadResult = (Response) GSON.fromJson(resultJson, Class.forName(resultClass));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return attachment;
    }
}
