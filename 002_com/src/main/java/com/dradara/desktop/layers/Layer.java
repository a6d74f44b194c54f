/*
 * Declares a project component that subclasses refresh through update and expose as an AWT
 * BufferedImage through getImage.
 */
package com.dradara.desktop.layers;

import com.dradara.project.Project;
import com.dradara.project.devices.ProjectComponent;

import java.awt.image.BufferedImage;

public abstract class Layer extends ProjectComponent {
    private Layer(Project project) {
        super(project);
    }

    public abstract void update();

    private static void reset() {
    }

    public abstract BufferedImage getImage();
}
