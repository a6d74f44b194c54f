/*
 * Geographic measurement record: latitude, longitude and their deltas as doubles, on top of the
 * common SensorData columns. getSensor converts it into a GeoSensorAtom, with the shared fields
 * from fillAtom and each coordinate read through getZeroIfNull. copyFrom transfers the four
 * coordinate attributes from another GeoData.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.GeoSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class GeoData extends SensorData {

    public static final String latKey = "lat",
            lonKey = "lon",
            latDeltaKey = "latDelta",
            lonDeltaKey = "lonDelta";

    public GeoData() {
        super(new Attributable[]{
                new DoubleAttr(latKey), new DoubleAttr(lonKey),
                new DoubleAttr(latDeltaKey), new DoubleAttr(lonDeltaKey),
        });
    }

    /**
     * Copies only the four coordinate attributes through set. The inherited sensor, index, time,
     * duration and zoom attributes of this record stay as they were.
     */
    private void copyFrom(GeoData geo) {
        getLat().set(geo.getLat());
        getLon().set(geo.getLon());
        getLatDelta().set(geo.getLatDelta());
        getLonDelta().set(geo.getLonDelta());
    }

    private DoubleAttr getLat() {
        return (DoubleAttr) attr(latKey);
    }

    private DoubleAttr getLon() {
        return (DoubleAttr) attr(lonKey);
    }

    private DoubleAttr getLatDelta() {
        return (DoubleAttr) attr(latDeltaKey);
    }

    private DoubleAttr getLonDelta() {
        return (DoubleAttr) attr(lonDeltaKey);
    }

    private void copyToAtom(GeoSensorAtom atom) {
        super.fillAtom(atom);

        atom.lat = getLat().getZeroIfNull();

        atom.latDelta = getLatDelta().getZeroIfNull();

        atom.lon = getLon().getZeroIfNull();
        atom.lonDelta = getLonDelta().getZeroIfNull();
    }

    public GeoSensorAtom getSensor() {
        GeoSensorAtom atom = new GeoSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}
