/*
 * Keeps one statistics row per camera source in a table named by the subclass, keyed by the source
 * id column. fillRow loads that row into a ZoomSource using a connection the caller already holds.
 * saveStats writes the total point count and the zoom set in one INSERT OR REPLACE, keyed by the
 * stats object's ProjectItem id. Every table given to a subclass needs the source id, elementCount
 * and zooms columns that this SQL names.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.CameraStats;
import com.dradara.sensor.ProjectItem;
import com.dradara.project.model.Source;
import com.dradara.project.model.ZoomSource;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

public abstract class CameraStatsDb extends DbProvider {

    /**
     * Fixed at construction, so one class body serves any table with the same layout.
     */
    private final String tableName;

    protected CameraStatsDb(DbConnector connector, String tableName) {
        super(connector);
        this.tableName = tableName;
    }

    private String getTableName() {
        return tableName;
    }

    /**
     * Keyed on getLocalId of the source; LIMIT 1 keeps at most one row.
     */
    private String selectLocalIdSql(ZoomSource source) {
        return " SELECT * "
                + " FROM " + getTableName()
                + " WHERE  " + Source.sourceIdColumn + "=" + source.getLocalId()
                + " LIMIT 1";

    }

    /**
     * Takes the caller's Connection, unlike saveStats, which obtains its connection through
     * execute.
     */
    public final void fillRow(Connection cn, ZoomSource atom) {
        fill(cn, atom, selectLocalIdSql(atom));
    }

    private void loadRow(ZoomSource atom) {
        fill(atom, selectLocalIdSql(atom));
    }

    private void saveZooms(CameraStats stats) {
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement("" +
                    " INSERT OR REPLACE INTO " + getTableName() +
                    " ( " + ZoomSource.sourceIdColumn + ",zooms" +
                    ") VALUES (?,?)");
            pst.setLong(1, ((ProjectItem) stats).getId());
            statementSetValue(pst, 2, stats.getZooms().get());
            pst.execute();
        });
    }

    public final void saveStats(CameraStats stats) {
        execute(cn -> {
            // With INSERT OR REPLACE, a row that clashes on a unique key is deleted and written
            // again, so columns not listed here take their defaults in the new row.
            PreparedStatement pst = cn.prepareStatement("" +
                    " INSERT OR REPLACE INTO " + getTableName() +
                    " ( " + ZoomSource.sourceIdColumn + ",elementCount,zooms" +
                    ") VALUES (?,?,?)");
            // stats must also be a ProjectItem for this cast; its id becomes the row key.
            pst.setLong(1, ((ProjectItem) stats).getId());
            statementSetValue(pst, 2, stats.getTotalPoints().get());
            statementSetValue(pst, 3, stats.getZooms().get());
            pst.execute();
        });
    }

}
