/*
 * Common base for sensor providers: each subclass passes its table name and supplies factories for
 * its sensor type S and model atom type M. Delete and load work on that table by the model's local
 * id, matched against the project Sensor model's idColumn. Insert and update do nothing unless a
 * subclass overrides them.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;

public abstract class SensorProvider<S extends Sensor, M extends com.dradara.project.model.Sensor> extends DbProvider {

    private final String tableName;

    protected SensorProvider(DbConnector db, String tn) {
        super(db);
        tableName = tn;
    }

    protected final String getTableName() {
        return tableName;
    }

    protected abstract M createAtom();

    public abstract S createSensor(SourceNode source);

    /**
     * Does nothing here; a subclass that stores extra columns, such as the geo bounds, overrides
     * it with its own statement on the caller's connection.
     */
    public void insert(Connection connection, S sensor) throws SQLException {
    }

    public void update(Connection connection, S sensor) throws SQLException {
    }

    public void delete(com.dradara.project.model.Sensor atom) {
        // Deletes the rows whose id equals the atom's local id. Subclass overrides call this first
        // and then clear their data tables.
        execute(
                connection -> {
                    PreparedStatement ps = connection.prepareStatement(""
                            .concat(" DELETE FROM ").concat(tableName)
                            .concat(" WHERE ").concat(com.dradara.project.model.Sensor.idColumn).concat("=?")
                    );
                    ps.setLong(1, atom.getLocalId());
                    ps.execute();
                });
    }

    private String buildSelectQuery(long sensorId) {
        return " SELECT *  FROM " + tableName
                + " WHERE  " + com.dradara.project.model.Sensor.idColumn + "=" + sensorId
                + " LIMIT 1";
    }

    /**
     * Uses the caller's connection instead of execute, and returns fill's result for the
     * single-row query on this provider's table.
     */
    public final boolean load(Connection connection, com.dradara.project.model.Sensor atom) {
        long localId = atom.getLocalId();

        String query = new StringBuilder()
                .append(" SELECT *  FROM ").append(tableName)
                .append(" WHERE  ").append(com.dradara.project.model.Sensor.idColumn).append("=").append(localId)
                .append(" LIMIT 1")
                .toString();

        if(atom instanceof com.dradara.desktop.model.DistanceSensor){
            com.dradara.desktop.model.DistanceSensor distAtom = (com.dradara.desktop.model.DistanceSensor) atom;
        }

        return fill(connection, atom, query);
    }

    private static Sensor createEmpty() {
        return null;
    }
}
