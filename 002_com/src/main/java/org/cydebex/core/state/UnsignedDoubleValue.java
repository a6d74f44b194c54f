/*
 * Narrows DoubleValue's validity check so that negatives are rejected while null is still allowed.
 */
package org.cydebex.core.state;

public class UnsignedDoubleValue extends DoubleValue {

    public UnsignedDoubleValue(State state, Double value, Double defaultValue) {
        super(state, value, defaultValue);
    }

    @Override
    public boolean isValid(Double value) {
        if (!super.isValid(value)) {
            return false;
        }
        if (value == null) {
            return true;
        }
        // Zero is valid; -0.5 is not.
        return value >= 0;
    }
}
