/*
 * Node holding a Layer, a ScalablePoint and a parent node. Its only constructor is private, and it
 * sets root to true whatever parent is given.
 */
package com.dradara.figure.state;

import com.dradara.layer.Layer;

import org.cydebex.core.state.ScalablePoint;

public final class ScalePointNode {
    private final Layer editor;
    private final ScalablePoint point;
    private final ScalePointNode parentNode;
    private final boolean root;

    private ScalePointNode(final Layer editor, final ScalablePoint point, final ScalePointNode parentNode) {
        this.editor = editor;
        this.point = point;
        this.parentNode = parentNode;
        this.root = true;
    }

    private Layer getEditor() {
        return this.editor;
    }

    private ScalablePoint getPoint() {
        return this.point;
    }

    private ScalePointNode getParentNode() {
        return this.parentNode;
    }

    private boolean isRoot() {
        return this.root;
    }
}
