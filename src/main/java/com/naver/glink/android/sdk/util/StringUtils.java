package com.naver.glink.android.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * URL-encodes the value as UTF-8; the domestic API reads these parameters encoded once more
     * than the query string itself. Null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Spaces become "+": "a b" gives "a+b".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
