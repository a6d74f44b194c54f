/*
 * Provides the storage shared by every per-sample sensor table, where each row carries a
 * measurement id, a zoom, a timeRaw start and a duration. Subclasses pass in their table name and
 * insert through batchInsert, supplying a Binder that fills one row. The query methods read single
 * values through executeRow, parse them as numbers and return 0 when nothing is found. Time
 * lookups treat each atom as covering the half-open span from timeRaw up to timeRaw plus duration.
 */
package com.dradara.sensor.db;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.desktop.model.SensorData;
import com.dradara.sdk.data.SensorAtom;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

/**
 * Common database table structure for sensor atoms
 */
public abstract class SensorAtomDb extends DbProvider {

    /**
     * Set once by the subclass constructor; every SQL statement here uses it.
     */
    private final String tableName;

    protected SensorAtomDb(DbConnector dbConnectorLib, String tableName) {
        super(dbConnectorLib);
        this.tableName = tableName;
    }

    protected final String getTableName() {
        return tableName;
    }

    /**
     * Binds the placeholders for one item; an SQLException thrown here makes batchInsert roll back
     * the whole batch.
     */
    protected interface Binder<T> {
        void bind(PreparedStatement st, T item) throws SQLException;
    }

    protected final <T> void batchInsert(
            String insertSql,
            T[] items,
            Binder<T> binder
    ) {
        // A null or empty array returns before any connection work is done.
        if (items == null || items.length == 0) {
            return;
        }

        execute(cn -> {

            // The previous mode is saved so the finally block can return the connection in the
            // state it arrived in.
            boolean prevAutoCommit = cn.getAutoCommit();
            // Turning autocommit off makes the whole array one transaction, so either every row is
            // stored or, after a rollback, none is.
            cn.setAutoCommit(false);

            try (PreparedStatement st = cn.prepareStatement(insertSql)) {

                int count = 0;

                for (T item : items) {

                    // Null elements are skipped: for [a, null, b] two rows are bound and count is
                    // 2.
                    if (item == null) {
                        continue;
                    }

                    binder.bind(st, item);

                    st.addBatch();
                    count++;
                }

                // If every element was null, count stays 0 and no batch is executed; the commit
                // then has no rows to write.
                if (count > 0) {
                    st.executeBatch();
                }

                cn.commit();

            } catch (SQLException e) {

                // The rollback is attempted first; if it fails too, its exception is attached as
                // suppressed so the original failure is still the one thrown.
                try {
                    cn.rollback();
                } catch (SQLException rollbackEx) {
                    e.addSuppressed(rollbackEx);
                }

                throw e;

            } finally {

                // Restoring the mode is best effort: a failure here is swallowed so it neither
                // hides the original exception nor turns a successful insert into an error.
                try {
                    cn.setAutoCommit(prevAutoCommit);
                } catch (SQLException ignored) {
                    // ignore
                }
            }
        });
    }

    /**
     * Removes the rows of every zoom level whose idColumn equals measure.getLocalId().
     */
    public final void deleteByMeasure(final com.dradara.project.model.Sensor measure) {
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement("" +
                    " DELETE FROM " + getTableName() +
                    " WHERE " + com.dradara.project.model.Sensor.idColumn + "=?");
            pst.setLong(1, measure.getLocalId());
            pst.execute();
        });
    }

    private void deleteByAtomId(final SensorAtom atom) {
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement("" +
                    " DELETE FROM " + getTableName() +
                    " WHERE " + SensorData.dataIdKey + "=?");
            pst.setLong(1, atom.id);
            pst.execute();
        });
    }

    /**
     * Removes only the rows of one measurement at one zoom, using the measurement's ProjectItem id
     * and zoom.getZoom().
     */
    public final void deleteZoom(GeoSensor measure, ZoomLevel zoom) {
        execute(cn -> {
            PreparedStatement pst = cn.prepareStatement("" +
                    " DELETE FROM " + getTableName() +
                    " WHERE " + SensorData.sensorIdKey + "=?"
                    + " AND zoom=?"
            );
            pst.setLong(1, ((ProjectItem) measure).getId());
            pst.setLong(2, zoom.getZoom());
            pst.execute();
        });
    }

    /**
     * Shared WHERE fragment: for measure id 7 and zoom 19 it yields sensorIdKey=7 AND zoom=19.
     */
    protected static String zoomFilter(Sensor measure, int zoom) {
        return SensorData.sensorIdKey + "=" + ((ProjectItem) measure).getId() + " AND zoom=" + zoom;
    }

    /**
     * Finds the atom whose span contains the given time. For timeRaw 1000 and duration 500, time
     * 1499 matches and 1500 does not. Returns 0 when no row or an empty value comes back.
     */
    public final long findAtomIdAt(Sensor measure, long atomTimeRaw, int zoom) {

        final String sql = " SELECT "
                + SensorData.dataIdKey
                + " FROM " + getTableName()
                + " WHERE "
                + SensorData.sensorIdKey + "=" + ((ProjectItem) measure).getId()
                + " AND zoom=" + zoom
                + " AND timeRaw<=" + atomTimeRaw + " AND " + atomTimeRaw + "<(timeRaw+duration)"
                + " LIMIT 1";

        CellList row = executeRow(sql);
        String sAtomId = row == null ? null : row.getValue(SensorData.dataIdKey);
        if (sAtomId == null || sAtomId.isEmpty()) {
            return 0;
        }
        return Long.parseLong(sAtomId);
    }

    /**
     * Returns the data id of the nearest atom before or after a reference atom, not a time. The
     * reference timeRaw is read by atom id alone, across all zooms. A positive dir searches for a
     * strictly later timeRaw in ascending order; zero or negative searches for a strictly earlier
     * one in descending order. With atoms at 100, 200 and 300 and the reference at 200, dir 1
     * gives the id at 300 and dir -1 the id at 100; with no reference or no neighbour the result
     * is 0.
     */
    public final long findNeighbourTime(Sensor measure, long atomId, int dir, int zoom) {
        final String sqlRef = " SELECT timeRaw FROM " + getTableName() + " WHERE " + SensorData.dataIdKey + "=" + atomId + " LIMIT 1";
        CellList rowRef = executeRow(sqlRef);

        String sAtomTimeRaw = rowRef == null ? null : rowRef.getValue("timeRaw");
        if (sAtomTimeRaw == null || sAtomTimeRaw.isEmpty()) {
            return 0;
        }
        final long atomTimeRaw = Long.parseLong(sAtomTimeRaw);

        String oper = dir > 0 ? ">" : "<";
        String asc = dir > 0 ? "ASC" : "DESC";

        final String sql = " SELECT "
                + SensorData.dataIdKey
                + " FROM " + getTableName()
                + " WHERE "
                + SensorData.sensorIdKey + "=" + ((ProjectItem) measure).getId()
                + " AND zoom=" + zoom
                + " AND timeRaw" + oper + atomTimeRaw
                + " ORDER BY timeRaw " + asc
                + " LIMIT 1";

        CellList rowAtom = executeRow(sql);
        String sAtomId = rowAtom == null ? null : rowAtom.getValue(SensorData.dataIdKey);
        if (sAtomId == null || sAtomId.isEmpty()) {
            return 0;
        }
        return Long.parseLong(sAtomId);
    }

    public final int countAtoms(Sensor measure, int zoom) {
        // The measurement's zoom bitmask is checked first, so a zoom not flagged there returns 0
        // without querying the table.
        if (!measure.getZooms().hasBit(zoom)) {
            return 0;
        }

        final String sql = " SELECT COUNT(*) as cnt "
                + " FROM " + getTableName()
                + " WHERE " + zoomFilter(measure, zoom);

        CellList list = executeRow(sql);
        // The count arrives as text under the alias cnt and is parsed as an int; a null or empty
        // value counts as 0.
        String scnt = list.getValue("cnt");
        if (scnt == null || scnt.length() == 0) {
            return 0;
        }
        return Integer.parseInt(scnt);
    }

}
