/*
 * Image source whose size is read from the model's image width and height attributes when it is
 * built.
 */
package com.dradara.sensor;

import com.dradara.project.Project;

import org.cydebex.core.state.Size;

public class ImageSource2 extends ImageSource {

    public ImageSource2(Project project, FolderSource parent, com.dradara.desktop.model.ImageSource model) {
        super(project, parent, model, createSize(model));
    }

    private static Size createSize(com.dradara.desktop.model.ImageSource model) {
        // Both attributes must be set to build a sized Size; if either is null, the default Size()
        // is used. The method is static because it runs inside the super call.
        return !model.getImage().attrWidth().isNull() && !model.getImage().attrHeight().isNull()
                ? new Size(
                model.getImage().attrWidth().get(),
                model.getImage().attrHeight().get())
                : new Size();
    }
}
