/*
 * Source that hands out items to download and exposes its status and configuration.
 */
package com.dradara.sdk.vector;

import com.dradara.sdk.osm.IDownloadable;

public interface IDownloadQueueSource {

    IDownloadable[] takeForDownload();

    OSMVectorSourceStatus getStatus();

    OSMVectorSourceConfig getConfig();
}
