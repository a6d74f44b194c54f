/*
 * Maps slope sensors onto the sensors_slope table, where each row holds a sensor id plus two
 * elevation values, eleUp and eleDown. The provider base class calls insert and update with an
 * open connection, and these narrow the sensor to SlopeSensor before binding parameters. Deleting
 * a sensor also clears its stored data through a second provider, which is built on first use from
 * this table's connector.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SlopeSensor;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;

import com.dradara.desktop.model.ElevationSlope;
import com.dradara.desktop.model.Sensor;

public final class SlopeSensorTable extends SensorProvider {

	public static final String TABLE_NAME = "sensors_slope";
	/**
	 * Created lazily by getSlopeSensorDataDb and stays null until that first call.
	 */
	private SlopeDataDbProvider elevationTable;

	public SlopeSensorTable(DbConnector dbConnector) {
		super(dbConnector, TABLE_NAME);
	}

	public final SlopeDataDbProvider getSlopeSensorDataDb() {
		if (elevationTable == null) {
			elevationTable = new SlopeDataDbProvider(getDbConnector());
		}
		return elevationTable;
	}

	private void insertRow(Connection connection, SlopeSensor row) throws SQLException {
		PreparedStatement ps;
		// Parameters bind in the order id, eleUp, eleDown, and both elevations pass through
		// getZeroIfNull before binding.
		ps = connection.prepareStatement("INSERT INTO " + getTableName() + "(" + Sensor.sensorIdKey + ",eleUp,eleDown) VALUES (?,?,?) ");
		statementSetValue(ps, 1, ((ProjectItem) row).getId());
		statementSetValue(ps, 2, row.getEleUp().getZeroIfNull());
		statementSetValue(ps, 3, row.getEleDown().getZeroIfNull());
		ps.execute();
	}

	private static void updateRow(Connection connection, SlopeSensor row) throws SQLException {
		PreparedStatement ps;
		// Here the id is the last parameter, after the two elevation values, so the bind indices
		// differ from those in insertRow.
		ps = connection.prepareStatement(" UPDATE " + TABLE_NAME + " SET " + " eleUp=?,eleDown=? WHERE "
				+ Sensor.sensorIdKey + "=?");
		statementSetValue(ps, 1, row.getEleUp().getZeroIfNull());
		statementSetValue(ps, 2, row.getEleDown().getZeroIfNull());
		ps.setLong(3, ((ProjectItem) row).getId());
		ps.execute();
	}

	@Override
	public final void delete(com.dradara.project.model.Sensor meta) {
		// The sensor row is removed first, then its data rows through the lazily created data
		// provider.
		super.delete(meta);
		getSlopeSensorDataDb().deleteByMeasure(meta);
	}

	@Override
    protected final com.dradara.project.model.Sensor createAtom() {
        return newEntry();
    }

    private static ElevationSlope newEntry() {
        return new ElevationSlope();
    }

    @Override
    public final com.dradara.sensor.Sensor createSensor(SourceNode source) {
        return newSlopeRecord(source);
    }

    private static SlopeSensor newSlopeRecord(SourceNode source) {
        return new SlopeSensor(source);
    }

    @Override
    public final void insert(Connection connection, com.dradara.sensor.Sensor row) throws SQLException {
        // A sensor that is not a SlopeSensor fails this cast with ClassCastException before any
        // SQL is prepared.
        insertRow(connection, (SlopeSensor) row);
    }

    @Override
    public final void update(Connection connection, com.dradara.sensor.Sensor row) throws SQLException {
        updateRow(connection, (SlopeSensor) row);
    }
}
