package com.dradara.project.model;

import org.cydebex.core.model.ModelList;

/**
 * Sensors of mixed types; rows are built through the result-set callback, so create() throws.
 */
public class SensorDataList extends ModelList<Sensor> {

    @Override
    protected Sensor[] createArray(int length) {
        return new Sensor[length];
    }

    @Override
    protected Sensor create() {
        throw new IllegalArgumentException();
    }
}
