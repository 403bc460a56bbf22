/*
 * Holds one run of body text that is never null, since null becomes "", and writes it to a parcel
 * after its TYPE_TEXT tag.
 */
package com.naver.glink.android.sdk.ui.write.model;

import android.os.Parcel;

/**
 * Plain text of an article body.
 */
public class Text extends Content {
    private String text;

    public Text(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    @Override
    void writeToParcel(Parcel dest) {
        dest.writeInt(TYPE_TEXT);
        dest.writeString(text);
    }
}
