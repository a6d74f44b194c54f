/*
 * Immutable settings for an OSM vector source, made only through Builder. builder() starts every
 * field at its DEF_ constant, setter calls override single fields, and build copies the result
 * into final fields. cacheRoot is the one field without a default, so build rejects a builder
 * where it was never set. Every other value, including null strings and zero or negative numbers,
 * is passed through unchecked.
 */
package com.dradara.sdk.vector;

import java.io.File;

public final class OSMVectorSourceConfig {

    /**
     * Defaults Builder uses when a setter is not called; the URL default is the public Overpass
     * API interpreter endpoint.
     */
    public static final String DEF_OVERPASS_URL = "https://overpass-api.de/api/interpreter";
    public static final String DEF_USER_AGENT = "TileClient/1.0 (https://tiles.example)";
    public static final int DEF_CONNECT_TIMEOUT_MS = 15_000;
    public static final int DEF_READ_TIMEOUT_MS = 60_000;
    public static final int DEF_LOAD_DELAY_MS = 500;
    /**
     * 60 * 1000 evaluates to 60000, the same as the read timeout default.
     */
    public static final int DEF_GETTING_DELAY_MS = 60 * 1000;
    public static final int DEF_DOWNLOAD_DELAY_MS = 5_000;
    public static final int DEF_REQUEST_INTERVAL_MS = 2_500;
    public static final int DEF_MAX_CACHE_ITEMS = 512;
    public static final int DEF_MAX_ATTEMPTS = 6;
    public static final int DEF_RATE_LIMIT_BACKOFF_MS = 15_000;

    /**
     * Each field is final and set once from the builder, so a built config does not change when
     * the builder is modified afterwards.
     */
    private final String overpassUrl;
    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int loadDelayMs;
    private final int gettingDelayMs;
    private final int downloadDelayMs;
    private final int requestIntervalMs;
    private final int maxCacheItems;
    private final int maxAttempts;
    private final int rateLimitBackoffMs;
    private final File cacheRoot;

    /**
     * Private, so the only way in is Builder.build, which has already checked cacheRoot.
     */
    private OSMVectorSourceConfig(Builder builder) {
        this.overpassUrl = builder.overpassUrl;
        this.userAgent = builder.userAgent;
        this.connectTimeoutMs = builder.connectTimeoutMs;
        this.readTimeoutMs = builder.readTimeoutMs;
        this.loadDelayMs = builder.loadDelayMs;
        this.gettingDelayMs = builder.gettingDelayMs;
        this.downloadDelayMs = builder.downloadDelayMs;
        this.requestIntervalMs = builder.requestIntervalMs;
        this.maxCacheItems = builder.maxCacheItems;
        this.maxAttempts = builder.maxAttempts;
        this.rateLimitBackoffMs = builder.rateLimitBackoffMs;
        this.cacheRoot = builder.cacheRoot;
    }

    public String getOverpassUrl() {
        return overpassUrl;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    public int getLoadDelayMs() {
        return loadDelayMs;
    }

    public int getGettingDelayMs() {
        return gettingDelayMs;
    }

    public int getDownloadDelayMs() {
        return downloadDelayMs;
    }

    public int getRequestIntervalMs() {
        return requestIntervalMs;
    }

    public int getMaxCacheItems() {
        return maxCacheItems;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getRateLimitBackoffMs() {
        return rateLimitBackoffMs;
    }

    public File getCacheRoot() {
        return cacheRoot;
    }

    /**
     * Each call returns a fresh builder holding the defaults, so builders never share settings.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable and chainable: each setter stores its argument and returns the same builder, so
     * builder().maxAttempts(3).cacheRoot(dir).build() reads left to right, and a later call to the
     * same setter wins.
     */
    public static final class Builder {

        private String overpassUrl = DEF_OVERPASS_URL;
        private String userAgent = DEF_USER_AGENT;
        private int connectTimeoutMs = DEF_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEF_READ_TIMEOUT_MS;
        private int loadDelayMs = DEF_LOAD_DELAY_MS;
        private int gettingDelayMs = DEF_GETTING_DELAY_MS;
        private int downloadDelayMs = DEF_DOWNLOAD_DELAY_MS;
        private int requestIntervalMs = DEF_REQUEST_INTERVAL_MS;
        private int maxCacheItems = DEF_MAX_CACHE_ITEMS;
        private int maxAttempts = DEF_MAX_ATTEMPTS;
        private int rateLimitBackoffMs = DEF_RATE_LIMIT_BACKOFF_MS;
        /**
         * Unlike every other field it has no default, so it stays null until cacheRoot(...) is
         * called.
         */
        private File cacheRoot;

        public Builder overpassUrl(String overpassUrl) {
            this.overpassUrl = overpassUrl;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder connectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder readTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Builder loadDelayMs(int loadDelayMs) {
            this.loadDelayMs = loadDelayMs;
            return this;
        }

        public Builder gettingDelayMs(int gettingDelayMs) {
            this.gettingDelayMs = gettingDelayMs;
            return this;
        }

        public Builder downloadDelayMs(int downloadDelayMs) {
            this.downloadDelayMs = downloadDelayMs;
            return this;
        }

        public Builder requestIntervalMs(int requestIntervalMs) {
            this.requestIntervalMs = requestIntervalMs;
            return this;
        }

        public Builder maxCacheItems(int maxCacheItems) {
            this.maxCacheItems = maxCacheItems;
            return this;
        }

        public Builder maxAttempts(int maxAttempts) {
            this.maxAttempts = maxAttempts;
            return this;
        }

        public Builder rateLimitBackoffMs(int rateLimitBackoffMs) {
            this.rateLimitBackoffMs = rateLimitBackoffMs;
            return this;
        }

        public Builder cacheRoot(File cacheRoot) {
            this.cacheRoot = cacheRoot;
            return this;
        }

        /**
         * Fails with IllegalStateException when cacheRoot is null. The same builder can be built
         * again, and each call gives a separate config holding the builder's values at that
         * moment.
         */
        public OSMVectorSourceConfig build() {
            if (cacheRoot == null) {
                throw new IllegalStateException("OSMVectorSourceConfig.cacheRoot is required");
            }
            return new OSMVectorSourceConfig(this);
        }
    }
}
