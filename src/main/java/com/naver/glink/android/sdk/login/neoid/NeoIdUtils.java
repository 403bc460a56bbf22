package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.os.Build;

/**
 * Helpers of the in-app browser.
 */
class NeoIdUtils {

    /**
     * Added to the web view's user agent so the login page knows the app and the login module,
     * for example "NeoIdSdk/0.1.11 (com.example.game; Android 15)".
     */
    static String getUserAgent(Context context) {
        // RELEASE is the OS version as the device reports it, such as "15" or "8.1.0".
        return String.format("NeoIdSdk/%s (%s; Android %s)", NeoIdSdkManager.getVersion(),
                context.getPackageName(), Build.VERSION.RELEASE);
    }
}
