/*
 * Abstract StringProperty specialization with no behavior of its own; each constructor forwards
 * its arguments unchanged to the matching StringProperty constructor.
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.StringState;

public abstract class TextProperty extends StringProperty {
    protected TextProperty() {
    }

    public TextProperty(String defaultValue) {
        super(defaultValue);
    }

    protected TextProperty(StringState value) {
        super(value);
    }

    public TextProperty(String key, String titleKey, String defValue) {
        super(key, titleKey, defValue);
    }
}
