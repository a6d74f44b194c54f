/*
 * Defines the project model type with three string attributes: title, name and folder. They are
 * registered in the constructor and looked up by name in the accessors.
 */
package com.dradara.model.project;

import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.StringAttr;

public final class ProjectModel extends Model {

    public static final String PROJECT_TYPE = "project";
    public static final String TITLE_ATTR = "title";
    public static final String NAME_ATTR = "name";
    public static final String FOLDER_ATTR = "folder";
    /**
     * Built with the same join helper that the constructor uses.
     */
    public static final String KEY_ATTRS = join(PROJECT_TYPE, "id");

    public ProjectModel() {
        // The attributes created here are what attr() looks up later, so each accessor's
        // StringAttr cast matches the type registered here.
        super(PROJECT_TYPE, join(
                new Attributable[]{
                        new StringAttr(TITLE_ATTR),
                        new StringAttr(NAME_ATTR),
                        new StringAttr(FOLDER_ATTR)
                },
                (Attributable[]) null
        ));
    }

    private StringAttr titleAttr() {
        return (StringAttr) attr(TITLE_ATTR);
    }

    private StringAttr nameAttr() {
        return (StringAttr) attr(NAME_ATTR);
    }

    private StringAttr folderAttr() {
        return (StringAttr) attr(FOLDER_ATTR);
    }
}
