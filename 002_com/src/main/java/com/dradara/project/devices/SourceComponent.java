/*
 * Extends ProjectComponent with one source node fixed at construction, so subclasses reach both
 * their project and their source through getters.
 */
package com.dradara.project.devices;

import com.dradara.project.Project;
import com.dradara.sensor.SourceNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Базовый компонент проекта, связанный с источником */
public abstract class SourceComponent extends ProjectComponent {

    protected static final Logger LOG3 = LoggerFactory.getLogger(SourceComponent.class);

    private final SourceNode source;

    protected SourceComponent(Project project, SourceNode source) {
        super(project);
        this.source = source;
    }

    public SourceNode getSource() {
        return source;
    }

}
