/*
 * Keyed item that downloads itself and reports its error and waiting state.
 */
package com.dradara.sdk.osm;

public interface IDownloadable {

    String getKey();

    boolean isWaitNeedToDownload();

    void updateLastDownloadTime();

    boolean isErrorDownload();

    boolean download();

}
