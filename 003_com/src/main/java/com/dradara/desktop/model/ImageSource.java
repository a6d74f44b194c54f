/*
 * Image source model: a Source carrying a single size attribute for the image.
 */
package com.dradara.desktop.model;

import com.dradara.project.model.Source;

import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.SizeAttr;

public final class ImageSource
        extends Source
{
    /**
     * The width and height keys are derived from imageKey with join; this class registers no
     * separate attributes under them.
     */
    public final static String
            imageSourceKey = "imagesource",
            imageKey = "image",
            imageWidthKey = join(imageKey, "width"),
            imageHeightKey = join(imageKey, "height");

    public ImageSource() {
        super(new Attributable[]{
                        new SizeAttr(imageKey)
        }, (byte) 0);
    }

    public SizeAttr getImage() {
        return ((SizeAttr) attr(imageKey));
    }
}
