/*
 * Loads the cafe response for a channel code and holds it, along with a copy for channel lookups
 * and a connections response, in shared static CacheRequest instances. A caller goes through
 * loadCafeResponse, which stores the channel code on cafeRequest and then runs execute. Its
 * success callback warns about unset notice or event menus, saves the channel code to preferences,
 * may load channel info, and then calls the caller's listener. getCafeResponse and getChannelId
 * read whatever cafeRequest holds at that moment, and clearAllCaches sets all three caches to
 * null.
 */
package com.naver.glink.android.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.naver.glink.android.sdk.R;
import com.naver.glink.android.sdk.api.GResponses.ConnectionsResponse;
import com.naver.glink.android.sdk.api.Responses.CafeResponse;
import com.naver.glink.android.sdk.api.Responses.Channel;
import com.naver.glink.android.sdk.api.listener.RequestListener;
import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Request;
import com.naver.glink.android.sdk.api.request.Requests;
import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.configure.SdkConfig;
import com.naver.glink.android.sdk.util.SdkPreferences;

/**
 * API 요청 결과를 캐싱하기 위한 클래스이다.
 */
public class CacheRequests {

    public static void loadCafeResponse(Activity activity, RequestListener<CafeResponse> listener) {
        // The configured locale is passed as the channel code, so the chosen locale decides
        // between the Korean and the global request.
        loadCafeResponse(activity, GlinkSdk.getConfig().getLocale(), listener);
    }

    public static void loadCafeResponse(Activity activity, String channelCode,
            RequestListener<CafeResponse> listener) {
        cafeRequest.executeByChannelCode(activity, channelCode, listener);
    }

    public static CafeResponse getCafeResponse() {
        return cafeRequest.getCachedResponse();
    }

    public static int getChannelId() {
        // When nothing is held yet, this returns Channel.INVALID_CHANNEL_ID (-1) rather than
        // throwing.
        return getCafeResponse() != null ? getCafeResponse().channelId : Channel.INVALID_CHANNEL_ID;
    }

    /**
     * createRequest reads the channelCode field, so each call to executeByChannelCode sets it
     * before execute starts.
     */
    private static class CafeCacheRequest extends CacheRequest<CafeResponse> {

        private String channelCode;

        public void executeByChannelCode(final Activity activity, final String channelCode,
                final RequestListener<CafeResponse> listener) {
            this.channelCode = channelCode;
            execute(activity, channelCode, new RequestListener<CafeResponse>() {
                @Override
                public void onSuccess(CafeResponse response) {
                    // The -1 values are CafeResponse's field defaults, so a toast appears whenever
                    // the server leaves these menu ids out.
                    if (response.noticeMenuId == -1) {
                        Toast.makeText(activity, GlinkSdk.getString(R.string.not_configured_notice_menu_id), Toast.LENGTH_LONG).show();
                    }
                    if (response.eventMenuId == -1) {
                        Toast.makeText(activity, GlinkSdk.getString(R.string.not_configured_event_menu_id), Toast.LENGTH_LONG).show();
                    }

                    // A Korean locale saves the requested code as given. Otherwise the saved code
                    // is the langCode of the channel whose id matches response.channelId, and
                    // nothing is saved when no channel matches.
                    if (SdkConfig.isKoreanLocale(channelCode)) {
                        SdkPreferences.setChannelCode(activity, channelCode);
                    } else {
                        Channel channel = response.getChannel();
                        if (channel != null) {
                            SdkPreferences.setChannelCode(activity, channel.langCode);

                            // With a null or empty requested code, the held response is tagged
                            // with the langCode the server resolved.
                            if (TextUtils.isEmpty(channelCode)) {
                                String langCode = channel.getLangCode();
                                CafeCacheRequest.this.getCachedResponse().setTag(langCode);
                            }
                        }
                        // On the non-Korean path the same response object also fills
                        // forChannelsRequest.
                        forChannelsRequest.setCachedResponse(response);
                    }

                    if (GlinkSdk.getConfig().hasSecondaryServer()) {
                        GlinkSdk.loadChannelInfo();
                    }

                    // The listener may be null, and each of the three callbacks checks for it on
                    // its own.
                    if (listener != null) {
                        listener.onSuccess(response);
                    }
                }

                @Override
                public void onFailure(CafeResponse response, VolleyError e) {
                    if (listener != null) {
                        listener.onFailure(response, e);
                    }
                }

                @Override
                public void onFinally(CafeResponse response, VolleyError e) {
                    if (listener != null) {
                        listener.onFinally(response, e);
                    }
                }
            });
        }

        @Override
        public Request<CafeResponse> createRequest() {
            // The Korean request takes no code, and the global request takes the stored one, which
            // may be null.
            return SdkConfig.isKoreanLocale(channelCode) ? Requests.cafeRequest()
                    : GRequests.cafeRequest(channelCode);
        }
    }

    public static final CafeCacheRequest cafeRequest = new CafeCacheRequest();

    /**
     * Builds a global cafe request with a null channel code, and it is also filled directly from
     * the cafe success path above.
     */
    public static final CacheRequest<CafeResponse> forChannelsRequest
            = new CacheRequest<CafeResponse>() {
        @Override public Request<CafeResponse> createRequest() {
            return GRequests.cafeRequest(null);
        }
    };

    public static final CacheRequest<ConnectionsResponse> connectionsRequest
            = new CacheRequest<ConnectionsResponse>() {
        @Override public Request<ConnectionsResponse> createRequest() {
            return GRequests.connectionsRequest();
        }
    };

    public static void clearAllCaches() {
        // After this call getChannelId returns INVALID_CHANNEL_ID until a new load succeeds.
        cafeRequest.setCachedResponse(null);
        forChannelsRequest.setCachedResponse(null);
        connectionsRequest.setCachedResponse(null);
    }

}
