/*
 * State holding a Long identifier, compared and hashed by that value. IdState captures the value
 * as a primitive long, and IdChanges holds the difference between two snapshots. A change is
 * reported when the base reports one or the difference is not zero.
 */
package org.cydebex.core.state;

import java.util.Objects;

/**
 * Identifier state; a new instance without a given value takes the next sequence number.
 */
public class Id extends State{

    /**
     * Shared by every Id: the first Id built without a value gets 1, the next 2, and so on.
     */
    private static long sId = 1;

    private final LongValue mValue = new LongValue(this, 0L, 0L);

    public Id(Long id) {
        super();
        mValue.set(id);
    }

    public Id() {
        // Post-increment hands over the current counter and then advances it.
        this(sId++);
    }

    public Long get() {
        return mValue.get();
    }

    public void set(Long id) {
        mValue.set(id);
    }

    public void set(Id state) {
        set(state.get());
    }

    /**
     * Two Ids are equal when their values are equal, and then hash alike; other objects fall back
     * to the base equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Id){
            Id other = (Id) obj;
            return Objects.equals(get(), other.get());
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(get());
    }

    public class IdState extends ItemState {

        public final long value;

        protected IdState() {
            super();

            // Unboxing into a long means a null id throws NullPointerException when a snapshot is
            // taken.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("IdState[%s]", value);
        }
    }

    public class IdChanges extends ItemChanges {

        public final long value;

        protected IdChanges(IdState current, IdState previous) {
            super(current, previous);

            // Ids 5 then 7 give 2; equal ids give 0, so this field reports no change.
            value = current.value - previous.value;
        }

        @Override
        public boolean hasChanged() {
            if (super.hasChanged()){
                return true;
            }
            return value != 0;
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
    protected ItemChanges initChanges(ItemState act, ItemState lst) {
        return new IdChanges((IdState) act, (IdState) lst);
    }

    @Override
    public IdChanges getChanges(ItemState current, ItemState last) {
        return (IdChanges) super.getChanges(current, last);
    }

    @Override
    public String toString() {
        // The hash part equals the value's hash, so Ids with the same value print the same prefix.
        return String.format("Id@" + hashCode() + "[%s]", get());
    }
}
