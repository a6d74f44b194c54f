/*
 * Folder source that stands for the project root.
 */
package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.text.TextUtils;

public final class RootFolderSource
        extends FolderSource
{

    public final static String rootFolderSourceKey = "rootfoldersource";

    public RootFolderSource() {
        super(new Attributable[]{});
    }

    /**
     * Supported only when the type is folder and both the folder and the file name are empty. A
     * null value counts as empty through getEmptyIfNull.
     */
    @Override
    public boolean isSupported() {
        return getFileType().isFolder() && TextUtils.isEmpty(getFolder().getEmptyIfNull())
                && TextUtils.isEmpty(getFileName().getEmptyIfNull());
    }

    @Override
    public String getBaseName() {
        return "Проект";
    }


}
