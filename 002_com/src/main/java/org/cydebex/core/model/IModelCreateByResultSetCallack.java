/*
 * Factory callback that builds one model directly from the current result-set row.
 */
package org.cydebex.core.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface IModelCreateByResultSetCallack<M extends Model> {
    public M create(ResultSet rs) throws SQLException;
}
