package com.dradara.sdk;

/**
 * Элемент с локализованным заголовком для показа пользователю.
 */
public interface ILocalized {
    /**
     * Meant for display to the user, not as a key or identifier.
     */
    String getTitle();
}
