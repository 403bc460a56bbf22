package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.api.Response;

import java.util.Map;

/**
 * Tells the global API that a video of an article was played: POST /plug/playlog/video with the
 * video id, the counterpart of {@link GRequests#playUrlRequest}.
 */
public class VideoPlayLogRequests {

    /**
     * @return null when there is no video code to log
     */
    public static Request<PlayLogResponse> sendPlayLogRequest(String videoCode) {
        // A null or empty code builds nothing, so callers must check for null before executing.
        if (TextUtils.isEmpty(videoCode)) {
            return null;
        }
        Map<String, String> parameters = GRequests.defaultParameters();
        parameters.put("videoId", videoCode);
        // The host is apiUrl plus "/plug", so the call goes to apiUrl + "/plug/playlog/video".
        Builders.Builder builder = Builders.gBuilder(com.android.volley.Request.Method.POST,
                GlinkSdk.getConfig().servers.apiUrl + "/plug", "/playlog/video", parameters, null, PlayLogResponse.class);
        return new Request<>(builder, Requests.DEFAULT_TIMEOUT_MS);
    }

    /**
     * The answer has no fields of its own; only message and error are read.
     */
    public static class PlayLogResponse extends Response {
    }
}
