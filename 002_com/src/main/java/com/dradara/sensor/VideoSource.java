/*
 * A video file source whose image size comes from the model's video width and height attributes.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.sdk.IAudioSource;
import com.dradara.sdk.IVideoSource;

import org.cydebex.core.state.Size;

public class VideoSource extends ImageSource implements IVideoSource, IAudioSource {

    public VideoSource(Project pj, FolderSource parent, com.dradara.project.model.VideoSource m) {
        super(pj, parent, m, sizeOf(m));
    }

    /**
     * This is static because it runs inside the super call, before the instance exists. It builds
     * a sized Size only when both width and height are non-null; otherwise it uses the no-argument
     * Size.
     */
    private static Size sizeOf(com.dradara.project.model.VideoSource m) {
        return !m.getVideoAttr().attrWidth().isNull() && !m.getVideoAttr().attrHeight().isNull()
                ? new Size(m.getVideoAttr().attrWidth().get().intValue(), m.getVideoAttr().attrHeight().get().intValue())
                : new Size();
    }

    /**
     * Returns the same object as getImageSize.
     */
    public Size getVideoSize() {
        return getImageSize();
    }

}
