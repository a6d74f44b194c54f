/*
 * Source that adds one size attribute, "video"; the width and height column names are built from
 * its key.
 */
package com.dradara.project.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.SizeAttr;

public final class VideoSource extends Source {

    public static final String modelName3 = "videosource";

    public static final String videoKey = "video";

    public static final String widthColumn = join(videoKey, "width");
    public static final String heightColumn = join(videoKey, "height");

    public VideoSource() {
        // The size attribute is appended after the base Source attributes; unlike FolderSource, no
        // type is written here.
        super(new Attributable[]{new SizeAttr(videoKey)}, (byte) 0);
    }

    public SizeAttr getVideoAttr() {
        return (SizeAttr) attr(videoKey);
    }
}
