/*
 * Collects consecutive slope sensor atoms of one slope type and reduces them to a SegmentSummary.
 * The constructor's atom fixes the type, and addAtom does not check it, so the caller keeps the
 * type consistent. summarize takes the start time from setStartTime, takes the end time and count
 * from its arguments, and derives span, distance, elevation and grade from the atoms.
 */
package com.dradara.slope.segment;

import com.dradara.sdk.data.SlopeSensorAtom;

import java.util.ArrayList;
import java.util.List;

public final class SlopeSegment {
    private final List<SlopeSensorAtom> atoms;
    private final int slopeType;
    private long startTime;

    public SlopeSegment(final SlopeSensorAtom atom) {
        this.atoms = new ArrayList<>();
        this.slopeType = atom.slopeType;
        this.atoms.add(atom);
    }

    public final int getSlopeType() {
        return this.slopeType;
    }

    public final List<SlopeSensorAtom> getAtoms() {
        return this.atoms;
    }

    private long getStartTime() {
        return this.startTime;
    }

    public final void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public final void addAtom(final SlopeSensorAtom atom) {
        this.atoms.add(atom);
    }

    public final SegmentSummary summarize(final long endTime, final int count) {
        final SegmentSummary summary;
        (summary = new SegmentSummary()).startTime = this.startTime;
        summary.endTime = endTime;
        summary.count = count;
        summary.slopeType = this.slopeType;
        // The list is empty only if a caller cleared the live list from getAtoms, since the
        // constructor always adds one atom.
        if (this.atoms.isEmpty()) {
            return summary;
        }
        final SlopeSensorAtom first = this.atoms.get(0);
        final SlopeSensorAtom last = this.atoms.get(this.atoms.size() - 1);
        summary.timeRaw = first.timeRaw;
        // The span runs from the first atom's start to the last atom's end: first at 1000 and last
        // at 1600 lasting 200 gives 800.
        summary.duration = last.timeRaw + last.duration - first.timeRaw;
        summary.distance = first.distance;
        summary.elevation = first.elevation;
        final long endDistance = last.distance + last.distanceDelta;
        final int endElevation = last.elevation + last.elevationDelta;
        summary.distanceDelta = endDistance - first.distance;
        summary.elevationDelta = endElevation - first.elevation;
        int elevationGain = 0;
        int elevationLoss = 0;
        for (final SlopeSensorAtom atom : this.atoms) {
            if (atom.elevationDelta > 0) {
                elevationGain += atom.elevationDelta;
            } else if (atom.elevationDelta < 0) {
                // Loss adds the negative deltas, so it stays zero or negative.
                elevationLoss += atom.elevationDelta;
            }
        }
        summary.elevationGain = elevationGain;
        summary.elevationLoss = elevationLoss;
        if (summary.distanceDelta > 0L) {
            // Уклон в десятитысячных долях
            summary.gradeTenThousandths = (int) (summary.elevationDelta * 10000L / summary.distanceDelta);
        }
        return summary;
    }
}
