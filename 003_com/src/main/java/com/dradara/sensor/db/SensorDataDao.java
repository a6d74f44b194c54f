package com.dradara.sensor.db;

import com.dradara.sensor.GeoSensor;
import com.dradara.sensor.ProjectItem;

import com.dradara.geo.state.ZoomLevel;
import com.dradara.desktop.model.Sensor;
import com.dradara.desktop.model.SensorData;
import com.dradara.sdk.data.SensorAtom;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

/**
 * Abstract base for DB Layer sensor atom-data tables.
 * Provides shared delete, count and atom-finder operations parameterised by table name.
 */
public abstract class SensorDataDao extends DbProvider {

    /**
     * Each concrete DAO binds one table; every query here uses this name unescaped.
     */
    private final String tableName;

    protected SensorDataDao(DbConnector db, String tableName) {
        super(db);
        this.tableName = tableName;
    }

    protected final String getTableName() {
        return tableName;
    }

    private static void noOp() {
    }

    /**
     * Binds one item's values; an SQLException thrown here rolls back the whole batch.
     */
    protected interface StatementBinder<P> {
        void bind(PreparedStatement st, P item) throws SQLException;
    }

    /**
     * Removes every atom of a sensor at all zoom levels, matched by its local id.
     */
    public final void deleteByLocalId(Sensor sensor) {
        execute(cnt -> {
            PreparedStatement st = cnt.prepareStatement(
                    " DELETE FROM " + tableName + " WHERE " + Sensor.sensorIdKey + "=?");
            st.setLong(1, sensor.getLocalId());
            st.execute();
        });
    }

    private void deleteAtom(SensorAtom atom) {
        execute(cnt -> {
            PreparedStatement st = cnt.prepareStatement(
                    " DELETE FROM " + tableName + " WHERE " + SensorData.dataIdKey + "=?");
            st.setLong(1, atom.id);
            st.execute();
        });
    }



    /**
     * Delete all atoms for a given record at a specific zoom level.
     *
     * @param linkedEntity the record whose atoms are deleted
     * @param zoom  target zoom level
     */
    public final void deleteByZoom(GeoSensor linkedEntity, ZoomLevel zoom) {
        // Leaves other zoom levels untouched, so a single zoom can be rebuilt on its own.
        execute(cnt -> {
            PreparedStatement st = cnt.prepareStatement(
                    " DELETE FROM " + tableName +
                            " WHERE " + SensorData.sensorIdKey + "=? AND zoom=?");
            st.setLong(1, ((ProjectItem) linkedEntity).getId());
            st.setLong(2, zoom.getZoom());
            st.execute();
        });
    }




    // =========================================================================
    // Navigation helpers shared across all sensor data tables
    // =========================================================================

    /**
     * Build the common "sensor + zoom" WHERE fragment.
     */
    protected static String zoomCondition(com.dradara.sensor.Sensor record, int zoom) {
        // Ids and zoom are numbers joined into SQL text; for example id 7 and zoom 19 give sensor
        // id key=7 AND zoom=19.
        return SensorData.sensorIdKey + "=" + ((ProjectItem) record).getId() + " AND zoom=" + zoom;
    }


    /**
     * Return the data atom ID whose time span [timeRaw, timeRaw+duration)
     * contains {@code time}.  Returns 0 if not found.
     *
     * @param record     the sensor record
     * @param time       time value compared with timeRaw
     * @param zoom       zoom level
     */
    private long findAtomIdAt(com.dradara.sensor.Sensor record, long time, int zoom) {
        // The span is half-open: an atom with timeRaw 100 and duration 10 holds times 100 to 109
        // but not 110.
        String sql = " SELECT " + SensorData.dataIdKey +
                " FROM " + tableName +
                " WHERE " + SensorData.sensorIdKey + "=" + ((ProjectItem) record).getId() +
                " AND zoom=" + zoom +
                " AND timeRaw<=" + time +
                " AND " + time + "<(timeRaw+duration)" +
                " LIMIT 1";
        CellList cells = executeRow(sql);
        String idStr = cells == null ? null : cells.getValue(SensorData.dataIdKey);
        // 0 stands for not found, so a real row id of 0 cannot be told apart from a miss.
        if (idStr == null || idStr.isEmpty()) {
            return 0;
        }
        return Long.parseLong(idStr);
    }


    /**
     * Return the ID of the atom at the given zoom level that follows
     * ({@code pointer} > 0) or precedes, by timeRaw, the atom with ID {@code dataId}.
     * Returns 0 if not found.
     */
    private long findNeighborTime(com.dradara.sensor.Sensor record, long dataId, int pointer, int zoom) {
        // The current atom's time is read first because the neighbour is chosen by time, not by
        // id.
        String sql = " SELECT timeRaw FROM " + tableName +
                " WHERE " + SensorData.dataIdKey + "=" + dataId +
                " LIMIT 1";
        CellList cells = executeRow(sql);
        String tStr = cells == null ? null : cells.getValue("timeRaw");
        if (tStr == null || tStr.isEmpty()) {
            return 0;
        }
        long currentTime = Long.parseLong(tStr);

        // A pointer of 0 or less looks backwards; only positive values look forward.
        String op  = pointer > 0 ? ">" : "<";
        String ord = pointer > 0 ? "ASC" : "DESC";

        // The comparison is strict, so atoms sharing the current timeRaw are skipped in both
        // directions.
        String neighborSql =
                " SELECT " + SensorData.dataIdKey +
                " FROM " + tableName +
                " WHERE " + SensorData.sensorIdKey + "=" + ((ProjectItem) record).getId() +
                " AND zoom=" + zoom +
                " AND timeRaw" + op + currentTime +
                " ORDER BY timeRaw " + ord +
                " LIMIT 1";

        CellList nCells = executeRow(neighborSql);
        String nIdStr = nCells == null ? null : nCells.getValue(SensorData.dataIdKey);
        if (nIdStr == null || nIdStr.isEmpty()) {
            return 0;
        }
        return Long.parseLong(nIdStr);
    }

    /**
     * Count the number of data atoms stored for a record at a specific zoom level.
     */
    public final int countAtoms(GeoSensor linkedEntity, int zoom) {
        // A zoom missing from the record's zoom set returns 0 without querying the table.
        if (!((com.dradara.sensor.Sensor) linkedEntity).getZooms().hasBit(zoom)){
            return 0;
        }
        String sql = " SELECT COUNT(*) as cnt " +
                " FROM " + tableName +
                " WHERE " + zoomCondition((com.dradara.sensor.Sensor) linkedEntity, zoom);
        // Unlike the other lookups, executeRow's result is not checked for null here.
        String sCount = executeRow(sql).getValue("cnt");
        if (sCount == null || sCount.length() == 0) {
            return 0;
        }
        return Integer.parseInt(sCount);
    }


    /**
     * Execute {@code prepareSql} as a prepared statement once per non-null item,
     * calling {@code onRow} to bind its values. All rows are sent as one batch
     * inside a single database transaction and committed together.
     * A single failed row (e.g. a constraint violation) aborts the entire batch.
     *
     * @param prepareSql prepared-statement SQL
     * @param items      items to insert; null entries are skipped
     * @param onRow      binds one item's parameters into the statement
     * @param <P>        item type
     */
    protected final <P> void insertBatch(String prepareSql, P[] items, StatementBinder<P> onRow) {
        // A null or empty array returns before any connection work.
        if (items == null || items.length == 0){
            return;
        }
        execute(cnt -> {
            // The caller's auto-commit mode is saved so the finally block can restore it whether
            // the batch succeeded or failed.
            boolean autoCommit = cnt.getAutoCommit();
            cnt.setAutoCommit(false);
            try {
                try (PreparedStatement st = cnt.prepareStatement(prepareSql)) {
                    int batchCount = 0;
                    for (P item : items) {
                        if (item == null) {
                            continue;
                        }
                        onRow.bind(st, item);
                        st.addBatch();
                        batchCount++;
                    }
                    // executeBatch is skipped when every item was null, but commit still runs.
                    if (batchCount > 0) {
                        st.executeBatch();
                    }
                    // one commit for the whole save batch
                    cnt.commit();
                } catch (SQLException e) {
                    // A rollback failure is attached to the original error, so the first cause is
                    // the one thrown.
                    try {
                        cnt.rollback();
                    } catch (SQLException re) {
                        e.addSuppressed(re);
                    }
                    throw e;
                }
            } finally {
                // A failure to restore auto-commit is ignored so it cannot hide the batch result.
                try {
                    cnt.setAutoCommit(autoCommit);
                } catch (SQLException ignored) {
                }
            }
        });
    }



}
