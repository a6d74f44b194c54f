/*
 * ZoomSource with no attributes of its own, carrying only the element count and zoom flags.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

public class TelemigerSource extends ZoomSource {

    public static final String modelName2 = "telemigersource";

    public TelemigerSource() {
        super(new Attributable[0]);
    }
}
