package com.dradara.sdk.osm;

/**
 * Репозиторий картинок тайлов OpenStreetMap
 */
public interface IOSMTileSource {

    /**
     * Получить тайл OpenStreetMap.
     *
     * <p>Если тайл отсутствует, возвращает <b>null</b>  и фоново запрашивает
     * загрузку (дополняет список загрузки), который выполняется в отдельном потоке.
     * </p>
     *
     * @param zoom уровень масштабируемости карты
     * @param x    координат по оси X
     * @param y    координат по оси Y
     * @return тайл карты мира
     */
    OSMTile getTile(int zoom, int x, int y);

    /**
     * Как и {@link #getTile(int, int, int)}, но с ожиданием загрузки тайла
     * (если в queue), не более указанного таймаута.
     *
     * @param wait максимальное время ожидания в мсек
     * @see #getTile(int, int, int)
     */
    OSMTile getTileBlocking(int zoom, int x, int y, int wait);

    /**
     * Статус репозитория OpenStreetMap
     */
    OSMTileSourceStatus getStatus();

    /**
     * The configuration the source was created with, including its timeouts and cache limits.
     */
    OSMTileSourceConfig getConfig();

    /**
     * Получение очереди тайлов и их передача в состояние загрузки
     */
    IOSMTileEntry[] takeForDownload();

    /**
     * Размер очереди тайлов для загрузки
     */
    int getQueueSize();
}
