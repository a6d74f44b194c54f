/*
 * Integer specialization of StateValue that only fixes the type.
 */
package org.cydebex.core.state;

public class IntegerValue extends StateValue<Integer> {

    public IntegerValue(State state, Integer value, Integer defaultValue) {
        super(state, value, defaultValue);
    }

}
