/*
 * Builds the set of server addresses the SDK calls. The API address comes from the resource
 * setting or from the caller; the other four addresses always come from resources.
 */
package com.naver.glink.android.sdk.configure;

import android.content.res.Resources;

import com.naver.glink.android.sdk.R;

/**
 * Reads the API server addresses from the SDK's resource setting (res/values/servers.xml).
 */
public class ConfigLoader {

    /**
     * The default API address is the glink_api_url resource; the overload below lets a host named
     * by the connections answer replace it.
     */
    public static Servers loadServers(Resources resources) {
        return loadServers(resources, resources.getString(R.string.glink_api_url));
    }

    /**
     * @param apiHost the global API host, as the connections answer names it
     */
    public static Servers loadServers(Resources resources, String apiHost) {
        // The arguments follow the constructor's order; swapping two would silently mix up the
        // addresses, since all are plain strings.
        return new Servers(apiHost,
                resources.getString(R.string.glink_glink_url),
                resources.getString(R.string.glink_article_url),
                resources.getString(R.string.glink_attach_url),
                resources.getString(R.string.glink_upload_url));
    }

    /**
     * An immutable holder; its constructor is package-private, so outside code gets instances only
     * through loadServers.
     */
    public static class Servers {
        public final String apiUrl;
        public final String glinkUrl;
        public final String articleUrl;
        public final String attachUrl;
        public final String uploadUrl;

        Servers(String apiUrl, String glinkUrl, String articleUrl, String attachUrl, String uploadUrl) {
            this.apiUrl = apiUrl;
            this.glinkUrl = glinkUrl;
            this.articleUrl = articleUrl;
            this.attachUrl = attachUrl;
            this.uploadUrl = uploadUrl;
        }
    }
}
