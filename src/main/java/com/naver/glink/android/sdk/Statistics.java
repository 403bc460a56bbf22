package com.naver.glink.android.sdk;

import android.app.Activity;

import com.naver.glink.android.sdk.api.request.GRequests;
import com.naver.glink.android.sdk.api.request.Requests;

/**
 * Reports SDK usage events (for example "GST" shown, "GSP" hidden) to the statistics API.
 */
class Statistics {

    static void sendRequest(String type) {
        Activity activity = GlinkSdk.getCurrentActivity();
        // Without a current activity the event is dropped, not queued.
        if (activity == null) {
            return;
        }
        // The Korean setting sends through Requests; every other setting goes through GRequests.
        if (GlinkSdk.isKorean()) {
            Requests.executeStatisticsRequest(activity, type);
        } else {
            GRequests.executeStatisticsRequest(activity, type);
        }
    }
}
