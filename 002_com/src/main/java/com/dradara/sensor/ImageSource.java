/*
 * An abstract file source with an image size fixed at construction. It can find the nearest GPX
 * source by searching the children of its ancestor folders, starting from the closest one.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.project.model.Source;
import com.dradara.sdk.IImageSource;

import org.cydebex.core.state.Size;

public abstract class ImageSource extends FileSource implements IImageSource {
    private final Size imageSize;

    public ImageSource(Project pj, FolderSource parent, Source m, Size imageSize) {
        super(pj, parent, m);
        this.imageSize = imageSize;
    }

    public Size getImageSize() {
        return imageSize;
    }

    /**
     * Checks the children of the given folder in order, then moves up to that folder's parent. The
     * first GpxSource found is returned, so a match in a closer folder beats one higher up. It
     * returns null when the top is passed with no match.
     */
    private static GpxSource findTargetInParents(FolderSource parent) {
        while (parent != null) {
            for (SourceNode child : parent.getChilds()) {
                if (child instanceof GpxSource) {
                    return (GpxSource) child;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Runs the same walk starting from this node's parent, and returns null when there is no
     * parent.
     */
    public final GpxSource initRegistry() {
        // Nearest GPX source among the children of this node's ancestors
        FolderSource parent = getParent();
        while (parent != null) {
            for (SourceNode child : parent.getChilds()) {
                if (child instanceof GpxSource) {
                    return (GpxSource) child;
                }
            }
            parent = parent.getParent();
        }
        return null;
    }
}
