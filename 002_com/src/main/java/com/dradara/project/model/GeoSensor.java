/*
 * Sensor with four extra double attributes for a latitude/longitude box, typed "geo", whose values
 * can be turned into a LonLatBounds.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

import com.dradara.map.state.geo.LonLatBounds;

public final class GeoSensor extends Sensor {

    public static final String latMinKey = "latMin";
    public static final String latMaxKey = "latMax";
    public static final String lonMinKey = "lonMin";
    public static final String lonMaxKey = "lonMax";


    public GeoSensor() {
        // The four bound attributes are appended after Sensor's own attributes; the typed getters
        // below look them up by these same keys.
        super(new Attributable[]{
                new DoubleAttr(latMinKey),
                new DoubleAttr(latMaxKey),
                new DoubleAttr(lonMinKey),
                new DoubleAttr(lonMaxKey),
        });
        getTypeAttr().set("geo");
    }

    public DoubleAttr getLatMinAttr() {
        return (DoubleAttr) attr(latMinKey);
    }

    public DoubleAttr getLatMaxAttr() {
        return (DoubleAttr) attr(latMaxKey);
    }

    public DoubleAttr getLonMinAttr() {
        return (DoubleAttr) attr(lonMinKey);
    }

    public DoubleAttr getLonMaxAttr() {
        return (DoubleAttr) attr(lonMaxKey);
    }

    /**
     * Fills a fresh LonLatBounds from the stored values, calling setLat with max then min and
     * setLon with max then min; how two calls on one axis combine is up to LonLatBounds.
     */
    public LonLatBounds getBounds() {
        final LonLatBounds bounds = new LonLatBounds();
        bounds.setLat(getLatMaxAttr().get());
        bounds.setLat(getLatMinAttr().get());
        bounds.setLon(getLonMaxAttr().get());
        bounds.setLon(getLonMinAttr().get());
        return bounds;
    }

}
