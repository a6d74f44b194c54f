/*
 * SensorData subtype that stores one slope sample as eleven attributes: distance, elevation,
 * upward and downward elevation (each with a delta), slope type and slope percent. getSensor
 * converts the record into a new SlopeSensorAtom, which copyTo fills first with the common
 * SensorData fields and then with these values.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.SlopeSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.IntegerAttr;
import org.cydebex.core.model.attrs.LongAttr;

public final class SlopeRecord extends SensorData {
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_DELTA = "distanceDelta";
    public static final String DISTANCE_SLOPE = "distanceSlope";

    public static final String ELEVATION = "elevation";
    public static final String ELEVATION_DELTA = "elevationDelta";
    public static final String ELE_UP = "eleUp";
    public static final String ELE_UP_DELTA = "eleUpDelta";
    public static final String ELE_DOWN = "eleDown";
    public static final String ELE_DOWN_DELTA = "eleDownDelta";

    public static final String SLOPE_TYPE = "slopeType";
    public static final String SLOPE_PERCENT = "slopePercent";

    public SlopeRecord() {
        // The three distance attributes are LongAttr and the other eight are IntegerAttr; the atom
        // fields in copyTo are filled from them with the same width.
        super(new Attributable[]{
                new LongAttr(DISTANCE), new LongAttr(DISTANCE_DELTA), new LongAttr(DISTANCE_SLOPE),
                new IntegerAttr(ELEVATION), new IntegerAttr(ELEVATION_DELTA),
                new IntegerAttr(ELE_UP), new IntegerAttr(ELE_UP_DELTA),
                new IntegerAttr(ELE_DOWN), new IntegerAttr(ELE_DOWN_DELTA),
                new IntegerAttr(SLOPE_TYPE), new IntegerAttr(SLOPE_PERCENT)
        });
    }

    /**
     * These typed accessors are private and are read only by copyTo.
     */
    private LongAttr getDistance() {
        return attr(DISTANCE);
    }

    private LongAttr getDistanceDelta() {
        return attr(DISTANCE_DELTA);
    }

    private LongAttr getDistanceSlope() {
        return attr(DISTANCE_SLOPE);
    }

    private IntegerAttr getElevation() {
        return attr(ELEVATION);
    }

    private IntegerAttr getElevationDelta() {
        return attr(ELEVATION_DELTA);
    }

    private IntegerAttr getEleUp() {
        return attr(ELE_UP);
    }
    private IntegerAttr getEleUpDelta() {
        return attr(ELE_UP_DELTA);
    }
    private IntegerAttr getEleDown() {
        return attr(ELE_DOWN);
    }
    private IntegerAttr getEleDownDelta() {
        return attr(ELE_DOWN_DELTA);
    }

    private IntegerAttr getSlopeType() {
        return attr(SLOPE_TYPE);
    }
    private IntegerAttr getSlopePercent() {
        return attr(SLOPE_PERCENT);
    }

    /**
     * super.fillAtom has to run first so that the common fields are set before the slope-specific
     * ones. Each value uses getZeroIfNull, so a missing attribute and a stored 0 look the same in
     * the atom.
     */
    private void copyTo(SlopeSensorAtom atom) {
        super.fillAtom(atom);
        atom.distance = getDistance().getZeroIfNull();
        atom.distanceDelta = getDistanceDelta().getZeroIfNull();
        atom.distanceSlope = getDistanceSlope().getZeroIfNull();

        atom.elevation = getElevation().getZeroIfNull();
        atom.elevationDelta = getElevationDelta().getZeroIfNull();
        atom.eleUp = getEleUp().getZeroIfNull();
        atom.eleUpDelta = getEleUpDelta().getZeroIfNull();
        atom.eleDown = getEleDown().getZeroIfNull();
        atom.eleDownDelta = getEleDownDelta().getZeroIfNull();

        atom.slopeType = getSlopeType().getZeroIfNull();
        atom.slopePercent = getSlopePercent().getZeroIfNull();
    }

    /**
     * Each call builds a new atom, so changing the returned atom never affects this record.
     */
    public SlopeSensorAtom getSensor() {
        SlopeSensorAtom atom = new SlopeSensorAtom();
        copyTo(atom);
        return atom;
    }
}
