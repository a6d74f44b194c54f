/*
 * A typed ModelList of DeviceModel items; its factory overrides create empty DeviceModel objects
 * and DeviceModel arrays, so iteration and lookups yield DeviceModel without casts.
 */
package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.dradara.desktop.model.DeviceModel;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

/**
 * Despite its name, this list builds and holds DeviceModel items.
 */
public class SensorList  extends ModelList<DeviceModel> {

    public SensorList() {
    }

    /**
     * Private; the JDBC ResultSet goes unchanged to the ModelList constructor.
     */
    private SensorList(ResultSet set) throws SQLException {
        super(set);
    }

    private static DeviceModel createRecord() {
        return new DeviceModel();
    }

    private static DeviceModel[] createRecordArray(int length) {
        return new DeviceModel[length];
    }

    @Override
    protected DeviceModel[] createArray(int length) {
        // The runtime array type is DeviceModel[], matching the list's type parameter.
        return new DeviceModel[length];
    }

    @Override
    protected DeviceModel create() {
        return new DeviceModel();
    }
}
