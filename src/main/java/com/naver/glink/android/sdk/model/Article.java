package com.naver.glink.android.sdk.model;

import android.content.Context;
import android.graphics.Paint;

import com.naver.glink.android.sdk.util.CountFormatter;
import com.naver.glink.android.sdk.util.DateFormatUtils;
import com.naver.glink.android.sdk.util.LayoutUtils;

/**
 * An article as the lists show it.
 */
public class Article extends BaseModel {
    public int articleId;
    public String subject;
    public String writerNickname;
    public String writeDateTime;
    public int commentCount;
    public int likeCount;
    public boolean likeIt;
    public String likedItDateTime;
    public String thumbnailImage;
    public boolean movie;
    public boolean gif;

    /**
     * Transient keeps the cache out of Gson's output and input. It is built once, so a later
     * change to writeDateTime is not reflected.
     */
    private transient String formattedWriteDate;

    public String getFormattedWriteDate() {
        if (formattedWriteDate == null) {
            formattedWriteDate = DateFormatUtils.formatRelative(writeDateTime);
        }
        return formattedWriteDate;
    }

    /**
     * Width in pixels of the info row (writer, date, comment and like counts, each with a 20dp
     * icon or gap) at the row's 12dp text size.
     */
    public int getMeasureInfosWidth(Context context) {
        Paint paint = new Paint();
        paint.setTextSize(LayoutUtils.dpToPx(12));
        String[] infos = {writerNickname, getFormattedWriteDate(),
                CountFormatter.format(context, commentCount), CountFormatter.format(context, likeCount)};
        float width = 0;
        for (String info : infos) {
            // A null text adds only its 20dp gap. For example, texts of 60, 40, 10 and 10 px, with
            // 20dp at 40px, give 120 + 160 = 280.
            width += (info == null ? 0 : paint.measureText(info)) + LayoutUtils.dpToPx(20);
        }
        // Truncated, not rounded.
        return (int) width;
    }
}
