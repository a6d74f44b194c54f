/*
 * An unsaved-changes flag, exposed as an observable property, plus a save action.
 */
package com.dradara.desktop.app;

import javafx.beans.property.ReadOnlyBooleanProperty;

public interface Saveable {
    ReadOnlyBooleanProperty needToSaveProperty();

    void save();
}
