package com.dradara.osm;

/**
 * Overpass rate-limit signal.
 * This is not an error, but a request to hold the queue: the worker stops for {@code rateLimitBackoffMs},
 * the item remains in the queue and will be attempted again.
 *
 */
public class OverpassRateLimitException extends RuntimeException {
    /**
     * Unchecked, so it passes through download() to the worker without a throws clause.
     */
    public OverpassRateLimitException(String message) {
        super(message);
    }
}
