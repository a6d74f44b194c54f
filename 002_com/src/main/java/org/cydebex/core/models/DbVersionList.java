/*
 * List of DbVersion models, built empty or from a result set, with the create and createArray
 * hooks fixing its element type.
 */
package org.cydebex.core.models;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.ModelList;

public class DbVersionList
        extends ModelList<DbVersion> {

    public DbVersionList() {
        super();
    }

    public DbVersionList(ResultSet cursor) throws SQLException {
        super(cursor);
    }

    @Override
    protected DbVersion create() {
        return new DbVersion();
    }

    @Override
    protected DbVersion[] createArray(int size) {
        return new DbVersion[size];
    }

    public DbVersion getByApplicationId(String appId) {
        for (DbVersion version : this) {
            // Calling equals on appId means a null argument throws NullPointerException, while
            // stored null ids never match; the first match wins.
            if (appId.equals(version.attrApplicationId().get())) {
                return version;
            }
        }
        return null;
    }
}
