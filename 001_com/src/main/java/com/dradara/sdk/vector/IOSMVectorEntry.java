/*
 * A downloadable item that also exposes its OSMVectorTile.
 */
package com.dradara.sdk.vector;

import com.dradara.sdk.osm.IDownloadable;

public interface IOSMVectorEntry extends IDownloadable {
    OSMVectorTile getTile();
}
