/*
 * Splits a stream of sensor atoms into runs of equal slope type, keeping the segments in arrival
 * order with current pointing at the last one. For types 1, 1, 2, 1, addAtom returns true, false,
 * true, true and builds three segments. Start times are never set here, so they stay 0 until
 * setStartTime is called.
 */
package com.dradara.slope.segment;

import com.dradara.sdk.data.SlopeSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class SlopeSegmenter {
    private final List<SlopeSegment> segments;
    private SlopeSegment current;

    public SlopeSegmenter() {
        this.segments = new ArrayList<>();
        this.current = null;
    }

    public final List<SlopeSegment> getSegments() {
        return this.segments;
    }

    private SlopeSegment getCurrent() {
        return this.current;
    }

    /**
     * Добавляет атом в текущий сегмент, если тип уклона совпадает, иначе открывает новый.
     * Возвращает {@code true}, если был создан новый сегмент.
     */
    public final boolean addAtom(final SlopeSensorAtom atom) {
        if (this.current == null) {
            this.segments.add(this.current = new SlopeSegment(atom));
            return true;
        }
        if (this.current.getSlopeType() == atom.slopeType) {
            this.current.addAtom(atom);
            return false;
        }
        this.segments.add(this.current = new SlopeSegment(atom));
        return true;
    }
}
