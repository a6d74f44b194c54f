/*
 * Long-valued state used as an identifier. equals and hashCode follow only the held value, so two
 * Id objects holding the same number match each other in hash-based collections. The no-argument
 * constructor takes its number from a static counter shared by every Id.
 */
package org.cydebex.core.state;

import java.util.Objects;

/**
 * Long primitive container. Used for identifiers.
 */
public class Id extends State {

    /**
     * Next number for the no-argument constructor. The post-increment hands out 1, 2, 3 in
     * creation order.
     */
    private static long sId = 1;

    private final LongValue mValue;

    public Id(Long id) {
        // Created with 0 for both trailing arguments, then set to the given id.
        mValue = new LongValue(this, 0L, 0L);
        mValue.set(id);
    }

    public Id() {
        this(sId++);
    }

    public Long get() {
        return mValue.get();
    }

    public void set(Long value) {
        mValue.set(value);
    }

    public void set(Id item) {
        set(item.get());
    }

    @Override
    public boolean equals(Object object) {

        // Ids compare by value, and equal Ids hash alike.
        if (object instanceof Id) {
            return Objects.equals(this.get(), ((Id) object).get());
        }

        // Objects that are not Id fall back to the parent's equals.
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        // Hash comes from the value alone, matching equals. Changing an Id's value while it is a
        // key in a hash collection leaves it filed under the old hash.
        return Objects.hashCode(this.get());
    }


    @Override
    public String toString() {
        return String.format("Id@" + hashCode() + "[%s]", get());
    }

    @Override
    protected IdState initState() {
        return new IdState();
    }

    @Override
    public IdState getState_2() {
        return (IdState) super.getState_2();
    }

    @Override
    protected ItemChanges initChanges(ItemState aState, ItemState bState) {
        return new IdChanges((IdState) aState, (IdState) bState);
    }

    @Override
    public IdChanges getChanges(ItemState stateAfter, ItemState stateBefore) {
        return (IdChanges) super.getChanges(stateAfter, stateBefore);
    }

    public class IdState extends State.ItemState {

        public final long value;

        protected IdState() {
            super();
            // get() is unboxed into a primitive long here, so a null value would throw
            // NullPointerException.
            value = get();
        }

        @Override
        public String toString() {
            return String.format("IdState[%s]", this.value);
        }

    }

    public class IdChanges extends State.ItemChanges {

        public final long value;

        protected IdChanges(IdState ss1, IdState ss2){
            super(ss1, ss2);
            // Signed difference of the two ids, first minus second. Any nonzero result counts as a
            // change.
            value = ss1.value - ss2.value;
        }

        public boolean hasChanged() {
            if (!super.hasChanged()) {
                if (value == 0) {
                    return false;
                }
                return true;
            }
            return true;
        }
    }

    @Override
    public IState.IItemState getState(){
        return getState_2();
    }
}
