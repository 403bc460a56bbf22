/*
 * Holds an immutable set of SDK settings (locale, version, build phase, server list, widget theme
 * and two endpoints), built through the nested builder, which can start empty or from a copy of an
 * existing config. The locale and channel answers are not fixed fields. They are worked out on
 * each call from whether the secondary endpoint is usable and from the channel code stored in
 * preferences for the current activity, so the same config can answer differently once a channel
 * code is saved.
 */
package com.naver.glink.android.sdk.configure;

import com.naver.glink.android.sdk.GlinkSdk;
import com.naver.glink.android.sdk.model.BaseModel;
import com.naver.glink.android.sdk.util.SdkPreferences;

public class SdkConfig extends BaseModel {
    /**
     * The locale treated as Korean: isKoreanLocale compares against it and getLocale falls back to
     * it.
     */
    private static final String DEFAULT_LOCALE = "ko";

    public final String locale;
    public final String version;
    public final SdkBuildPhase phase;
    public final ConfigLoader.Servers servers;
    public final WidgetTheme theme;
    public final Endpoint primaryServer;
    public final Endpoint secondaryServer;
    /**
     * Read only by getLocale, and only when the secondary endpoint is usable; it stays null if the
     * builder never set it.
     */
    private final String defaultLocale;

    private SdkConfig(SdkConfigBuilder builder) {
        this.locale = builder.locale;
        this.version = builder.version;
        this.phase = builder.phase;
        this.servers = builder.servers;
        this.theme = builder.theme;
        this.primaryServer = builder.primaryServer;
        this.secondaryServer = builder.secondaryServer;
        this.defaultLocale = builder.defaultLocale;
    }

    /**
     * Resolves the locale on each call. With a usable secondary endpoint, a saved channel code
     * wins, else defaultLocale, which can be null. Without one the result is always "ko", even
     * when a channel code is saved: secondary cafe id 0 and saved code "en" still give "ko".
     */
    public String getLocale() {
        if (hasSecondaryServer()) {
            final String channelCode = SdkPreferences.getChannelCode(GlinkSdk.getCurrentActivity());
            if (channelCode != null) {
                return channelCode;
            }
            return defaultLocale;
        }

        return DEFAULT_LOCALE;
    }

    /**
     * The channel code that Glink.setChannelCode saved, else the locale.
     */
    public String getChannelCode() {
        // Unlike getLocale, a saved code is returned here whether or not a secondary endpoint is
        // usable, so the two can disagree: with no secondary endpoint and saved code "en", this
        // gives "en" and getLocale gives "ko".
        final String channelCode = SdkPreferences.getChannelCode(GlinkSdk.getCurrentActivity());
        return channelCode != null ? channelCode : getLocale();
    }

    public static boolean isKoreanLocale(String locale) {
        // equals is called on the constant, so a null locale gives false rather than throwing.
        return DEFAULT_LOCALE.equals(locale);
    }

    public boolean isKorean() {
        return isKoreanLocale(getLocale());
    }

    /**
     * The exact negation of isKorean, so a null locale from getLocale counts as overseas.
     */
    public boolean isOverseas() {
        return !isKorean();
    }

    public boolean hasPrimaryServer() {
        // An endpoint with cafe id 0 counts as absent, the same as a null endpoint.
        return primaryServer != null && primaryServer.cafeId != 0;
    }

    /**
     * Same rule as hasPrimaryServer; getLocale depends on this check to decide between the saved
     * channel code and "ko".
     */
    public boolean hasSecondaryServer() {
        return secondaryServer != null && secondaryServer.cafeId != 0;
    }

    /**
     * Passing null starts a builder with every field unset except phase, which is REAL. Passing a
     * config copies all its fields, so setters then override only what changes.
     */
    public static SdkConfigBuilder toBuilder(final SdkConfig config) {
        return new SdkConfigBuilder(config);
    }

    /**
     * Both endpoints use cafe id 0, so this config reports no servers and its locale is "ko".
     */
    public static SdkConfig createDefault() {
        return toBuilder(null)
                .setPrimaryServer(new Endpoint(0, "", ""))
                .setSecondaryServer(new Endpoint(0, "", ""))
                .setTheme(GlinkSdk.getTheme()).build();
    }

    /**
     * Credentials for one server; cafeId 0 marks it as unused for hasPrimaryServer and
     * hasSecondaryServer.
     */
    public static class Endpoint {
        public final int cafeId;
        public final String clientId;
        public final String clientSecret;

        public Endpoint(int cafeId, String clientId, String clientSecret) {
            this.cafeId = cafeId;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }
    }

    public static class SdkConfigBuilder {
        private String locale;
        private String version;
        private SdkBuildPhase phase;
        private ConfigLoader.Servers servers;
        private WidgetTheme theme;
        private Endpoint primaryServer;
        private Endpoint secondaryServer;
        private String defaultLocale;

        private SdkConfigBuilder(final SdkConfig config) {
            // Phase is set before the copy, so an empty builder defaults to REAL while a copied
            // config keeps its own phase.
            this.phase = SdkBuildPhase.REAL;

            if (config != null) {
                this.locale = config.locale;
                this.version = config.version;
                this.phase = config.phase;
                this.servers = config.servers;
                this.theme = config.theme;
                this.primaryServer = config.primaryServer;
                this.secondaryServer = config.secondaryServer;
                this.defaultLocale = config.defaultLocale;
            }
        }

        public SdkConfigBuilder setLocale(final String locale) {
            this.locale = locale;
            return this;
        }

        public SdkConfigBuilder setVersion(final String version) {
            this.version = version;
            return this;
        }

        public SdkConfigBuilder setServers(final ConfigLoader.Servers servers) {
            this.servers = servers;
            return this;
        }

        public SdkConfigBuilder setPhase(final SdkBuildPhase phase) {
            this.phase = phase;
            return this;
        }

        public SdkConfigBuilder setTheme(final WidgetTheme theme) {
            this.theme = theme;
            return this;
        }

        public SdkConfigBuilder setPrimaryServer(final Endpoint primaryServer) {
            this.primaryServer = primaryServer;
            return this;
        }

        public SdkConfigBuilder setSecondaryServer(final Endpoint secondaryServer) {
            this.secondaryServer = secondaryServer;
            return this;
        }

        public SdkConfigBuilder setDefaultLocale(String defaultLocale) {
            this.defaultLocale = defaultLocale;
            return this;
        }

        /**
         * No field is checked here; any field never set stays null in the built config.
         */
        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
