/*
 * Reads and writes two string values in the private neoIdSdk preferences file. Every accessor does
 * nothing, or returns null, when given a null context.
 */
package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the global login's token and sns code in the private "neoIdSdk" preferences file.
 */
class NeoIdTokenStore {
    private static final String TOKEN_KEY = "pref_neoid_token";
    private static final String SNS_CODE_KEY = "pref_neoid_sns_code";

    static String getToken(Context context) {
        if (context == null) {
            return null;
        }

        // Null when no token was ever stored.
        return getPrefs(context).getString(TOKEN_KEY, null);
    }

    static void setToken(Context context, String token) {
        if (context == null) {
            return;
        }

        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getToken already sees the new value. Storing null removes the key.
        getPrefs(context)
                .edit()
                .putString(TOKEN_KEY, token)
                .apply();
    }

    static String getSnsCode(Context context) {
        if (context == null) {
            return null;
        }

        return getPrefs(context).getString(SNS_CODE_KEY, null);
    }

    static void setSnsCode(Context context, String snsCode) {
        if (context == null) {
            return;
        }

        getPrefs(context)
                .edit()
                .putString(SNS_CODE_KEY, snsCode)
                .apply();
    }

    /**
     * Both values share this one file, so they are read and written independently of each other.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("neoIdSdk", Context.MODE_PRIVATE);
    }
}
