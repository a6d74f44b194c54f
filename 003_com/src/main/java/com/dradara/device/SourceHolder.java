package com.dradara.device;

import com.dradara.project.Project;
import com.dradara.project.model.BaseSource;
import com.dradara.project.model.ImageMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one source next to the project; subclasses receive the source only through getSource.
 */
public abstract class SourceHolder extends CoreHolder {
    protected static final Logger log2 = LoggerFactory.getLogger(SourceHolder.class);
    
    private final BaseSource source;

    /**
     * Only ImageMetadata is accepted here, but the field and getSource expose it under the wider
     * BaseSource type.
     */
    public SourceHolder(Project core, ImageMetadata source) {
        super(core);
        this.source = source;
    }

    public BaseSource getSource(){
        return source;
    }
}
