/*
 * Specializes ModelList to project models by supplying the two factory hooks: one creates an
 * instance and one creates a typed array.
 */
package com.dradara.model.project;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.ModelList;

public final class ProjectModelList extends ModelList {

    public ProjectModelList() {
        super();
    }

    /**
     * Hands the result set to the parent constructor; SQLException propagates to the caller.
     */
    private ProjectModelList(ResultSet result) throws SQLException {
        super(result);
    }

    @Override
    protected final Model[] createArray(int size) {
        return new ProjectModel[size];
    }

    @Override
    protected final Model create() {
        return new ProjectModel();
    }

    private static ProjectModel newProject() {
        return new ProjectModel();
    }

    private static ProjectModel[] newArray(int size) {
        return new ProjectModel[size];
    }
}
