/*
 * Represents a latitude/longitude point as a State whose two DoubleValue fields are clamped on
 * every write path: the constructors, the setters and fromJSON. LandPointState copies both values
 * when it is created. LandPointChanges subtracts two such copies to give deltas, and these are
 * supplied through the overridden initState and initChanges hooks. toJSON and fromJSON extend the
 * base JSON with lat and lon keys.
 */
package com.dradara.geo.state2;

import org.cydebex.core.state.DoubleValue;
import org.cydebex.core.state.IState;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LandPoint extends State {

    public static final String LAT_KEY = "lat";
    public static final String LON_KEY = "lon";

    private final DoubleValue lat = new DoubleValue(this, 0.0, 0.0);
    private final DoubleValue lon = new DoubleValue(this, 0.0, 0.0);

    public LandPoint() {
    }

    public LandPoint(Double itLat, Double itLon) {
        // Null arguments become 0 and out-of-range values are pinned, so new LandPoint(95.0,
        // -200.0) holds 85.05112878 and -180.0.
        lat.set(clampLat(itLat));
        lon.set(clampLon(itLon));
    }

    public double getLat() {
        return lat.get();
    }

    private void setLatRaw(double val) {
        lat.set(clampLat(val));
    }

    public void setLat(Double val) {
        setLatRaw(clampLat(val));
    }

    public double getLon() {
        return lon.get();
    }

    private void setLonRaw(double val) {
        lon.set(clampLon(val));
    }

    public void setLon(Double val) {
        lon.set(clampLon(val));
    }

    /**
     * Latitude and longitude are clamped independently, so a null for one sets it to 0 without
     * affecting the other.
     */
    public void setLatLon(Double itLat, Double itLon) {
        setLat(itLat);
        setLon(itLon);
    }

    @Override
    public String toString() {
        return String.format("LandPoint@%s[lat=%s;lon=%s]", hashCode(), getLat(), getLon());
    }

    // region [ CHANGES / STATE ]

    public class LandPointState extends ItemState {

        public final double lat;
        public final double lon;

        protected LandPointState() {
            lat = getLat();
            lon = getLon();
        }

        @Override
        public String toString() {
            return String.format("LandPointState@%s[lat=%s;lon=%s]", hashCode(), lat, lon);
        }
    }

    public class LandPointChanges extends ItemChanges {
        public final double latDelta;
        public final double lonDelta;

        protected LandPointChanges(LandPointState curState, LandPointState prevState) {
            super(curState, prevState);
            // Deltas are current minus previous, so a move from lat 10 to 12 gives latDelta 2;
            // hasChanged compares exactly with 0, so any nonzero difference counts.
            latDelta = curState.lat - prevState.lat;
            lonDelta = curState.lon - prevState.lon;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || latDelta != 0 || lonDelta != 0;
        }
    }

    @Override
    protected State.ItemState initState() {
        return new LandPointState();
    }

    @Override
    protected State.ItemChanges initChanges(ItemState curState, ItemState prevState) {
        return new LandPointChanges((LandPointState) curState, (LandPointState) prevState);
    }

    public LandPointState currentState() {
        return (LandPointState) super.getState();
    }

    public final LandPointChanges changesBetween(ItemState curState, ItemState prevState) {
        return (LandPointChanges) super.getChanges(curState, prevState);
    }

    private LandPointChanges changesFrom(ItemState prevState) {
        return (LandPointChanges) super.getChanges(prevState);
    }

    @Override
    public State.ItemChanges getChanges(ItemState curState, ItemState prevState) {
        return changesBetween(curState, prevState);
    }

    public State.ItemState getState_2() {
        return currentState();
    }

    @Override
    public State.ItemState getState() {
        return currentState();
    }

    // endregion

    @Override
    public JSONObject toJSON() {
        JSONObject res = super.toJSON();
        res.put(LAT_KEY, DoubleValue.round(getLat(), 8));
        res.put(LON_KEY, DoubleValue.round(getLon(), 8));
        return res;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key leaves that coordinate as it was rather than resetting it, and a present
        // value is clamped like any other write, so lat 100 reads back as 85.05112878.
        if (json.has(LAT_KEY)) {
            double val = json.getDouble(LAT_KEY);
            lat.set(clampLat(val));
        }
        if (json.has(LON_KEY)) {
            double val = json.getDouble(LON_KEY);
            lon.set(clampLon(val));
        }
    }

    /**
     * Shared latitude clamp: null counts as 0 and the result lies in [-85.05112878, 85.05112878],
     * so -90 becomes -85.05112878.
     */
    private static double clampLat(Double val) {
        if (val == null) val = 0.D;
        return Math.min(Math.max(val, -85.05112878), 85.05112878);
    }

    /**
     * Longitude follows the same rule with the range [-180, 180]; null again gives 0.
     */
    private static double clampLon(Double val) {
        if (val == null) val = 0.D;
        return Math.min(Math.max(val, -180.0), 180.0);
    }
}
