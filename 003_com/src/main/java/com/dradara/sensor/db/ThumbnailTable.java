/*
 * Keeps a thumbnail image per media source in the thumbnails table. Lookups select the first row
 * whose source id matches, taken either from a project item id or from a MediaFile's own id
 * attribute, and return null when fill reads nothing. save stamps the created and updated times,
 * then inserts or updates depending on whether the model is new.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.FileSource;
import com.dradara.sensor.ProjectItem;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.ThumbnailModel;
import com.dradara.desktop.model.ThumbnailModelList;

import java.sql.PreparedStatement;
import java.util.Calendar;

import org.cydebex.core.db.DbProvider;

public final class ThumbnailTable extends DbProvider {

    public static final String TABLE_NAME = "thumbnails";

    public ThumbnailTable(SqliteConnector dbconnector) {
        super(dbconnector);
    }

    public final ThumbnailModel findByOwner(FileSource owner) {
        final String sql = ""
                + " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE  " + MediaFile.SOURCE_ID + "=" + ((ProjectItem) owner).getId()
                + " LIMIT 1";
        final ThumbnailModel model = new ThumbnailModel();
        if (!fill(model, sql)) {
            return null;
        }
        return model;
    }

    private ThumbnailModel findByKey(MediaFile source) {
        // For a source still marked new, the lookup is skipped and null returned without running a
        // query.
        if (source.isNew()) {
            return null;
        }
        final String sql = ""
                + " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE  " + MediaFile.SOURCE_ID + "=" + source.attrId().getLocalId()
                + " LIMIT 1";
        final ThumbnailModel model = new ThumbnailModel();
        if (!fill(model, sql)) {
            return null;
        }
        return model;
    }

    private ThumbnailModelList loadAll() {
        // The list is created here, so when no rows are read it is returned empty rather than
        // null.
        final ThumbnailModelList list = new ThumbnailModelList();
        fill(list, " SELECT * "
                + " FROM " + TABLE_NAME);
        return list;
    }

    public final void save(ThumbnailModel thumbnail) {
        execute(connection -> {

            // The created time is set only on a save that finds it unset, while the updated time
            // is refreshed on every save.
            if (thumbnail.attrTimed().attrCreated().isNull()) {
                thumbnail.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            thumbnail.attrTimed().attrUpdated().set(Calendar.getInstance());

            String sql;
            // Both statements list the same five columns in the same order, so the bindings below
            // serve either one.
            if (thumbnail.isNew()) {
                sql = "INSERT INTO " + TABLE_NAME + "("
                        + ThumbnailModel.SOURCE_ATTR
                        + ",imageData"
                        + ",unfinished"
                        + "," + ThumbnailModel.CREATED_KEY
                        + "," + ThumbnailModel.UPDATED_KEY
                        + ") VALUES (?,?,?,?,?) ";
            } else {
                sql = " UPDATE " + TABLE_NAME + " SET "
                        + " " + ThumbnailModel.SOURCE_ATTR + "=?"
                        + ",imageData=?"
                        + ",unfinished=?"
                        + "," + ThumbnailModel.CREATED_KEY + "=?"
                        + "," + ThumbnailModel.UPDATED_KEY + "=?"
                        + " WHERE " + ThumbnailModel.THUMBNAIL_ID + "=?";
            }
            PreparedStatement st = connection.prepareStatement(sql);
            st.setLong(1, thumbnail.getSourceAttr().getLocalId());
            statementSetValue(st, 2, thumbnail.getImageDataAttr().get());
            statementSetValue(st, 3, thumbnail.getUnfinishedAttr());
            statementSetValue(st, 4, thumbnail.attrTimed().attrCreated().get());
            statementSetValue(st, 5, thumbnail.attrTimed().attrUpdated().get());
            // Only the UPDATE has a sixth placeholder, the thumbnail id in its WHERE clause.
            if (!thumbnail.isNew()) {
                st.setLong(6, thumbnail.attrId().getLocalId());
            }
            st.execute();
        });
    }
}
