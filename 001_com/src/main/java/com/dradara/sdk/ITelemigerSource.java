package com.dradara.sdk;

/**
 * Файл телеметрии.
 */
public interface ITelemigerSource extends IFileSource {
}
