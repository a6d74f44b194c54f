package com.dradara.sdk;

/**
 * Папка проекта с дочерними источниками.
 */
public interface IFolderSource extends ISource {

    /**
     * Direct children only; getChildsRecurse also includes deeper levels.
     */
    ISourceList getChilds();

    /** Все вложенные источники, папка перед своим содержимым. */
    ISourceList getChildsRecurse();
}
