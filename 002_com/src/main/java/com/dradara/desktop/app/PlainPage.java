/*
 * Adds nothing to MenuPage; subclasses get its menu building, refreshing and child disposal
 * unchanged.
 */
package com.dradara.desktop.app;

import javafx.scene.Node;

public abstract class PlainPage<T extends Node> extends MenuPage<T> {

}
