package com.dradara.sdk.osm;

/**
 * Интерфейс элемента загрузки тайла
 */
public interface IOSMTileEntry {

    /**
     * Указатель на экземпляр тайла
     *
     * @return экземпляр тайла
     */
    OSMTile getTile();

    /**
     * Уникальный адрес тайла
     */
    String getTileURL();

    /**
     * Процесс загрузки данных тайла произошел с ошибкой
     *
     * @return true если загрузить не удалось
     */
    boolean isErrorDownload();

    /**
     * Попробовать загрузить данные тайла
     *
     * @return true если успешная загрузка данных тайла
     */
    boolean download();

    /**
     * Превышено ли время в ожидании загрузки тайла
     */
    boolean isWaitNeedToDownload();

    /**
     * Marks the start of a download attempt, which the wait check then measures against.
     */
    void updateLastDownloadTime();
}
