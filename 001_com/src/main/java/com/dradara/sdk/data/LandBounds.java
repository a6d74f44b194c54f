package com.dradara.sdk.data;

/**
 * A geographic bounding box in degrees.
 */
public record LandBounds(double latMin, double lonMin, double latMax, double lonMax) {
}
