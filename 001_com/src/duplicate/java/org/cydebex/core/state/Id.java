/*
 * Numeric identity wrapped in a State: a no-arg Id takes the next value from a counter shared by
 * all instances, starting at 1. Equality and hashing depend only on the value. IdState snapshots
 * the value, and IdChanges holds the difference between two snapshots.
 */
package org.cydebex.core.state;

import java.util.Objects;

public class Id extends State {
    /**
     * Shared by every Id created with the no-arg constructor; each such call takes the current
     * value and then increments it.
     */
    private static long nextId = 1;

    private final LongValue valueHolder = new LongValue(this, 0L, 0L);

    public Id(Long value) {
        valueHolder.set(value);
    }

    public Id() {
        this(nextId++);
    }

    public Long get() {
        return valueHolder.get();
    }

    public void set(Long value) {
        valueHolder.set(value);
    }

    public void set(Id value) {
        set(value.get());
    }

    @Override
    public boolean equals(Object object) {
        // Two Ids are equal when their values match, and then hash alike.
        if (object instanceof Id) {
            return Objects.equals(get(), ((Id) object).get());
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(get());
    }

    @Override
    public String toString() {
        // Because hashCode comes from the value, two equal Ids print the same text.
        return String.format("Id@" + hashCode() + "[%s]", get());
    }

    public class IdState extends ItemState {
        public final long value;

        protected IdState() {
            // Unboxes the Long, so the value must not be null when a snapshot is taken.
            this.value = Id.this.get();
        }

        @Override
        public String toString() {
            return String.format("IdState[%s]", value);
        }
    }

    public class IdChanges extends ItemChanges {
        public final long value;

        protected IdChanges(IdState state, IdState prevState) {
            super(state, prevState);
            // For snapshots 7 and 5 this is 2; any non-zero difference counts as a change.
            this.value = state.value - prevState.value;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value != 0;
        }
    }

    @Override
    protected IdState initState() {
        return new IdState();
    }

    @Override
    public IdState getState() {
        return (IdState) super.getState();
    }

    @Override
    protected ItemChanges initChanges(ItemState state, ItemState prevState) {
        return new IdChanges((IdState) state, (IdState) prevState);
    }

    @Override
    public IdChanges getChanges(ItemState state, ItemState prevState) {
        return (IdChanges) super.getChanges(state, prevState);
    }
}
