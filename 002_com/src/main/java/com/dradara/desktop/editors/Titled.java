/*
 * Anything that exposes a read-only observable title string.
 */
package com.dradara.desktop.editors;

import javafx.beans.property.ReadOnlyStringProperty;

public interface Titled {
    ReadOnlyStringProperty getTitle();
}
