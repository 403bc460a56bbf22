package com.naver.glink.android.sdk.ui.write.model;

import android.os.Parcel;

import com.naver.glink.android.sdk.model.BaseModel;

/**
 * One piece of an article body, in reading order: a {@link Text} or an {@link Attachment}. An
 * article being written holds its text first and its attachments after it; an article read from
 * the server holds the pieces in the order the writer posted them.
 */
public abstract class Content extends BaseModel {
    /**
     * Written first into the parcel and switched on in readFromParcel, so each kind needs its own
     * value.
     */
    static final int TYPE_TEXT = 0;
    static final int TYPE_IMAGE = 1;
    static final int TYPE_VIDEO = 2;

    /**
     * Writes the kind of this piece and its fields, for {@link WritingArticle}'s Parcelable form.
     */
    abstract void writeToParcel(Parcel dest);

    /**
     * Reads what writeToParcel wrote. Anything but the three codes throws IllegalStateException.
     */
    static Content readFromParcel(Parcel source) {
        int type = source.readInt();
        switch (type) {
            case TYPE_TEXT:
                return new Text(source.readString());
            case TYPE_IMAGE:
                return Attachment.readFields(new ImageAttachment(Attachment.readUri(source)), source);
            case TYPE_VIDEO:
                return Attachment.readFields(new VideoAttachment(Attachment.readUri(source)), source);
            default:
                throw new IllegalStateException("unknown content type: " + type);
        }
    }
}
