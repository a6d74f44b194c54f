/*
 * Measurement record for the ga sensor: two double angles, X and Y, on top of the common
 * SensorData columns. getSensor turns it into a new GaSensorAtom.
 */
package com.dradara.desktop.model;

import com.dradara.sdk.data.GaSensorAtom;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.DoubleAttr;

public final class GaData extends SensorData {

    public static final String
            angleXKey = "angle_x",
            angleYKey = "angle_y";

    public GaData() {
        super(new Attributable[]{
                new DoubleAttr(angleXKey), new DoubleAttr(angleYKey),
        });
    }

    private DoubleAttr getAngleX() {
        return (DoubleAttr) attr(angleXKey);
    }

    private DoubleAttr getAngleY() {
        return (DoubleAttr) attr(angleYKey);
    }

    /**
     * After the shared fields, both angles are assigned from get() directly, with no zero default
     * applied to a null value.
     */
    private void copyToAtom(GaSensorAtom atom) {
        super.fillAtom(atom);

        atom.angleX = ((DoubleAttr) attr(angleXKey)).get();
        atom.angleY = ((DoubleAttr) attr(angleYKey)).get();
    }

    public GaSensorAtom getSensor() {
        GaSensorAtom atom = new GaSensorAtom();
        copyToAtom(atom);
        return atom;
    }

}
