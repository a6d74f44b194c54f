package com.dradara.sensor.db;

import com.dradara.sensor.CadencSensor;
import com.dradara.sensor.ProjectItem;

import com.dradara.sensor.list.CadenceAtomList;
import com.dradara.desktop.model.CadenceSensorModel;
import com.dradara.sdk.data.CadencSensorAtom;

import java.sql.ResultSet;
import java.sql.Statement;

import org.cydebex.core.db.DbConnector;

/**
 * DB access for cadence (pedal) sensor data records in the sensors_cadenc_data table.
 * Provides paginated loading and batch saving of CadencSensorAtom arrays for pedal sensor records.
 */
public final class CadenceSensorDao extends SensorDataDao {

    /**
     * Atom rows for cadence records; the table name keeps its short spelling and must match the
     * schema.
     */
    public static final String TABLE_NAME = "sensors_cadenc_data";

    public CadenceSensorDao(DbConnector db) {
        super(db, TABLE_NAME);
    }


    // ----------------------------------------------------------------------
    // Atom read operations
    // ----------------------------------------------------------------------


    /**
     * Find a single data atom by its database ID.
     */
    private CadencSensorAtom findAtom(long dataId) {
        String sql = " SELECT * FROM sensors_cadenc_data" +
                " WHERE " + CadenceSensorModel.dataIdKey + "=" + dataId +
                " LIMIT 1";

        // Null is returned when no row matches the id.
        CadenceSensorModel cnsData = new CadenceSensorModel();
        if (!fill(cnsData, sql)){
            return null;
        }
        return cnsData.getSensor();
    }

    /**
     * Load paginated data atoms for a given cadence sensor record at a specific zoom level.
     *
     * @param linkedEntity the cadence sensor record
     * @param zoom      target zoom level
     * @param first     starting row offset
     * @param limit     maximum rows to return
     * @return pedal sensor atom list ordered by timeRaw
     */
    private CadenceAtomList loadAtoms(CadencSensor linkedEntity, int zoom, int first, int limit) {
        CadenceAtomList list = new CadenceAtomList();

        // LIMIT offset, count: first 0 and limit 50 gives the first 50 atoms by timeRaw at that
        // zoom.
        String sql = " SELECT * FROM sensors_cadenc_data" +
                " WHERE " + CadenceSensorModel.sensorIdKey + "=" + ((ProjectItem) linkedEntity).getId() +
                 " AND zoom=" + zoom +
                " ORDER BY timeRaw LIMIT " + first + ", " + limit;

        // Each row is read into a fresh model, so no state carries over between rows.
        execute(cnt -> {
                Statement st = cnt.createStatement();
                ResultSet rs = st.executeQuery(sql);
                while (rs.next()) {
                    CadenceSensorModel item = new CadenceSensorModel();
                    item.read(rs);
                    list.add(item.getSensor());
                }

        });
        return list;
    }


    private static final String INSERT_QUERY =
            "INSERT INTO sensors_cadenc_data( " +
                    CadenceSensorModel.sensorIdKey + ",measureIndex,timeRaw,duration,zoom,counter,counterDelta,rpm,rpmDelta" +
                    ") VALUES (?,?,?,?,?,?,?,?,?)";

    /**
     * Batch insert in one transaction; a null or empty array writes nothing and null entries are
     * skipped.
     */
    public final void insertAtoms(CadencSensor entity, CadencSensorAtom[] atoms) {
        final long sensorId = ((ProjectItem) entity).getId();
        this.insertBatch(INSERT_QUERY, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            // Unlike the wheel and distance DAOs, the index is bound with setInt here.
            st.setInt(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4,  Long.valueOf(atom.duration));
            // new atoms are always written at zoom level 19
            statementSetValue(st, 5,  Integer.valueOf(19));
            statementSetValue(st, 6, Long.valueOf(atom.counter));
            statementSetValue(st, 7, Long.valueOf(atom.counterDelta));
            statementSetValue(st, 8, Double.valueOf(atom.rpm));
            statementSetValue(st, 9, Double.valueOf(atom.rpmDelta));
        });
    }


}
