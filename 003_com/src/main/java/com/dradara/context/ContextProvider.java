package com.dradara.context;

import com.dradara.figure.state.FactoryRegistry;

/**
 * Поставщик реестра {@link FactoryRegistry}.
 */
public interface ContextProvider {

    /**
     * Возвращает реестр или {@code null}.
     */
    FactoryRegistry getContext();

    /**
     * Нулевой объект: реестра нет.
     */
    ContextProvider EMPTY = () -> null;

}
