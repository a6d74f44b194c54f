package com.dradara.sensor.db;

import com.dradara.sensor.CameraStats;
import com.dradara.sensor.ProjectItem;

import com.dradara.desktop.model.ElementSourceModel;
import com.dradara.desktop.model.MediaFile;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

/**
 * Abstract base for DB Layer Tables that store metadata for elements
 * associated with a source record.
 */
public abstract class ElementSourceDao extends DbProvider {

    /**
     * SQL table name supplied by the concrete subclass constructor.
     */
    private final String tableName;

    /**
     * The table name is joined into SQL text unescaped, so it must be a fixed, trusted identifier
     * from the subclass.
     */
    protected ElementSourceDao(DbConnector db, String tableName) {
        super(db);
        this.tableName = tableName;
    }

    private String getTableName() {
        return tableName;
    }

    /**
     * Build the SELECT for the row keyed by the local id of the element source.
     */
    private String selectByLocalId(ElementSourceModel w) {
        // One row per source: the lookup is by source id and only the first match is read.
        return " SELECT * " +
                " FROM " + tableName +
                " WHERE  " + MediaFile.SOURCE_ID + "=" + w.getLocalId() +
                " LIMIT 1";
    }

    /**
     * Fill element meta using an existing connection.
     */
    public final void loadRecord(Connection cnt, ElementSourceModel w) {
        // Uses the caller's connection so it can run inside the caller's current work.
        this.fill(cnt, w, this.selectByLocalId(w));
    }

    /**
     * Fill element meta using a new connection.
     */
    private void fillRecord(ElementSourceModel w) {
        this.fill(w, this.selectByLocalId(w));
    }

    /**
     * Save the zooms value of the source in one UPSERT (INSERT OR REPLACE).
     */
    private void saveZooms(CameraStats source) {
        // INSERT OR REPLACE deletes and rewrites the whole row, so columns not listed here,
        // including elementCount, are reset to their defaults.
        execute(cnt -> {
            PreparedStatement pst = cnt.prepareStatement(
                    " INSERT OR REPLACE INTO " + tableName +
                    " ( " + ElementSourceModel.SOURCE_ID +
                    ",zooms) VALUES (?,?)"
            );
            pst.setLong(1, ((ProjectItem) source).getId());
            statementSetValue(pst, 2, source.getZooms().get());
            pst.execute();
        });
    }

    /**
     * Save both elementCount and zooms in one UPSERT (INSERT OR REPLACE),
     * so the row is created if it does not exist yet.
     */
    public final void saveSummary(CameraStats source) {
        // Writing both columns together keeps elementCount and zooms from the same source state;
        // any other column is reset by the replace.
        execute(cnt -> {
            PreparedStatement pst = cnt.prepareStatement(
                    " INSERT OR REPLACE INTO " + tableName +
                    " ( " + ElementSourceModel.SOURCE_ID +
                    ",elementCount,zooms) VALUES (?,?,?)"
            );
            // The source's database id is the key, so it must already be saved and carry an id.
            pst.setLong(1, ((ProjectItem) source).getId());
            statementSetValue(pst, 2, source.getTotalPoints().get());
            statementSetValue(pst, 3, source.getZooms().get());
            pst.execute();
        });
    }
}
