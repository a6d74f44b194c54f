package com.dradara.slope.segment;

/**
 * Totals of one slope segment, filled by {@link SlopeSegment#summarize}.
 */
public final class SegmentSummary {
    /**
     * Times, counts and totals are filled by SlopeSegment.summarize; this class only holds them
     * and checks nothing.
     */
    public long startTime;
    public long endTime;
    public int count;
    public int slopeType;
    public long timeRaw;
    public long duration;
    public long distance;
    public int elevation;
    /**
     * The two deltas feed the grade below; a grade of 500 means a rise of 0.05 per unit of
     * distance, or 5 percent.
     */
    public long distanceDelta;
    public int elevationDelta;
    public int elevationGain;
    public int elevationLoss;
    /** Grade in ten-thousandths (elevation delta per distance delta). */
    public int gradeTenThousandths;
}
