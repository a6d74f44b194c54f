/*
 * A Double state value that adds optional inclusive lower and upper bounds to the base validity
 * check; a null bound leaves that side open.
 */
package org.cydebex.core.state;

/**
 * Числовое значение,
 * диапазон, которого дополнительно ограничен минимальным (mMin) и максимальным (mMax)
 * значением.
 */
public class RangeDoubleValue extends StateValue<Double> {

    private final Double mMin;
    private final Double mMax;

    public RangeDoubleValue(State state, Double value, Double defaultValue, Double min, Double max) {
        super(state, value, defaultValue);
        mMin = min;
        mMax = max;
    }

    public RangeDoubleValue(State state, Double value, Double defaultValue, Double min) {
        // Sets only a lower bound; the maximum stays null, so any value at or above min passes the
        // range check.
        this(state, value, defaultValue, min, null);
    }

    /**
     * Минимальное значение
     *
     * @return Double
     */
    public Double getMin() {
        return mMin;
    }

    /**
     * Максимально значение
     *
     * @return Double
     */
    public Double getMax() {
        return mMax;
    }

    @Override
    public boolean isValid(Double newValue) {
        // The base rule runs first, so a bound never admits a value the base rejects, and a null
        // value skips both bound checks. With min 0.0000001, as Scale uses, 0 fails and 0.0000001
        // passes.
        if (!super.isValid(newValue)) {
            return false;
        }
        if (getMin() != null
                && newValue != null
                && newValue < getMin()) {
            return false;
        }
        if (getMax() != null
                && newValue != null
                && newValue > getMax()) {
            return false;
        }
        return true;
    }

}
