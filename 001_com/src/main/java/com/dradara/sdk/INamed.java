package com.dradara.sdk;

/**
 * Элемент с машинным именем (ключ в JSON и идентификаторах).
 */
public interface INamed {
    /**
     * Used as the skin id in IndicatorSkin.fromIndicator, so it should stay stable.
     */
    String getName();
}
