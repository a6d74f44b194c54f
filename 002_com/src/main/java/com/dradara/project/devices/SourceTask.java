/*
 * Project component tied to one source; the constructor takes an ImageSource but stores and
 * returns it as a SourceNode, so subclasses such as ImageMetaReader cast back to their narrower
 * type.
 */
package com.dradara.project.devices;

import com.dradara.project.Project;
import com.dradara.sensor.ImageSource;
import com.dradara.sensor.SourceNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Базовый класс задач и обработки источников */
public abstract class SourceTask extends ProjectComponent {

    protected static final Logger LOG2 = LoggerFactory.getLogger(SourceTask.class);

    private final SourceNode source;

    public SourceTask(Project project, ImageSource source) {
        super(project);
        this.source = source;
    }

    public SourceNode getSource() {
        return source;
    }

}
