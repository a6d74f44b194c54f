/*
 * A pane host that also has a page name and an observable title.
 */
package com.dradara.desktop.app;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;

public interface Page<T extends Node> extends PaneHost<T> {

    String getPageName();

    ReadOnlyStringProperty titleProperty();
}
