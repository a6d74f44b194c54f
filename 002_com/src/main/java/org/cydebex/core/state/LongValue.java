/*
 * Long specialization of StateValue that only fixes the type.
 */
package org.cydebex.core.state;

public class LongValue extends StateValue<Long> {

    public LongValue(State state, Long value, Long defaultValue) {
        super(state, value, defaultValue);
    }

}
