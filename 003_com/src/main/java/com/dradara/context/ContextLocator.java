package com.dradara.context;

/**
 * Хранит текущий {@link ContextProvider}; {@code null} трактуется как
 * {@link ContextProvider#EMPTY}.
 */
public final class ContextLocator {

    /**
     * Starts as EMPTY, so getCurrent never returns null even before any provider is set.
     */
    private static ContextProvider current = ContextProvider.EMPTY;

    private ContextLocator() {
    }

    /**
     * Устанавливает текущий провайдер; {@code null} заменяется на {@link ContextProvider#EMPTY}.
     */
    public static void setCurrent(ContextProvider provider) {
        current = (provider != null) ? provider : ContextProvider.EMPTY;
    }

    /**
     * Возвращает текущий провайдер; всегда ненулевой ({@link ContextProvider#EMPTY} в качестве
     * запасного варианта).
     */
    public static ContextProvider getCurrent() {
        return current;
    }
}
