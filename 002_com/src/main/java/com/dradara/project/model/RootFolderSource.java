/*
 * Folder source that stands for the project's top folder, with a fixed display title.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.text.TextUtils;

public final class RootFolderSource extends FolderSource {

    public static final String modelName6 = "rootfoldersource";

    public RootFolderSource() {
        super(new Attributable[0]);
    }

    @Override
    public final boolean isRoot() {

        // Root means a folder-typed row with an empty folder and an empty file name;
        // getEmptyIfNull makes null values count as empty here.
        if (getTypeAttr().isFolder() &&
                TextUtils.isEmpty(getFolderAttr().getEmptyIfNull()) &&
                TextUtils.isEmpty(getFileNameAttr().getEmptyIfNull())
        ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final String getTitle() {
        // Fixed title; it ignores the file name and folder attributes that Source.getTitle uses.
        return "Проект";
    }
}
