package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attributable;

/**
 * Element source that adds no attributes beyond ElementSourceModel.
 */
public final class TelemigerSourceModel extends ElementSourceModel {

    public static final String TELEMIGER_SOURCE_TYPE = "telemigersource";

    public TelemigerSourceModel(){
        super(new Attributable[]{
        });
    }

}
