package com.dradara.sensor.db;

import com.dradara.desktop.model.ElectricData;
import com.dradara.sdk.data.ElectricSensorAtom;
import com.dradara.sensor.ElectricSensor;
import com.dradara.sensor.list.ElectricAtomList;

import java.sql.ResultSet;

import org.cydebex.core.db.DbConnector;

/**
 * Stores the per-atom rows of electric sensors (voltage,current,power,voltageDelta,currentDelta,powerDelta).
 */
public class ElectricDataDb extends SensorAtomDb {

    public static final String TABLE_NAME = "sensors_electric_data";

    public ElectricDataDb(DbConnector db) {
        super(db, TABLE_NAME);
    }

    private static final String INSERT_SQL = "INSERT INTO " + TABLE_NAME + "( " + ElectricData.sensorIdKey
            + ",measureIndex,timeRaw,duration,zoom,voltage,current,power,voltageDelta,currentDelta,powerDelta) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * New atoms are stored at zoom 19, all in one transaction.
     */
    public final void saveAtoms(ElectricSensor sensor, ElectricSensorAtom[] atoms) {
        final long sensorId = sensor.getId();
        batchInsert(INSERT_SQL, atoms, (st, atom) -> {
            st.setLong(1, sensorId);
            st.setLong(2, atom.index);
            st.setLong(3, atom.timeRaw);
            statementSetValue(st, 4, atom.duration);
            statementSetValue(st, 5, 19);
            statementSetValue(st, 6, atom.voltage);
            statementSetValue(st, 7, atom.current);
            statementSetValue(st, 8, atom.power);
            statementSetValue(st, 9, atom.voltageDelta);
            statementSetValue(st, 10, atom.currentDelta);
            statementSetValue(st, 11, atom.powerDelta);
        });
    }

    /**
     * A page of atoms of the zoom in timeRaw order.
     */
    public final ElectricAtomList queryAtoms(ElectricSensor sensor, int zoom, int offset, int limit) {
        ElectricAtomList list = new ElectricAtomList();
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE " + zoomFilter(sensor, zoom)
                + " ORDER BY timeRaw LIMIT " + offset + ", " + limit;
        execute(cn -> {
            ResultSet rs = cn.createStatement().executeQuery(sql);
            while (rs.next()) {
                ElectricData row = new ElectricData();
                row.read(rs);
                list.add(row.getSensor());
            }
        });
        return list;
    }

    /**
     * The atom with the given data id, or null.
     */
    public final ElectricSensorAtom findAtom(long atomId) {
        ElectricSensorAtom[] atom = {null};
        execute(cn -> {
            java.sql.PreparedStatement ps = cn.prepareStatement("SELECT * FROM " + TABLE_NAME + " WHERE " + ElectricData.dataIdKey + "=?");
            ps.setLong(1, atomId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                ElectricData row = new ElectricData();
                row.read(rs);
                atom[0] = row.getSensor();
            }
        });
        return atom[0];
    }
}
