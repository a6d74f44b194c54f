/*
 * Distance sensor model: adds a long distance value and an integer maximum speed to the base
 * sensor attributes, and marks its type with the distance key.
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Sensor;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;

public final class DistanceSensor extends Sensor {

    public final static String distanceKey = "distance";
    public final static String speedMaxKey = "speedMax";

    /**
     * The type attribute is set to distanceKey itself, so the type string and the distance
     * attribute's name share the same value, "distance".
     */
    public DistanceSensor() {
        super(new Attributable[]{new LongAttr(distanceKey), new IntegerAttr(speedMaxKey)});

        ((Attr) getTypeAttr()).set(distanceKey);
    }

    public LongAttr getDistance() {
        return (LongAttr) attr(distanceKey);
    }

    public IntegerAttr getSpeedMax() {
        return (IntegerAttr) attr(speedMaxKey);
    }

    @Override
    public void read(ResultSet rs) throws SQLException {
        super.read(rs);
    }

}
