package org.cydebex.core.state;

/**
 * A state containing time period information (starting and ending).
 */
public interface IPeriod extends IStateContainer {

    /**
     * Starting time within this period.
     *
     * @return start time
     */
    Time getStart();

    /**
     * The length of this period.
     *
     * @return time period length
     */
    Duration getDuration();

    /**
     * Start (initial) time.
     *
     * @return start time
     */
    long getStartTime();

    /**
     * The end time.
     *
     * @return end time
     */
    long getEndTime();
}
