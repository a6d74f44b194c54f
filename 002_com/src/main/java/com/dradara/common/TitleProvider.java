/*
 * Observable title source. dispose does nothing unless an implementation overrides it.
 */
package com.dradara.common;

import javafx.beans.property.ReadOnlyStringProperty;

/**
 * Supplies an observable title.
 */
public interface TitleProvider {
    ReadOnlyStringProperty titleProperty();

    default void dispose() {
    }
}
