/*
 * StateValue typed to Double, with a static helper that rounds to decimal places.
 */
package org.cydebex.core.state;

public class DoubleValue extends
        StateValue<Double> {

    public DoubleValue(State owner, Double value, Double defaultValue) {
        super(owner, value, defaultValue);
    }

    /**
     * Scales by 10^places, rounds and scales back: 3.14159 at 2 places gives 314.159, then 314,
     * then 3.14.
     */
    public static Double round(double value, int places) {
        double p = Math.pow(10, places);
        value = value * p;
        double tmp = Math.round(value);
        return tmp / p;
    }

}
