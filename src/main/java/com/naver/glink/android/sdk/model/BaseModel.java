package com.naver.glink.android.sdk.model;

import com.google.gson.Gson;

/**
 * Base of the SDK's Gson-mapped models, responses and bus events.
 */
public class BaseModel {
    private static final Gson GSON = new Gson();

    public String toJsonString() {
        return GSON.toJson(this);
    }

    @Override
    public String toString() {
        // The simple class name followed by the JSON, e.g. Comment{"id":-1,...}.
        return getClass().getSimpleName() + toJsonString();
    }
}
