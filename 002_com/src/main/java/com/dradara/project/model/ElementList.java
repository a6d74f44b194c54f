package com.dradara.project.model;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

/**
 * Despite its name, this list builds and holds ThumbnailRecord items.
 */
public class ElementList extends ModelList {

    public ElementList() {
    }

    private ElementList(ResultSet set) throws SQLException {
        super(set);
    }

    private static ThumbnailRecord createRecord() {
        return new ThumbnailRecord();
    }

    private static ThumbnailRecord[] createRecordArray(int length) {
        return new ThumbnailRecord[length];
    }

    @Override
    protected Model[] createArray(int length) {
        return new ThumbnailRecord[length];
    }

    @Override
    protected Model create() {
        return new ThumbnailRecord();
    }
}
