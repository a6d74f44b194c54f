package com.dradara.sdk;

/**
 * GPX-трек.
 */
public interface IGpxSource extends IFileSource {
}
