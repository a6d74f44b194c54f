package com.dradara.sdk.data;

/**
 * Сенсоры одного источника.
 */
public interface ISensorList {

    int size();

    /**
     * The expected index range is 0 to size() - 1.
     */
    ISensor get(int index);

    /** Первый сенсор указанного типа, либо {@code null}. */
    ISensor getBySensorType(String type);
}
