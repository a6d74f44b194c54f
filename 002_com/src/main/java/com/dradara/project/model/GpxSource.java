/*
 * ZoomSource with no attributes of its own; it carries only the element count and zoom flags.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

public class GpxSource  extends ZoomSource {
    
    public static final String modelName5 = "gpxsource";
    
    public GpxSource() {
        super(new Attributable[0]);
    }
}
