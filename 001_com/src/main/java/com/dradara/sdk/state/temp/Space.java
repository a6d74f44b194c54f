/*
 * A single measurement: a double value tagged as absolute or relative. SpaceState copies the value
 * and type when constructed. SpaceChanges subtracts such a snapshot from a fresh snapshot of the
 * same Space, so hasChanged is true when either difference is nonzero.
 */
package com.dradara.sdk.state.temp;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StateGroup;

public class Space extends StateGroup {
    /**
     * Абсолютная величина
     */
    public static final int TYPE_ABSOLUTE = 0;

    /**
     * Относительная величина
     */
    public static final int TYPE_RELATIVE = 1;

    private final double value;
    private final int type;

    public Space(double value, int type) {
        this.value = value;
        // Normalizes the type: only TYPE_RELATIVE is kept, and anything else, such as 2 or -1, is
        // stored as TYPE_ABSOLUTE, so every instance answers true to exactly one of isAbsolute and
        // isRelative.
        this.type = type != Space.TYPE_RELATIVE ? Space.TYPE_ABSOLUTE : type;
    }

    public Space(double value) {
        this(value,Space.TYPE_ABSOLUTE);
    }

    public double getValue() {
        return value;
    }

    public int getType() {
        return type;
    }

    public boolean isAbsolute() {
        return getType() == TYPE_ABSOLUTE;
    }

    public boolean isRelative() {
        return getType() == TYPE_RELATIVE;
    }

    public class SpaceState extends ContainerState {
        public final double value;
        public final int type;

        protected SpaceState() {
            super();
            value = getValue();
            type = getType();
        }
    }

    public class SpaceChanges extends ContainerChanges {

        public final double value;
        public final int type;

        protected SpaceChanges(SpaceState s) {
            super(null, null);
            SpaceState current = Space.this.getState();
            // Differences are current minus previous: a snapshot of 10 absolute against a current
            // 25 relative gives value 15 and type 1, and the reverse gives -15 and -1.
            value = current.value - s.value;
            type = current.type - s.type;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0 || type != 0;
        }
    }

    @Override
    protected StateContainer.ContainerState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public SpaceState getState() {
        return new SpaceState();
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState newState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public SpaceChanges getChanges(SpaceState prevState) {
        return new SpaceChanges(prevState);
    }

    /**
     * A null value yields null instead of a Space, so optional numbers pass straight through;
     * instance also goes through the constructor's type normalization.
     */
    public static Space absolute(Double value) {
        return value == null ? null : new Space(value, TYPE_ABSOLUTE);
    }

    public static Space relative(Double value) {
        return value == null ? null : new Space(value, TYPE_RELATIVE);
    }

    public static Space instance(Double value, int type) {
        return value == null ? null : new Space(value, type);
    }

}
