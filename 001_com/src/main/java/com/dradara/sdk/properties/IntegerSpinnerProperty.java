/*
 * Integer property subtype with no added behavior. Besides the no-argument and default, name and
 * title constructors, it accepts an existing IntegerState, which FontSizeProperty uses to share a
 * live state.
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.IntegerState;

public class IntegerSpinnerProperty extends IntegerProperty {

    public IntegerSpinnerProperty(Integer def, String CNAME, String TITLE) {
        super(def, CNAME, TITLE);
    }

    public IntegerSpinnerProperty() {
        super();
    }

    public IntegerSpinnerProperty(IntegerState liveState) {
        super(liveState);
    }
}
