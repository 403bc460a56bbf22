package com.naver.glink.android.sdk.api.request;

import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.login.LoginManager;
import com.navercorp.volleyextensions.volleyer.multipart.AbstractPart;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes one HTTP call: method, address, parameters, multipart parts and headers. GET and
 * DELETE carry the parameters in the query string, POST and PUT in a form body, or as multipart
 * when parts are given.
 */
public class Builders {

    /**
     * Domestic API: signed with the domestic login's token.
     */
    public static <T extends Response> Builder builder(int method, String host, String path,
            Map<String, String> parameters, List<AbstractPart> parts, Class<T> responseClass) {
        // Host and path are joined as they are, so the path must start with "/".
        // videoUploadBuilder adds the slash itself.
        return new Builder(method, host + path, parameters, parts, responseClass)
                .signedWith(true);
    }

    /**
     * Global API: signed with the global login's token.
     */
    public static <T extends Response> Builder gBuilder(int method, String host, String path,
            Map<String, String> parameters, List<AbstractPart> parts, Class<T> responseClass) {
        return new Builder(method, host + path, parameters, parts, responseClass)
                .signedWith(false);
    }

    /**
     * Comment box and connections: signed with the global login's token when there is one.
     */
    public static <T extends Response> Builder commentBuilder(int method, String host, String path,
            Map<String, String> parameters, List<AbstractPart> parts, Class<T> responseClass) {
        // This is the same as gBuilder; the separate name only marks the API it is used for.
        return gBuilder(method, host, path, parameters, parts, responseClass);
    }

    /**
     * Photo uploader: signed like the global API.
     */
    public static <T extends Response> Builder commonBuilder(int method, String host, String path,
            Map<String, String> parameters, List<AbstractPart> parts, Class<T> responseClass) {
        return gBuilder(method, host, path, parameters, parts, responseClass);
    }

    /**
     * Video uploader: the upload key is the credential, so no token is sent.
     */
    public static <T extends Response> Builder videoUploadBuilder(int method, String host, String path,
            Map<String, String> parameters, List<AbstractPart> parts, Class<T> responseClass) {
        // signedWith is not called, so domesticLogin stays null and headers() adds no
        // Authorization.
        return new Builder(method, host + "/" + path, parameters, parts, responseClass);
    }

    public static class Builder {
        final int method;
        final String url;
        final Map<String, String> parameters;
        final List<AbstractPart> parts;
        final Class<? extends Response> responseClass;
        /**
         * Which login's token signs the call: true domestic, false global, null none.
         */
        private Boolean domesticLogin;

        /**
         * domesticLogin stays null here; only signedWith sets it.
         */
        Builder(int method, String url, Map<String, String> parameters, List<AbstractPart> parts,
                Class<? extends Response> responseClass) {
            this.method = method;
            this.url = url;
            this.parameters = parameters;
            this.parts = parts;
            this.responseClass = responseClass;
        }

        Builder signedWith(boolean domestic) {
            this.domesticLogin = domestic;
            return this;
        }

        /**
         * Made for each send, so a call sent again after a login carries the new token.
         */
        Map<String, String> headers() {
            Map<String, String> headers = new HashMap<>();
            // User-Agent is always sent. Authorization is sent only with a non-empty token, so a
            // logged-out user's call goes unsigned.
            headers.put("User-Agent", RequestHelper.getUserAgent());
            String token = domesticLogin == null ? null : LoginManager.getAccessToken(domesticLogin);
            if (!TextUtils.isEmpty(token)) {
                headers.put("Authorization", "Bearer " + token);
            }
            return headers;
        }

        boolean hasBody() {
            // GET and DELETE have no body and carry their parameters in the query string.
            return method == Method.POST || method == Method.PUT;
        }

        /**
         * The address to call: with the parameters in the query string unless they go in the body.
         */
        String getUrl() {
            // POST and PUT never put parameters in the address, not even with multipart parts.
            if (hasBody() || parameters == null || parameters.isEmpty()) {
                return url;
            }
            // The parameters join with "&" after an existing query and with "?" otherwise. For
            // example, "/list?page=1" becomes "/list?page=1&" followed by the parameters.
            return url + (url.contains("?") ? "&" : "?") + RequestHelper.makeQueryString(parameters);
        }
    }
}
