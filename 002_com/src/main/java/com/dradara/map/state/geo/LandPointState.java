/*
 * A single map point stored as two DoubleValue fields, each defaulting to 0.0. Every setter clamps
 * latitude to the Web Mercator range and longitude to -180..180, and maps a null input to 0.0.
 * LandPointItemState takes a snapshot of both coordinates when it is built. LandPointChanges
 * reports the difference between two snapshots. JSON writes both coordinates as rounded values and
 * reads each key only when it is present.
 */
package com.dradara.map.state.geo;

import org.cydebex.core.state.DoubleValue;
import org.cydebex.core.state.State;
import org.json.JSONObject;

public class LandPointState extends State {

    /**
     * Both arguments are 0.0, so a new point sits at (0, 0).
     */
    private final DoubleValue lat = new DoubleValue(this, 0.0, 0.0);

    private final DoubleValue lon = new DoubleValue(this, 0.0, 0.0);

    public LandPointState() {
    }

    public LandPointState(Double lat, Double lon) {
        super();
        this.lat.set(clampLat(lat));
        // Uses the same null-to-0.0 rule and clamping as clampLon, written inline.
        this.lon.set(Math.min(Math.max(lon != null ? lon : 0.0, -180.0), 180.0));
    }

    public double getLat() {
        return lat.get();
    }

    public void setLat(double lat) {
        this.lat.set(clampLat(lat));
    }

    /**
     * A null latitude is stored as 0.0 rather than throwing.
     */
    public void setLat(Double lat) {
        this.lat.set(clampLat(lat));
    }

    public double getLon() {
        return lon.get();
    }

    public void setLon(double lon) {
        this.lon.set(clampLon(lon));
    }

    public void setLon(Double lon) {
        this.lon.set(clampLon(lon));
    }

    /**
     * Both values go through the Double overloads, so null becomes 0.0 and out-of-range values are
     * clamped.
     */
    public final void setCoords(Double lat, Double lon) {
        setLat(lat);
        setLon(lon);
    }

    @Override
    public String toString() {
        return String.format("LandPoint@%s[lat=%s;lon=%s]", hashCode(), getLat(), getLon());
    }

    @Override
    protected ItemState initState() {
        return new LandPointItemState();
    }

    @Override
    protected ItemChanges initChanges(ItemState prevState, ItemState targetState) {
        return new LandPointChanges((LandPointItemState) prevState, (LandPointItemState) targetState);
    }

    @Override
    public LandPointItemState getState() {
        return (LandPointItemState) super.getState();
    }

    /**
     * Calls super.getChanges directly and casts the result. Because it does not call the
     * overriding getChanges, there is no loop between the two methods.
     */
    public final LandPointChanges changesBetween(ItemState prevState, ItemState targetState) {
        return (LandPointChanges) super.getChanges(prevState, targetState);
    }

    private LandPointChanges changesFrom(ItemState prevState) {
        return (LandPointChanges) super.getChanges(prevState);
    }

    @Override
    public ItemChanges getChanges(ItemState prevState, ItemState targetState) {
        // Routes through changesBetween, which casts the result to LandPointChanges.
        return changesBetween(prevState, targetState);
    }

    public class LandPointItemState extends State.ItemState {
        public final double lat;
        public final double lon;

        protected LandPointItemState() {
            // Both coordinates are copied at construction, so later sets on the point do not
            // change this snapshot.
            this.lat = LandPointState.this.getLat();
            this.lon = LandPointState.this.getLon();
        }

        @Override
        public String toString() {
            return String.format("LandPointState@%s[lat=%s;lon=%s]", hashCode(), lat, lon);
        }
    }

    public class LandPointChanges extends State.ItemChanges {
        public final double latDelta;
        public final double lonDelta;

        protected LandPointChanges(LandPointItemState prevState, LandPointItemState targetState) {
            super(prevState, targetState);
            // Each delta is previous minus target. For example, moving latitude from 10 to 12
            // gives latDelta -2.
            latDelta = prevState.lat - targetState.lat;
            lonDelta = prevState.lon - targetState.lon;
        }

        @Override
        public boolean hasChanged() {
            // Uses exact comparison, so any nonzero difference counts as a change. A NaN delta
            // also counts, because NaN != 0.0 is true.
            return super.hasChanged() || latDelta != 0.0 || lonDelta != 0.0;
        }
    }

    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Both coordinates pass through DoubleValue.round with 8 only for the output. The stored
        // values stay as they are.
        json.put(KEY_LAT, DoubleValue.round(getLat(), 8));
        json.put(KEY_LON, DoubleValue.round(getLon(), 8));
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Each key is optional. An absent key keeps the current coordinate, and a present value is
        // clamped by the setter.
        if (json.has(KEY_LAT)) {
            setLat(json.getDouble(KEY_LAT));
        }
        if (json.has(KEY_LON)) {
            setLon(json.getDouble(KEY_LON));
        }
    }

    // Web Mercator latitude limits
    private static double clampLat(Double lat) {
        return Math.min(Math.max(lat != null ? lat : 0.0, -85.05112878), 85.05112878);
    }

    private static double clampLon(Double lon) {
        return Math.min(Math.max(lon != null ? lon : 0.0, -180.0), 180.0);
    }
}
