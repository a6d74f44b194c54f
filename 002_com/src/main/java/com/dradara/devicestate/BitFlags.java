package com.dradara.devicestate;

import org.cydebex.core.state.LongState;

public class BitFlags extends LongState {
    public BitFlags() {
        super();
    }

    public BitFlags(Long value) {
        super(value);
    }

    /**
     * Sets one bit over the current value, with null read as 0. The mask is a long, so index is
     * taken mod 64.
     */
    public final void setBit(int index) {
        set(getZeroIfNull() | (1L << index));
    }

    private void clearBit(int index) {
        set(getZeroIfNull() & ~(1 << index));
    }

    /**
     * True when bit index is set. A null value reads as 0, so every bit is false.
     */
    public final boolean hasBit(int index) {
        return (getZeroIfNull() & (1L << index)) != 0;
    }

    @Override
    public void set(Long value) {
        super.set(value);
    }
}
