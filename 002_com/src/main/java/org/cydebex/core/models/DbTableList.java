/*
 * List of DbTable models, built empty or from a result set; create and createArray give the base
 * list its element and array types.
 */
package org.cydebex.core.models;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;

public class DbTableList
        extends ModelList<DbTable>{

    public DbTableList() {
        super();
    }

    public DbTableList(ResultSet cursor) throws SQLException {
        super(cursor);
    }

    @Override
    protected DbTable create() {
        return new DbTable();
    }

    @Override
    protected DbTable[] createArray(int size) {
        return new DbTable[size];
    }

    /**
     * Linear scan returning the first matching table, or null when none matches.
     */
    public DbTable getByName(String name){
        for(DbTable tbl: this){
            if(tbl.attrName().equals(name)){
                return tbl;
            }
        }
        return null;
    }

}
