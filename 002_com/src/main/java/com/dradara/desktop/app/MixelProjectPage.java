/*
 * Project-bound page built around a canvas Mixel, which also supplies the project. Its only
 * constructor is private and calls getProject on the Mixel, so that Mixel must be non-null.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

import com.dradara.desktop.canvas.Mixel;

public abstract class MixelProjectPage<T extends Node> extends ProjectBoundPage<T> {
    private final Mixel mixel;

    private MixelProjectPage(Mixel mixel) {
        super(mixel.getProject());
        this.mixel = mixel;
    }

    public Mixel getMixel() {
        return mixel;
    }
}
