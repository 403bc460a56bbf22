package com.naver.glink.android.sdk.login.neoid;

import android.content.Context;
import android.text.TextUtils;

/**
 * Read access to the global login's values for the request builders.
 */
public class NeoIdHelper {

    /**
     * The sns code that came with the login token; empty when there is none, as it goes straight
     * into request parameters.
     */
    public static String getSnsCode(Context context) {
        String snsCode = NeoIdTokenStore.getSnsCode(context);
        // Null and empty both become "", so a request never gets a null parameter value.
        return TextUtils.isEmpty(snsCode) ? "" : snsCode;
    }
}
