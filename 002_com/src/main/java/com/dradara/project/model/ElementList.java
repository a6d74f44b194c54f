/*
 * A ModelList whose factory overrides make each created item a ThumbnailModel and each backing
 * array a ThumbnailModel array.
 */
package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.dradara.desktop.model.ThumbnailModel;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

/**
 * Despite its name, this list builds and holds ThumbnailModel items.
 */
public class ElementList extends ModelList {

    public ElementList() {
    }

    /**
     * Private, so only code in this class can build a list straight from a JDBC ResultSet; the set
     * goes to the ModelList constructor unchanged.
     */
    private ElementList(ResultSet set) throws SQLException {
        super(set);
    }

    private static ThumbnailModel createRecord() {
        return new ThumbnailModel();
    }

    private static ThumbnailModel[] createRecordArray(int length) {
        return new ThumbnailModel[length];
    }

    @Override
    protected Model[] createArray(int length) {
        // The runtime array type is ThumbnailModel[], so any other Model stored into it throws
        // ArrayStoreException.
        return new ThumbnailModel[length];
    }

    @Override
    protected Model create() {
        return new ThumbnailModel();
    }
}
