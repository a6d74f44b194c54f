/*
 * Abstract base that stores the project through CoreHolder together with one source. The
 * constructor accepts only an ImageSource, but getSource returns it as a general SourceNode.
 */
package com.dradara.device;

import com.dradara.sensor.ImageSource;
import com.dradara.sensor.SourceNode;

import com.dradara.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SourceHolder extends CoreHolder {
    protected static final Logger log2 = LoggerFactory.getLogger(SourceHolder.class);
    
    private final SourceNode source;

    public SourceHolder(Project core, ImageSource source) {
        super(core);
        this.source = source;
    }

    public SourceNode getSource(){
        return source;
    }
}
