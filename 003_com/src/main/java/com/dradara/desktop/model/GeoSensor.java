/*
 * Geo sensor model that stores four double limits besides the common Sensor attributes: minimum
 * and maximum latitude and longitude. The constructor marks the type as "geo" through the metric
 * sensorType attribute. toBounds turns the four limits into a LonLatBounds.
 */
package com.dradara.desktop.model;

import com.dradara.geo.state2.LonLatBounds;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class GeoSensor extends Sensor {

    public final static String
            latMinKey = "latMin",
            latMaxKey = "latMax",
            lonMinKey = "lonMin",
            lonMaxKey = "lonMax";

    public GeoSensor() {
        super(new Attributable[]{
                new DoubleAttr(latMinKey),
                new DoubleAttr(latMaxKey),
                new DoubleAttr(lonMinKey),
                new DoubleAttr(lonMaxKey),
        });

        ((Attr) getSensorType()).set("geo");
    }

    public DoubleAttr getLatMin() {
        return (DoubleAttr) attr(latMinKey);
    }

    public DoubleAttr getLatMax() {
        return (DoubleAttr) attr(latMaxKey);
    }

    public DoubleAttr getLonMin() {
        return (DoubleAttr) attr(lonMinKey);
    }

    public DoubleAttr getLonMax() {
        return (DoubleAttr) attr(lonMaxKey);
    }

    /**
     * Each axis gets both of its ends: latitude max then min, then longitude max then min. The
     * bounds therefore come from the stored limits alone, not from any measurement rows.
     */
    private LonLatBounds toBounds() {
        LonLatBounds llb = new LonLatBounds();

        llb.includeLat(getLatMax().get());
        llb.includeLat(getLatMin().get());

        llb.includeLon(getLonMax().get());
        llb.includeLon(getLonMin().get());

        return llb;
    }
}
