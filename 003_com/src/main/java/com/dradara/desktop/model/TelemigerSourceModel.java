package com.dradara.desktop.model;

import com.dradara.project.model.ZoomSource;

import org.cydebex.core.model.attr.Attributable;

/**
 * Element source that adds no attributes beyond ZoomSource.
 */
public final class TelemigerSourceModel extends ZoomSource {

    public static final String TELEMIGER_SOURCE_TYPE = "telemigersource";

    public TelemigerSourceModel(){
        super(new Attributable[]{
        });
    }

}
