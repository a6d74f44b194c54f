/*
 * A Double state value whose isValid also rejects values outside optional, inclusive bounds.
 */
package org.cydebex.core.state;

public class RangeDoubleValue extends StateValue<Double> {

    private final Double min;
    private final Double max;

    public RangeDoubleValue(State state, Double value, Double defValue, Double min,
                            Double max) {
        super(state, value, defValue);

        this.min = min;
        this.max = max;
    }

    public RangeDoubleValue(State state, Double value, Double defValue, Double min) {
        this(state, value, defValue, min, null);
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }

    @Override
    public boolean isValid(Double value) {
        if (!super.isValid(value)) {
            return false;
        }

        // A null bound turns off that side, and a null value passes both checks, leaving the
        // verdict to the superclass. With min 0, 0.0 is accepted and -0.1 is rejected.
        if (getMin() != null && value != null && value < getMin()) {
            return false;
        }
        if (getMax() != null && value != null && value > getMax()) {
            return false;
        }

        return true;
    }
}
