/*
 * Registry that keys NamedFactory instances by their own name and builds a VisualItem from the
 * factory found for a given name.
 */
package com.dradara.figure.state;

import java.util.HashMap;
import java.util.Map;

public final class FactoryRegistry {
    private final Map<String, NamedFactory> factories;

    public FactoryRegistry() {
        this.factories = new HashMap<String, NamedFactory>();
    }

    public final void register(final NamedFactory namedFactory) {
        // A factory with a name that is already present replaces the earlier one, because
        // HashMap.put overwrites the entry.
        this.factories.put(namedFactory.getName(), namedFactory);
    }

    private void unregister(final String s) {
        this.factories.remove(s);
    }

    private NamedFactory findFactory(final String s) {
        return this.factories.get(s);
    }

    public final VisualItem createByName(final String s) {
        final NamedFactory namedFactory;
        // An unknown name, including null, gives null rather than an exception.
        if ((namedFactory = this.factories.get(s)) == null) {
            return null;
        }
        return namedFactory.create();
    }
}
