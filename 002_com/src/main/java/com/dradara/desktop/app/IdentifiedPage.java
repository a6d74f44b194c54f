/*
 * A Page that also reports a string identifier through getPageId.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

public interface IdentifiedPage<T extends Node> extends Page<T> {

    String getPageId();
}
