package com.naver.glink.android.sdk.configure;

import android.content.Context;

import com.naver.glink.android.sdk.R;

/**
 * Server phase the SDK talks to, read from the resource setting glink_build_phase.
 */
public enum SdkBuildPhase {
    DEV,
    STAGE,
    REAL;

    /**
     * An unknown or empty setting means REAL.
     */
    public static SdkBuildPhase from(Context context) {
        String phase = context.getResources().getString(R.string.glink_build_phase);
        for (SdkBuildPhase value : values()) {
            // Case and surrounding spaces are ignored, so " dev " and "Dev" both give DEV.
            if (value.name().equalsIgnoreCase(phase.trim())) {
                return value;
            }
        }
        return REAL;
    }
}
