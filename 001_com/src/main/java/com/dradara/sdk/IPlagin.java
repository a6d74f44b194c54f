package com.dradara.sdk;

/**
 * Точка входа плагина: описывает плагин и публикует его индикаторы.
 */
public interface IPlagin {

    /** Уникальный идентификатор плагина. */
    String getUID();

    String getVersion();

    /** Теги через запятую (см. {@link com.dradara.sdk.util.TagsUtil}). */
    String getTags();

    /** Версия схемы базы данных плагина. */
    int getDbVersion();

    IIndicator[] defineIndicators();

    /** Дополнительные языки строк, заданных массивами (см. LocalizedItem). */
    String[] defineAdditionLocales();

    void onAttach(PluginContext context);

    /**
     * Receives no context, so anything needed here must be kept from onAttach.
     */
    void onDetach();
}
