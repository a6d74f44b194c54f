package org.cydebex.core.state;

/**
 * A state containing time period information and position (start time, end time, and current time).
 */
public interface IPeriodPosition extends IPeriod {

    /**
     * Current time.
     *
     * @return current time
     */
    Time getTime();
}
