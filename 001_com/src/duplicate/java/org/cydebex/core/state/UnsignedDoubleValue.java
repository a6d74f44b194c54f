/*
 * Narrows DoubleValue so that a negative number fails validation and is refused by set, while null
 * still passes whenever the parent check allows it.
 */
package org.cydebex.core.state;

public class UnsignedDoubleValue extends DoubleValue {

    public UnsignedDoubleValue(State state, Double value,
                               Double defaultValue) {
        super(state, value, defaultValue);
    }

    @Override
    public boolean isValid(Double value) {
        if (!super.isValid(value)) {
            return false;
        } else {
            return value == null ? true : value >= 0;
        }
    }
}
