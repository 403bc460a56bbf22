/*
 * URL-encodes each item as UTF-8, so a comma inside an item becomes %2C and the joined items split
 * back apart; decode reverses this item by item, and both return new lists.
 */
package com.naver.glink.android.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Encodes list items so that they can be joined with commas and split back.
 */
class StringListCodec {

    static List<String> encode(List<String> items) {
        List<String> result = new ArrayList<>();
        try {
            for (String item : items) {
                // UTF-8 is always supported, so the catch exists only for the checked exception;
                // spaces become +, which URLDecoder turns back.
                result.add(URLEncoder.encode(item, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    static List<String> decode(List<String> items) {
        List<String> result = new ArrayList<>();
        try {
            for (String item : items) {
                result.add(URLDecoder.decode(item, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
