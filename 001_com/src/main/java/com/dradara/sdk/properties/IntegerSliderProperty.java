/*
 * Integer property subtype with no added behavior. It exposes the no-argument constructor and the
 * one taking a default, a name and a title.
 */
package com.dradara.sdk.properties;

public class IntegerSliderProperty extends IntegerProperty {

    public IntegerSliderProperty(Integer def, String CNAME, String TITLE) {
        super(def, CNAME, TITLE);
    }

    public IntegerSliderProperty() {
        super();
    }
}
