/*
 * ModelList for ThumbnailModel. It gives the base class a typed array factory and a factory for
 * empty ThumbnailModel instances; one constructor starts empty and the other hands a ResultSet to
 * the base.
 */
package com.dradara.desktop.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;

public final class ThumbnailModelList
        extends ModelList<ThumbnailModel> {

    public ThumbnailModelList() {
    }

    private ThumbnailModelList(ResultSet rs)
            throws SQLException {
        super(rs);
    }


    @Override
    protected ThumbnailModel[] createArray(int size) {
        return new ThumbnailModel[size];
    }

    @Override
    protected ThumbnailModel create() {
        return new ThumbnailModel();
    }

}
