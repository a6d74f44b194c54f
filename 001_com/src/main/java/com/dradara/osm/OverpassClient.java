/*
 * Posts Overpass QL queries as a UTF-8 form body and returns the response text. One HttpClient,
 * built in the constructor with the configured connect timeout and redirect following, serves
 * every postQuery call. Each request takes its read timeout and User-Agent from the same config.
 * HTTP 429 gets its own exception type, and any other non-2xx status becomes a plain IOException.
 */
package com.dradara.osm;

import com.dradara.sdk.vector.OSMVectorSourceConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Sends Overpass QL queries to the configured Overpass API endpoint (POST, form field {@code data}).
 */
class OverpassClient {

    private final OSMVectorSourceConfig config;
    private final HttpClient http;

    OverpassClient(OSMVectorSourceConfig config) {
        this.config = config;
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(config.getConnectTimeoutMs()))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Returns the response body; throws {@link OverpassRateLimitException} on HTTP 429 and IOException on other errors.
     */
    String postQuery(String query) throws IOException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(config.getOverpassUrl()))
                .timeout(Duration.ofMillis(config.getReadTimeoutMs()))
                .header("User-Agent", config.getUserAgent())
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
                .build();
        HttpResponse<String> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Re-set the interrupt flag so callers still see the interruption after it is wrapped
            // in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Overpass request interrupted", e);
        }
        if (response.statusCode() == 429) {
            throw new OverpassRateLimitException("Overpass rate limit (HTTP 429)");
        }
        // Integer division keeps only the hundreds digit: 204 gives 2 and passes, while 404 gives
        // 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("Overpass HTTP " + response.statusCode());
        }
        return response.body();
    }
}
