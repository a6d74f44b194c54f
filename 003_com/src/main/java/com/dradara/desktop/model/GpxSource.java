/*
 * GPX source model: an ElementSourceModel with no extra attributes, named by the gpxsource key.
 */
package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attributable;

public final class GpxSource
        extends ElementSourceModel
{
    public final static String gpxSourceKey = "gpxsource";

    public GpxSource() {
        super(new Attributable[]{});
    }
}
