package com.naver.glink.android.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import java.text.NumberFormat;

/**
 * Formats counts for display, and small text checks that the screens share.
 */
public class CountFormatter {

    /**
     * Groups the digits as the context's locale does, for example 12345 as "12,345".
     */
    public static String format(Context context, int count) {
        // Uses the context's configured locale rather than the JVM default.
        return NumberFormat.getNumberInstance(context.getResources().getConfiguration().locale).format(count);
    }

    public static boolean isNullOrEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * Null, empty or only white space.
     */
    public static boolean isBlank(String text) {
        // trim drops all characters up to the space, so "  \n" is blank.
        return text == null || text.trim().isEmpty();
    }

    /**
     * Turns the HTML entities the comment server escapes back into characters.
     */
    public static String unescape(String text) {
        if (text == null) {
            return "";
        }
        // &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
