/*
 * Immutable settings for a tile source. A Builder starts every field at the DEF_ constants, and
 * its setters override them one at a time and return the builder for chaining. build copies the
 * values into final fields after checking that a cache directory was given. The only derived value
 * is the tile URL, made by putting zoom and coordinates into the template. No other setting is
 * checked, so any int value for a timeout, delay or count passes through unchanged.
 */
package com.dradara.sdk.osm;

import java.io.File;

/**
 * Неизменяемый конфиг репозитория тайлов OpenStreetMap.
 *
 * <p>Создаётся через {@link #builder()}.
 * {@code cacheRoot} обязателен.
 * </p>
 */
public final class OSMTileSourceConfig {

    /**
     * Default template. buildTileURL fills in its {z}, {x} and {y} placeholders.
     */
    public static final String DEF_URL_TEMPLATE = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";

    /**
     * Default for the userAgent setting, kept unless the builder's userAgent is called.
     */
    public static final String DEF_USER_AGENT = "Mapviewer/1.0 (https://mapviewer.example)";

    /**
     * Default connect and read timeouts, in milliseconds: 10 and 15 seconds.
     */
    public static final int DEF_CONNECT_TIMEOUT_MS = 10_000;

    public static final int DEF_READ_TIMEOUT_MS = 15_000;

    // Интервал пакета загрузки тайлов
    public static final int DEF_TILE_LOAD_DELAY_MS = 500;

    // Время ожидания помещения тайла для загрузки
    public static final int DEF_TILE_GETTING_DELAY_MS = 60_000;

    // Время ожидания загрузки одного тайла
    public static final int DEF_TILE_DOWNLOAD_DELAY_MS = 10_000;

    // Максимальное количество тайлов в кэше
    public static final int DEF_MAX_CACHE_TILES = 1_024;

    // Максимальное количество попыток скачать один тайл
    public static final int DEF_MAX_ATTEMPTS_PER_TILE = 5;

    private final String urlTemplate;
    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final int tileLoadDelayMs;
    private final int tileGettingDelayMs;
    private final int tileDownloadDelayMs;
    private final int maxCacheTiles;
    private final int maxAttemptsPerTile;
    /**
     * Directory under which tiles are cached on disk. It is never null in a built config, because
     * build rejects a missing one.
     */
    private final File cacheRoot;

    /**
     * Private, so instances come only from Builder.build, after its cacheRoot check.
     */
    private OSMTileSourceConfig(Builder b) {
        this.urlTemplate = b.urlTemplate;
        this.userAgent = b.userAgent;
        this.connectTimeoutMs = b.connectTimeoutMs;
        this.readTimeoutMs = b.readTimeoutMs;
        this.tileLoadDelayMs = b.tileLoadDelayMs;
        this.tileGettingDelayMs = b.tileGettingDelayMs;
        this.tileDownloadDelayMs = b.tileDownloadDelayMs;
        this.maxCacheTiles = b.maxCacheTiles;
        this.maxAttemptsPerTile = b.maxAttemptsPerTile;
        this.cacheRoot = b.cacheRoot;
    }

    public String getUrlTemplate() {
        return urlTemplate;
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

    public int getTileLoadDelayMs() {
        return tileLoadDelayMs;
    }

    public int getTileGettingDelayMs() {
        return tileGettingDelayMs;
    }

    public int getTileDownloadDelayMs() {
        return tileDownloadDelayMs;
    }

    public int getMaxCacheTiles() {
        return maxCacheTiles;
    }

    public int getMaxAttemptsPerTile() {
        return maxAttemptsPerTile;
    }

    public File getCacheRoot() {
        return cacheRoot;
    }

    /**
     * Подставляет {@code {z}/{x}/{y}} в {@link #urlTemplate}.
     */
    public String buildTileURL(int zoom, int x, int y) {
        // Each placeholder is replaced at every place it occurs by the decimal number. E.g. with
        // the default template, zoom 3, x 5, y 2 gives a path ending in /3/5/2.png. A template
        // that lacks a placeholder simply leaves that value out.
        return urlTemplate
                .replace("{z}", String.valueOf(zoom))
                .replace("{x}", String.valueOf(x))
                .replace("{y}", String.valueOf(y));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each builder() call returns a fresh builder. build can be called more than once, and each
     * call makes a separate config from the builder's values at that moment.
     */
    public static final class Builder {

        private String urlTemplate = DEF_URL_TEMPLATE;
        private String userAgent = DEF_USER_AGENT;
        private int connectTimeoutMs = DEF_CONNECT_TIMEOUT_MS;
        private int readTimeoutMs = DEF_READ_TIMEOUT_MS;
        private int tileLoadDelayMs = DEF_TILE_LOAD_DELAY_MS;
        private int tileGettingDelayMs = DEF_TILE_GETTING_DELAY_MS;
        private int tileDownloadDelayMs = DEF_TILE_DOWNLOAD_DELAY_MS;
        private int maxCacheTiles = DEF_MAX_CACHE_TILES;
        private int maxAttemptsPerTile = DEF_MAX_ATTEMPTS_PER_TILE;
        private File cacheRoot; // обязательно — ставится через cacheRoot(...)

        public Builder urlTemplate(String v) {
            this.urlTemplate = v;
            return this;
        }

        public Builder userAgent(String v) {
            this.userAgent = v;
            return this;
        }

        public Builder connectTimeoutMs(int v) {
            this.connectTimeoutMs = v;
            return this;
        }

        public Builder readTimeoutMs(int v) {
            this.readTimeoutMs = v;
            return this;
        }

        public Builder tileLoadDelayMs(int v) {
            this.tileLoadDelayMs = v;
            return this;
        }

        public Builder tileGettingDelayMs(int v) {
            this.tileGettingDelayMs = v;
            return this;
        }

        public Builder tileDownloadDelayMs(int v) {
            this.tileDownloadDelayMs = v;
            return this;
        }

        public Builder maxCacheTiles(int v) {
            this.maxCacheTiles = v;
            return this;
        }

        public Builder maxAttemptsPerTile(int v) {
            this.maxAttemptsPerTile = v;
            return this;
        }

        /**
         * Корневой каталог КЭШа тайлов на диске. Обязательный параметр.
         */
        public Builder cacheRoot(File v) {
            // Accepts null. A null value is rejected only later, when build is called.
            this.cacheRoot = v;
            return this;
        }

        /**
         * Throws IllegalStateException when cacheRoot was never set or was set to null. Every
         * other field keeps its default if untouched.
         */
        public OSMTileSourceConfig build() {
            if (cacheRoot == null) {
                throw new IllegalStateException("OSMTileSourceConfig.cacheRoot is required");
            }
            return new OSMTileSourceConfig(this);
        }
    }
}
