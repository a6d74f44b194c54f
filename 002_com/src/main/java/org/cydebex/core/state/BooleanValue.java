/*
 * StateValue typed to Boolean, passing owner, initial value and default straight to the base.
 */
package org.cydebex.core.state;

public class BooleanValue extends
        StateValue<Boolean> {

    public BooleanValue(State owner, Boolean value, Boolean defaultValue) {
        super(owner, value, defaultValue);
    }
}
