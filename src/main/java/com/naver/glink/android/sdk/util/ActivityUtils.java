package com.naver.glink.android.sdk.util;

import android.app.Activity;

/**
 * Checks that the SDK can run on an activity: one is given, and the libraries it needs are there.
 */
public class ActivityUtils {
    /**
     * Each entry is a class to look up and the library name reported if that class is absent.
     */
    private static final String[][] LIBRARIES = {
            {"com.android.volley.RequestQueue", "volley"},
            {"com.bumptech.glide.Glide", "glide"},
            {"com.squareup.otto.Bus", "otto"},
            {"com.google.gson.Gson", "gson"},
    };

    /**
     * Throws IllegalArgumentException for a null activity. Otherwise it throws for the first
     * absent library, in table order.
     */
    public static void validate(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("activity is null");
        }
        for (String[] library : LIBRARIES) {
            try {
                Class.forName(library[0]);
            } catch (ClassNotFoundException e) {
                throw new GlinkLibNotFoundException(library[1]);
            }
        }
    }
}
