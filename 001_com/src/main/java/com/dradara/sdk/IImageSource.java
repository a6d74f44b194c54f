package com.dradara.sdk;

/**
 * Изображение.
 */
public interface IImageSource extends IFileSource {
}
