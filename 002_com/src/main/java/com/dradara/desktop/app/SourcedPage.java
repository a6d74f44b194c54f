/*
 * Project-bound page for one SourceNode, which must be a ProjectItem. The project is taken from
 * the source cast to ProjectItem, and any other source throws ClassCastException here.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;

public abstract class SourcedPage<T extends Node> extends ProjectBoundPage<T> implements SourceHolder {
    private final SourceNode source;

    public SourcedPage(SourceNode source) {
        super(((ProjectItem) source).getProject());
        this.source = source;
    }

    @Override
    public SourceNode getSource() {
        return source;
    }
}
