/*
 * A StateValue typed to String that passes its arguments through unchanged.
 */
package org.cydebex.core.state;

public class StringValue extends StateValue<String> {

    public StringValue(State state, String value, String defaultValue) {
        super(state, value, defaultValue);
    }
}
