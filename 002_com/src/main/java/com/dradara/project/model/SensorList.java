package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

/**
 * Despite its name, this list builds and holds DeviceRecord items.
 */
public class SensorList  extends ModelList {

    public SensorList() {
    }

    private SensorList(ResultSet set) throws SQLException {
        super(set);
    }

    private static DeviceRecord createRecord() {
        return new DeviceRecord();
    }

    private static DeviceRecord[] createRecordArray(int length) {
        return new DeviceRecord[length];
    }

    @Override
    protected Model[] createArray(int length) {
        return new DeviceRecord[length];
    }

    @Override
    protected Model create() {
        return new DeviceRecord();
    }
}
