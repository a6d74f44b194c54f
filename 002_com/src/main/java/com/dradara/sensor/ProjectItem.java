/*
 * Base for items owned by a project; it holds the owning Project and a numeric id that stays -1
 * until it is set directly or loaded from a model.
 */
package com.dradara.sensor;

import com.dradara.project.Project;

import org.cydebex.core.model.Model;
import org.cydebex.core.state.StateContainer;

public abstract class ProjectItem extends StateContainer {

    private final Project project;

    /**
     * -1 marks an item with no stored id; Sensor.validateParent rejects any parent whose id is
     * zero or below.
     */
    private long id = -1;

    public ProjectItem(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public final void loadId(Model md) {
        // A null local id in the model maps back to -1, which also avoids unboxing null.
        id = md.attrId().attrLocalId().get() == null ? -1 : md.attrId().attrLocalId().get();
    }

}
