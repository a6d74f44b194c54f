/*
 * Abstract holder of the project plus one source node. Its constructor and getter are private, so
 * only classes nested inside it can extend it or read the source.
 */
package com.dradara.device;

import com.dradara.sensor.SourceNode;

import com.dradara.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SourceBinding extends CoreHolder {
    protected static final Logger log3 = LoggerFactory.getLogger(SourceBinding.class);

    private final SourceNode source;

    private SourceBinding(Project core, SourceNode source) {
        super(core);
        this.source = source;
    }

    private SourceNode getSource() {
        return source;
    }
}
