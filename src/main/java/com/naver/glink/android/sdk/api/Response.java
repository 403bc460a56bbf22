/*
 * Gson-parsed answer body with a message and an optional error object, plus a local tag that the
 * cache uses to match answers to keys.
 */
package com.naver.glink.android.sdk.api;

import android.text.TextUtils;

import com.naver.glink.android.sdk.model.BaseModel;

/**
 * Base of every API response. A failed call carries {@link Error} in its "error" member.
 */
public class Response extends BaseModel {
    public String message;
    /**
     * Any non-null value marks the answer as failed in Request, even when the HTTP call itself
     * succeeded.
     */
    public Error error;
    /**
     * Set by the cache that holds the response, never read from the server.
     */
    private transient String tag;

    public String getMessage() {
        return message;
    }

    public Error getError() {
        return error;
    }

    public boolean hasErrorMessage() {
        return error != null && !TextUtils.isEmpty(error.errorMessage);
    }

    /**
     * The field is transient, so Gson neither reads it from JSON nor writes it out.
     */
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public static class Error extends BaseModel {
        public static final String NEED_LOGIN = "NEED_LOGIN";
        public static final String NEED_JOIN = "NEED_JOIN";
        public static final String NEED_AGREE_TERMS = "NEED_AGREE_TERMS";
        public static final String GENERAL = "GENERAL";

        public String errorCode;
        public String errorMessage;

        /**
         * The constant is the receiver, so a null errorCode gives false instead of throwing.
         */
        public boolean isLoginError() {
            return NEED_LOGIN.equals(errorCode);
        }

        public boolean isNeedJoinError() {
            return NEED_JOIN.equals(errorCode);
        }

        public boolean isAgreeTermsError() {
            return NEED_AGREE_TERMS.equals(errorCode);
        }

        public boolean isGeneralError() {
            return GENERAL.equals(errorCode);
        }
    }
}
