package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.project.model.ImageFile;

import org.cydebex.core.state.Size;

/**
 * Image source whose size comes from the model.
 */
public class ImageSource2 extends ImageSource {

    public ImageSource2(Project project, FolderSource parent, ImageFile model) {
        super(project, parent, model, createSize(model));
    }

    private static Size createSize(ImageFile model) {
        // The size is used only when both width and height are present; otherwise an empty Size is
        // passed.
        return !model.attrSize().attrWidth().isNull() && !model.attrSize().attrHeight().isNull()
                ? new Size(
                model.attrSize().attrWidth().get(),
                model.attrSize().attrHeight().get())
                : new Size();
    }
}
