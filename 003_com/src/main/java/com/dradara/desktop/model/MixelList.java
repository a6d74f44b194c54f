/*
 * List of Mixel rows: the factory overrides give the ModelList base Mixel instances and Mixel
 * arrays. The private constructor hands a ResultSet cursor to the base.
 */
package com.dradara.desktop.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public final class MixelList extends ModelList {

    public MixelList() {
    }

    private MixelList(ResultSet cursor) throws SQLException {
        super(cursor);
    }

    @Override
    protected Model create() {
        return new Mixel();
    }

    @Override
    protected Model[] createArray(int size) {
        return new Mixel[size];
    }

}
