/*
 * Base for factories that carry a fixed name and build a VisualItem from create.
 */
package com.dradara.figure.state;

public abstract class NamedFactory {
    private final String name;

    protected NamedFactory(final String name) {
        // FactoryRegistry uses this name as the map key, so two factories with equal names replace
        // each other there.
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public abstract VisualItem create();
}
