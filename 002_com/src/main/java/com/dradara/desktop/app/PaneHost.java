/*
 * A Titled object that exposes a JavaFX node of type T as its pane.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

import com.dradara.common.Titled;

public interface PaneHost<T extends Node> extends Titled {
    T getPane();
}
