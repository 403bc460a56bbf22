/*
 * Static helpers that build request metadata: a user agent, an encoded query string, and time zone
 * and language codes read from JVM defaults on each call.
 */
package com.naver.glink.android.sdk.api.request;

import com.naver.glink.android.sdk.GlinkSdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class RequestHelper {
    /**
     * Appends a fixed client token with the configured SDK version after the system http.agent
     * value, separated by two spaces.
     */
    public static String getUserAgent() {
        return String.format("%s  NAVER(client; glink; 100; %s)", System.getProperty("http.agent"), GlinkSdk.getConfig().version);
    }

    /**
     * Returns null for a null map and "" for an empty one. Keys and values are form-encoded in
     * UTF-8 and joined with & in map order, so key "a b" with value "x&y" gives a+b=x%26y.
     */
    public static String makeQueryString(Map<String, String> parameters) {
        if (parameters == null)
            return null;

        String parameterEncoding = "UTF-8";
        StringBuilder encodedParams = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (encodedParams.length() > 0) {
                    encodedParams.append('&');
                }
                encodedParams.append(URLEncoder.encode(entry.getKey(), parameterEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.getValue(), parameterEncoding));
            }
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + parameterEncoding, uee);
        }

        return encodedParams.toString();
    }

    public static String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return (tz == null) ? null : tz.getID();
    }

    /**
     * Returns the bare language code, so an English locale gives en; only Chinese adds the
     * country, giving values such as zh_TW or zh_CN.
     */
    public static String getLangCode() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }

        final String lang = locale.getLanguage();
        if ("zh".equals(lang)) {
            return lang + "_" + locale.getCountry();
        }
        return lang;
    }
}
