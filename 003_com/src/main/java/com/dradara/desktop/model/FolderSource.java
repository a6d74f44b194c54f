/*
 * Media file standing for a folder; each constructor path sets the file type to "folder".
 */
package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attr;
import org.cydebex.core.model.attr.Attributable;

public class FolderSource
        extends MediaFile
{

    public final static String folderSourceKey = "foldersource";

    /**
     * Subclasses pass their own attributes here and still get the folder type.
     */
    protected FolderSource(Attributable[] attachAttributes) {
        super(attachAttributes);

        ((Attr) getFileType()).set("folder");
    }

    public FolderSource() {
        this(new Attributable[]{});
    }
}
