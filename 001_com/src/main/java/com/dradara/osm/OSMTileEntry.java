/*
 * Holds one raster tile and moves its image between memory, a PNG file under the cache root, and
 * the tile server. loadTile, called by the tile service, returns the in-memory image or reads the
 * cached file at most once per load delay. download, called by the downloader thread, fetches the
 * URL into that file and then reads it back into the tile. Attempt counts, the retry delay and the
 * downloading flag let the service and the downloader agree on whether the tile may be queued.
 */
package com.dradara.osm;

import com.dradara.sdk.osm.IOSMTileEntry;
import com.dradara.sdk.osm.OSMTile;
import com.dradara.sdk.osm.OSMTileSourceConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache entry for a single tile.
 * Implements SDK's {@link IOSMTileEntry} and exposes download-related metadata
 * used by {@link OSMDownloaderRunnable}.
 */
public class OSMTileEntry implements IOSMTileEntry {

    private static final Logger log = LoggerFactory.getLogger(OSMTileEntry.class);

    /**
     * Receives each failed download with its URL, and the tile service records them on its status.
     */
    interface TileErrorListener {
        void onError(String url, String error);
    }

    private final OSMTile tile;
    private final OSMTileSourceConfig config;
    private final TileErrorListener errorListener;

    private long lastLoadAttempt;

    private long lastAccessTime = System.currentTimeMillis();

    private long lastDownloadTime = 0;
    private long attempts = 0;

    /** Set while a downloader thread is actively fetching this entry. Not part of persistent state. */
    private volatile boolean downloading;

    OSMTileEntry(OSMTile tile, OSMTileSourceConfig config, TileErrorListener errorListener) {
        this.tile = tile;
        this.config = config;
        this.errorListener = errorListener;
        // Initialize in the past so the initial loadTile() is not throttled.
        this.lastLoadAttempt = System.currentTimeMillis() - config.getTileLoadDelayMs() - 1;
    }

    @Override
    public OSMTile getTile() {
        return tile;
    }

    @Override
    public String getTileURL() {
        return config.buildTileURL(tile.getZoom(), tile.getX(), tile.getY());
    }

    @Override
    public boolean isErrorDownload() {
        // attempts grows before every download, so with a maximum of 3 this becomes true after the
        // fourth attempt, and the tile is neither queued nor retried again.
        return attempts > config.getMaxAttemptsPerTile();
    }

    @Override
    public boolean isWaitNeedToDownload() {
        // Zero means no attempt yet, so the first download never waits. Later ones wait until the
        // tile download delay has passed.
        if (lastDownloadTime == 0) {
            return false;
        }

        return config.getTileDownloadDelayMs() > (System.currentTimeMillis() - lastDownloadTime);
    }

    @Override
    public void updateLastDownloadTime() {
        attempts++;
        lastDownloadTime = System.currentTimeMillis();
    }

    long getLastDownloadTime() {
        return lastDownloadTime;
    }

    // ───────────────────────── Cache lifecycle ─────────────────────────

    long getLastAccessTime() {
        return lastAccessTime;
    }

    void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    boolean isStale() {
        // True once the last touch is older than the configured getting delay.
        return System.currentTimeMillis() - lastAccessTime > config.getTileGettingDelayMs();
    }

    boolean hasImage() {
        return tile.getImage() != null;
    }

    boolean isDownloading() {
        return downloading;
    }

    /**
     * The downloader sets this while the tile sits in its batch, and getTile skips queueing while
     * it is set.
     */
    void setDownloading(boolean value) {
        this.downloading = value;
    }

    // ───────────────────────── Filesystem cache ─────────────────────────

    boolean isLoadThrottled() {
        // Limits disk reads for a missing image: with a 1000 ms delay, polling every 50 ms reads
        // the file about once a second.
        return System.currentTimeMillis() - lastLoadAttempt < config.getTileLoadDelayMs();
    }

    File cacheFile() {
        return new File(config.getCacheRoot(),
                tile.getZoom() + File.separator + tile.getX() + File.separator + tile.getY() + ".png");
    }

    /** Returns true when the tile has an image available (in-memory or just loaded from cache). */
    boolean loadTile() {
        if (hasImage()) {
            return true;
        }
        if (isLoadThrottled()) {
            return false;
        }
        // The attempt time is recorded before reading, so a missing or unreadable file also starts
        // the throttle window.
        lastLoadAttempt = System.currentTimeMillis();
        return readCachedImage();
    }

    private boolean readCachedImage() {
        File file = cacheFile();
        if (!file.exists()) {
            return false;
        }
        try {
            // ImageIO.read returns null for a format it cannot decode, so the result is checked
            // through hasImage instead of being assumed.
            BufferedImage image = ImageIO.read(file);
            tile.setImage(image);
        } catch (IOException e) {
            log.error("Image read error ({}): {}", file, e.toString());
            return false;
        }
        return hasImage();
    }

    // ───────────────────────── Download ─────────────────────────

    @Override
    public boolean download() {
        // This method only times and logs the attempt; the result comes unchanged from
        // downloadTile.
        long startTime = System.currentTimeMillis();
        boolean downloaded = downloadTile();
        long duration = System.currentTimeMillis() - startTime;

        if (downloaded) {
            log.info("OSM tile successfully downloaded ({} ms): {}", duration, getTileURL());
        } else {
            log.info("OSM tile is not downloaded ({} ms): {}", duration, getTileURL());
        }
        return downloaded;
    }

    private boolean downloadTile() {
        File file = cacheFile();
        // An existing file counts as downloaded without any request, and the next loadTile reads
        // it into the tile.
        if (file.exists() || hasImage()) {
            return true;
        }

        File dir = new File(file.getParent());
        dir.mkdirs();

        // mkdirs also returns false when the directory already exists, so success is judged by
        // exists instead.
        if (!dir.exists()) {
            return false;
        }

        String tileURL = getTileURL();

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        boolean complete = false;
        try {
            log.info("OSM tile start download: {}", tileURL);

            // Use the default TLS context: it loads the system truststore and verifies the
            // certificate chain plus the hostname.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());

            URL url = new URL(tileURL);
            connection = (HttpURLConnection) url.openConnection();
            // A plain http tile URL (e.g. a local tile server) gets no TLS setup.
            if (connection instanceof HttpsURLConnection https) {
                https.setSSLSocketFactory(sslContext.getSocketFactory());
            }
            connection.addRequestProperty("User-Agent", config.getUserAgent());
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(config.getConnectTimeoutMs());
            connection.setReadTimeout(config.getReadTimeoutMs());

            // An HTTP error status throws an IOException here, before the output file is opened,
            // so no file is left behind.
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            complete = true;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            log.error("SSL init error: {}", e.getMessage());
            errorListener.onError(tileURL, "SSL init error: " + e.getMessage());
            return false;
        } catch (IOException e) {
            log.error("OSM tile download error ({}): {}", tileURL, e.getMessage());
            errorListener.onError(tileURL, e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.info(e.getMessage(), e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
                // A partly written file is deleted, because any existing file would otherwise be
                // taken as a finished download on the next attempt.
                if (!complete) {
                    file.delete();
                }
            }
        }

        // Reflect the freshly-written file in the in-memory tile state.
        readCachedImage();
        // Returns true once the bytes are on disk, whether or not they decode as an image.
        return true;
    }
}
