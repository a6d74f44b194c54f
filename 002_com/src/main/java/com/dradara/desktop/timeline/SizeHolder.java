/*
 * Wraps a single Size, set once through the private constructor, as a State subclass; the class
 * exposes no accessor for it.
 */
package com.dradara.desktop.timeline;

import org.cydebex.core.state.Size;
import org.cydebex.core.state.State;

public final class SizeHolder extends State {

    private final Size size;

    private SizeHolder(Size size) {
        this.size = size;
    }

    @Override
    protected final ItemState initState() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected final ItemChanges initChanges(ItemState state, ItemState lastState) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
