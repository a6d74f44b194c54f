/*
 * A LocalTime object property whose owning bean is typed as a TimeField.
 */
package com.dradara.desktop.datetime;

import java.time.LocalTime;

import javafx.beans.property.SimpleObjectProperty;

public class TimeProperty extends SimpleObjectProperty<LocalTime> {
    public TimeProperty(TimeField bean, String name, LocalTime initialValue) {
        super(bean, name, initialValue);
    }
}
