/*
 * Model contract that also exposes a row-date attribute through attrTimed.
 */
package org.cydebex.core.model;

import org.cydebex.core.model.attrs.RowDateAttr;

public interface IRowDateModel extends IModel {
    public RowDateAttr attrTimed();
}
