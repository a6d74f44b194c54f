/*
 * Source variant that marks itself as a folder by writing "folder" into the type attribute when it
 * is built.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;

public class FolderSource extends Source {

    public static final String modelName4 = "foldersource";

    /**
     * Protected so subclasses such as RootFolderSource can pass extra attributes; the type is
     * written only after the base attributes exist.
     */
    protected FolderSource(Attributable[] children) {
        super(children, (byte) 0);
        getTypeAttr().set("folder");
    }

    public FolderSource() {
        this(new Attributable[0]);
    }
}
