/*
 * MediaFile whose constructor adds one size attribute, "video", exposed through isVideo.
 * VIDEO_WIDTH and VIDEO_HEIGHT are keys joined from that attribute name for its width and height
 * parts.
 */
package com.dradara.desktop.model;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.SizeAttr;

public final class VideoSourceModel
        extends MediaFile {

    public static final String VIDEO_SOURCE_TYPE = "videosource";
    public static final String VIDEO_ATTR = "video";

    public static final String VIDEO_WIDTH = join(VIDEO_ATTR, "width");
    public static final String VIDEO_HEIGHT = join(VIDEO_ATTR, "height");

    public VideoSourceModel(){
        super(new Attributable[]{
                new SizeAttr(VIDEO_ATTR),
        });
    }

    public SizeAttr isVideo(){
        return attr(VIDEO_ATTR);
    }

}
