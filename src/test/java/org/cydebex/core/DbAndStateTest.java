/*
 * Checks the core's database and state helpers: a SQLite schema set up and upgraded by version
 * through a DbSupportManager subclass, the Layout and ScalablePoint snapshots with their change
 * reports and JSON round trip, Id equality, and the null-first order of DoubleAttr.COMPARATOR.
 * NotesDb keeps versions in a dbversions table keyed by a unique application id, so each
 * application has at most one row.
 */
package org.cydebex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.HashSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cydebex.core.db.DbConnector;
import org.cydebex.core.db.DbProvider;
import org.cydebex.core.db.DbSupportManager;
import org.cydebex.core.model.attrs.DoubleAttr;
import org.cydebex.core.state.Id;
import org.cydebex.core.state.Layout;
import org.cydebex.core.state.ScalablePoint;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbAndStateTest {

    /** Reads its scripts from dbtest/sql/setup on the test classpath. */
    static class NotesDb extends DbSupportManager {
        NotesDb(DbConnector connector, int version) {
            super(connector, "notes", version);
        }

        @Override
        protected String getSQLCreateDBVersion() {
            // applicationId is UNIQUE, so an upgrade must change the notes row rather than add
            // one, which the count of 1 below checks.
            return "CREATE TABLE IF NOT EXISTS dbversions (applicationId TEXT NOT NULL UNIQUE, version INTEGER DEFAULT 0)";
        }

        @Override
        public void executeSqlFile(String sqlFile) {
            // Each script path the base class asks for is prefixed with dbtest/.
            super.executeSqlFile("dbtest/" + sqlFile);
        }

        String value(String sql) {
            // Returns the first cell of the first row of the query.
            return executeRow(sql).get(0).value;
        }
    }

    @Test
    void schemaIsCreatedThenUpgradedAndItsVersionKept(@TempDir Path dir) {
        String url = "jdbc:sqlite:" + dir.resolve("test.db");
        // Each call opens a new connection to the same file, so the three NotesDb instances below
        // see one database.
        DbConnector connector = new DbConnector() {
            @Override
            public java.sql.Connection getConnection() throws java.sql.SQLException {
                return DriverManager.getConnection(url);
            }
        };
        NotesDb v1 = new NotesDb(connector, 1);
        v1.setupDataBase();
        assertEquals("1", v1.value("SELECT version FROM dbversions WHERE applicationId='notes'"));
        // A row with created = 5 is written at version 1 so the upgrade can be shown to keep data.
        v1.execute(c -> c.createStatement().executeUpdate("INSERT INTO notes (text, created) VALUES ('a', 5)"));

        // upgrade-2.sql is missing: it is skipped, the data stays and the version moves on
        NotesDb v2 = new NotesDb(connector, 2);
        v2.setupDataBase();
        assertEquals("2", v2.value("SELECT version FROM dbversions WHERE applicationId='notes'"));
        assertEquals("5", v2.value("SELECT created FROM notes"));
        DbProvider.CellList row = v2.executeRow("SELECT count(*) AS cnt FROM dbversions");
        assertEquals("1", row.getValue("cnt"));

        // an older program leaves the newer schema and its version as they are
        new NotesDb(connector, 1).setupDataBase();
        assertEquals("2", v2.value("SELECT version FROM dbversions WHERE applicationId='notes'"));
    }

    @Test
    void stateTreeGivesSnapshotsChangesAndJson() {
        Layout layout = new Layout(1, 2, 30, 40);
        // Reading the state twice without a change yields the same object, and comparing against
        // it reports no change.
        Layout.LayoutState before = layout.getState();
        assertSame(before, layout.getState());
        assertFalse(layout.getChanges(before).hasChanged());

        layout.getPosition().set(5, 2);
        Layout.LayoutState after = layout.getState();
        assertNotSame(before, after);
        // The two-argument form compares two given snapshots; only the position moved, from (1,2)
        // to (5,2), so size reports no change.
        Layout.LayoutChanges changes = layout.getChanges(after, before);
        assertTrue(changes.hasChanged());
        assertTrue(changes.position.hasChanged());
        assertFalse(changes.size.hasChanged());

        Layout copy = new Layout();
        // Position and size pass through JSON text and back into a blank Layout, which must then
        // equal 5, 2, 30, 40.
        copy.getPosition().fromJSON(new JSONObject(layout.getPosition().toJSON().toString()));
        copy.getSize().fromJSON(new JSONObject(layout.getSize().toJSON().toString()));
        assertTrue(copy.equals(5, 2, 30, 40));

        // a scaled point reports its own changes, the scale among them
        ScalablePoint point = new ScalablePoint(1, 2, 1);
        ScalablePoint.ScalablePointState unscaled = point.getState();
        point.setScale(2);
        // After the scale goes from 1 to 2, the changes against the unscaled snapshot report a
        // scale of 1.
        assertEquals(1, point.getChanges(unscaled).scale);

        // ids with the same value are one key
        assertEquals(1, new HashSet<>(List.of(new Id(7L), new Id(7L))).size());
    }

    @Test
    void attributesSortWithNullsFirst() {
        List<DoubleAttr> attrs = new ArrayList<>();
        // One of the values is null, so one attribute is set to null.
        for (Double value : Arrays.asList(3.0, null, 1.0)) {
            DoubleAttr attr = new DoubleAttr("v");
            attr.set(value);
            attrs.add(attr);
        }
        // The comparator puts the null-valued attribute first, then 1.0 and 3.0 in ascending
        // order.
        attrs.sort(DoubleAttr.COMPARATOR);
        assertEquals(Arrays.asList(null, 1.0, 3.0), attrs.stream().map(DoubleAttr::get).toList());
    }
}
