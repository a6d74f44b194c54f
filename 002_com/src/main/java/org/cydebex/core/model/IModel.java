package org.cydebex.core.model;

import org.cydebex.core.model.attrs.ModelIdAttr;

/**
 * Minimal model contract: a name, the id attribute and a flag telling whether the row is stored
 * yet.
 */
public interface IModel {

    public String getName();

    public ModelIdAttr attrId();

    /**
     * Признак того что это новый объект, то есть еще не сохраненный в табилце
     * базы данных.
     */
    public boolean isNew();

}
