/*
 * Declares no members, so implementing it adds no methods.
 */
package com.dradara.osm;

public interface OSMTileDownloader {
}
