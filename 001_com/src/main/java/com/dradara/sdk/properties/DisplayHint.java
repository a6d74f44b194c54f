package com.dradara.sdk.properties;

/**
 * Подсказка, каким элементом отображать свойство.
 */
public enum DisplayHint {
    /** Элемент по умолчанию. */
    DEFAULT,

    /** Спиннер. */
    SPINNER,

    /** Слайдер. */
    SLIDER
}
