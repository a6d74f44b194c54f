package com.dradara.context;

import com.dradara.layer.LayerRegistry;

/**
 * Поставщик реестра {@link LayerRegistry}.
 */
public interface ContextProvider {

    /**
     * Возвращает реестр или {@code null}.
     */
    LayerRegistry getContext();

    /**
     * Нулевой объект: реестра нет.
     */
    ContextProvider EMPTY = () -> null;

}
