/*
 * Typed list of DbTable rows that the ModelList base builds, optionally from a ResultSet, through
 * the create and createArray factories, with a lookup by name.
 */
package org.cydebex.core.models;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;

public class DbTableList extends ModelList<DbTable> {

    public DbTableList() {
    }

    public DbTableList(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected DbTable create() {
        return new DbTable();
    }

    @Override
    protected DbTable[] createArray(int length) {
        return new DbTable[length];
    }

    /**
     * Linear scan that returns the first table whose attrName() equals name, or null when none
     * matches.
     */
    public DbTable getByName(String name) {
        for (DbTable table : this) {
            if (table.attrName().equals(name)) {
                return table;
            }
        }
        return null;
    }
}
