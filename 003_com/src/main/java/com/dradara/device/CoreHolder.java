/*
 * Base class that holds the project its subclasses work on. The project is fixed at construction
 * and returned by a final getter, and the class also provides a shared logger.
 */
package com.dradara.device;

import com.dradara.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreHolder {
    protected static final Logger log = LoggerFactory.getLogger(CoreHolder.class);

    private final Project core;

    public CoreHolder(Project core) {
        this.core = core;
    }

    public final Project getCore() {
        return core;
    }

}
