/*
 * Model with a single string attribute, name, under an empty table name; read fills only that
 * attribute from the current result set row.
 */
package org.cydebex.core.models;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.StringAttr;

public class DbTable
        extends Model {

    public static final String NAME = "";     // dummy table name

    public static final String KEY_NAME = "name";

    public DbTable() {
        super(NAME, new Attributable[]  {
                new StringAttr(KEY_NAME)
        });
    }

    public StringAttr attrName() {
        return (StringAttr) attr(KEY_NAME);
    }

    @Override
    public void read(ResultSet cursor) throws SQLException {
        // JDBC columns count from 1, so the name comes from the first column.
        attrName().read(cursor,1);
    }
}
