/*
 * ModelList for DeviceModel. It gives the base class a typed array factory and a factory for empty
 * DeviceModel instances; one constructor starts empty and the other hands a ResultSet to the base.
 */
package com.dradara.desktop.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;

public final class DeviceModelList
        extends ModelList<DeviceModel> {

    public DeviceModelList() {
    }

    private DeviceModelList(ResultSet rs)
            throws SQLException {
        super(rs);
    }


    @Override
    protected DeviceModel[] createArray(int size) {
        return new DeviceModel[size];
    }

    @Override
    protected DeviceModel create() {
        return new DeviceModel();
    }

}
