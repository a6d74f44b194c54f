/*
 * Marker subtype of Page that adds no members.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

public interface SubPage<T extends Node> extends Page<T> {

}
