package com.dradara.sdk;

/**
 * Видеофайл.
 */
public interface IVideoSource extends IFileSource {
}
