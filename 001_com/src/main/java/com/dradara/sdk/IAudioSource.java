package com.dradara.sdk;

/**
 * Источник со звуковой дорожкой.
 */
public interface IAudioSource extends ISource {
}
