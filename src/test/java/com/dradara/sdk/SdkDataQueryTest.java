/*
 * Tests the SDK's data layer against SQLite files in a temp directory. Typed SensorDataManager
 * lookups by time are checked for interpolation, for time-range caching and for last-row lookup.
 * String templates run through DataManager are checked with and without a parameter cache. A
 * property's where clause containing OR is checked to stay on the queried sensor. Plugin-database
 * rows are checked to map onto boxed and primitive fields. Each test builds its own table through
 * speedTable and changes the data between queries through sql, to tell cached results from fresh
 * ones.
 */
package com.dradara.sdk;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.plugin.db.SqlPluginDatabase;
import com.dradara.sdk.data.SpeedSensorAtom;
import com.dradara.sdk.db.DataCacheRule;
import com.dradara.sdk.db.DataManager;
import com.dradara.sdk.db.DataParams;
import com.dradara.sdk.db.SensorData;
import com.dradara.sdk.db.SensorDataManager;
import com.dradara.sdk.properties.SpeedAtomProperty;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SdkDataQueryTest {

    @Test
    void templatesRunWithParamsMapOntoAtomsAndCacheByRule(@TempDir Path dir) {
        DbProvider db = speedTable(dir);
        // Columns follow the table order: id, sensor, index, time, duration, speed, speedDelta.
        // Row 1 spans times 1000 to 2000 with speed 10000 and delta 2000.
        sql(db, "INSERT INTO sensors_speed_data VALUES (1, 7, 0, 1000, 1000, 10000, 2000), (2, 7, 1, 2000, 1000, 12000, 0)");

        SensorDataManager<SpeedSensorAtom> byTime = new SensorDataManager.Builder<>("byTime", SpeedSensorAtom.class)
                .table("sensors_speed_data").byTime().build();
        SpeedSensorAtom atom = byTime.queryAtom(7, 1500, db);
        assertEquals(1, atom.id);
        // The atom carries the queried time, and its speed is expected to be 10000 + 2000 ×
        // 500/1000 = 11000.
        assertEquals(1500, atom.timeRaw);
        assertEquals(11000, atom.speed);

        sql(db, "DELETE FROM sensors_speed_data WHERE data_id = 1");
        // Row 1 is gone, yet 1250 is still answered as 10000 + 2000 × 250/1000 = 10500, so no
        // query ran.
        assertEquals(10500, byTime.queryAtom(7, 1250, db).speed, "served from the cached time range");
        // Time 2500 falls in row 2 (2000 to 3000), whose measureIndex is 1.
        assertEquals(1, byTime.queryAtom(7, 2500, db).index, "outside the range the query runs again");

        // {sensorId} and {min} are filled from the DataParams keys with the same names.
        String fast = "SELECT timeRaw, duration, speed FROM sensors_speed_data WHERE sensor_id = {sensorId} AND speed >= {min}";
        DataManager byParams = new DataManager.Builder("fast").sql(fast).cache(DataCacheRule.byParams()).build();
        DataManager uncached = new DataManager.Builder("fast").sql(fast).build();
        SensorData row = (SensorData) byParams.query(DataParams.of("sensorId", 7L).set("min", 11000), db);
        // The timeRaw column is read back as the row's time field.
        assertEquals(2000, row.time);
        assertEquals(12000, row.getInt("speed"));
        assertNotNull(uncached.query(DataParams.of("sensorId", 7L).set("min", 11000), db));

        sql(db, "DELETE FROM sensors_speed_data");
        // Same params return the very same cached object even though the table is now empty.
        assertSame(row, byParams.query(DataParams.of("sensorId", 7L).set("min", 11000), db));
        // Different params miss the cache, and an empty result gives null.
        assertNull(byParams.query(DataParams.of("sensorId", 7L).set("min", 0), db));
        assertNull(uncached.query(DataParams.of("sensorId", 7L).set("min", 11000), db));
    }

    @Test
    void whereWithOrStaysOnTheQueriedSensor(@TempDir Path dir) {
        DbProvider db = speedTable(dir);
        // Sensor 8's row has speed 30000, which matches the OR branch, so it leaks into any query
        // that does not bind the whole clause.
        sql(db, "INSERT INTO sensors_speed_data VALUES (1, 7, 0, 1000, 1000, 10000, 0), (2, 8, 0, 5000, 1000, 30000, 0)");
        String slowOrFast = "speed < 11000 OR speed > 20000";
        SpeedAtomProperty speed = new SpeedAtomProperty();
        speed.setDbProvider(db);
        speed.query("slowOrFast").where(slowOrFast).cache(DataCacheRule.none()).buildList();
        speed.aggregate("max").select("MAX(speed) AS speed").where(slowOrFast).build();

        List<SpeedSensorAtom> rows = speed.queryList("slowOrFast", DataParams.of("sensorId", 7L));
        // Only sensor 7's row is expected, so the sensor filter must cover both OR branches.
        assertEquals(List.of(10000), rows.stream().map(r -> r.speed).toList());
        // A MAX of 10000 rather than 30000 shows the aggregate keeps to sensor 7.
        assertEquals(10000, speed.queryItem("max", DataParams.of("sensorId", 7L)).getInt("speed"));
        SensorDataManager<SpeedSensorAtom> last = new SensorDataManager.Builder<>("last", SpeedSensorAtom.class)
                .table("sensors_speed_data").where(slowOrFast).last().build();
        // Sensor 8's row at 5000 is later but is skipped, so the result is sensor 7's last row.
        assertEquals(10000, last.queryAtom(7, 6000, db).speed);
    }

    /**
     * Columns are mapped onto these public fields by name, with boxed and primitive types mixed.
     */
    public static class Row { public Long id; public Integer n; public Double d; public Boolean b; public long p; }

    @Test
    void pluginQueryMapsRowsOntoBoxedAndPrimitiveFields(@TempDir Path dir) {
        SqlPluginDatabase db = new SqlPluginDatabase(new SqliteConnector(dir.resolve("p.db").toString()), "test.rows");
        db.execute("CREATE TABLE ${table:t} (id INTEGER, n INTEGER, d REAL, b INTEGER, p INTEGER)");
        // The boolean true goes into an INTEGER column and must come back as Boolean true.
        db.execute("INSERT INTO ${table:t} VALUES (?, ?, ?, ?, ?)", 5L, 3, 1.5, true, 9L);
        Row r = db.query("SELECT id, n, d, b, p FROM ${table:t}", Row.class);
        assertEquals(List.of(5L, 3, 1.5, true, 9L), List.of(r.id, r.n, r.d, r.b, r.p));
    }

    /** A database in dir holding an empty speed table. */
    private static DbProvider speedTable(Path dir) {
        // DbProvider is subclassed anonymously, and each getConnection opens a new connection to
        // the same file, so data written by one call is seen by the next.
        DbProvider db = new DbProvider(new DbConnector() {
            @Override
            public Connection getConnection() throws SQLException {
                return DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("p.db"));
            }
        }) {};
        sql(db, "CREATE TABLE sensors_speed_data (data_id INTEGER PRIMARY KEY, sensor_id INTEGER,"
                + " measureIndex INTEGER, timeRaw INTEGER, duration INTEGER, speed INTEGER, speedDelta INTEGER)");
        return db;
    }

    private static void sql(DbProvider db, String sql) {
        // Statements run through the provider's connection callback, which ignores the update
        // count.
        db.execute(c -> c.createStatement().executeUpdate(sql));
    }
}
