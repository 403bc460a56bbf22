package com.naver.glink.android.sdk.api.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the SDK, made on first use from the application context.
 */
public class VolleyQueue {
    private static VolleyQueue instance;
    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        // The application context keeps the one shared queue from holding on to the activity that
        // happened to ask first.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first callers cannot each build a queue. After the first call, the
     * context passed in is ignored.
     */
    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
