/*
 * Project-bound page that also holds the SourceNodeGroup it was built with and exposes it as a
 * Mixel. The assignment compiles because SourceNodeGroup is a Mixel type.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

import com.dradara.desktop.SourceNodeGroup;
import com.dradara.layer.Mixel;
import com.dradara.project.Project;

public abstract class MixelPage<T extends Node> extends ProjectBoundPage<T> {
    private final Mixel mixel;

    public MixelPage(Project project, SourceNodeGroup sourceNodeGroup) {
        super(project);
        this.mixel = sourceNodeGroup;
    }

    public Mixel getMixel() {
        return mixel;
    }
}
