/*
 * Keeps data managers keyed by name in insertion order, filled lazily from the built-in set on
 * first access.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.db.DataManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cydebex.core.state.LongState;

public abstract class ModelProperty<A> extends Property<LongState.LongItemState> implements IProperty {

	private final Map<String, DataManager> managers = new LinkedHashMap<>();

	protected abstract DataManager[] defineBuiltinManagers();

	public Map<String, DataManager> getManagers() {
		// Emptiness triggers the load, so if the built-in set is empty or null it is asked for
		// again on the next call.
		if (managers.isEmpty()) {
			DataManager[] builtin = defineBuiltinManagers();
			if (builtin != null) {
				for (DataManager m : builtin) {
					// A later manager with an existing name replaces the earlier one but keeps the
					// earlier position.
					managers.put(m.getName(), m);
				}
			}
		}
		return managers;
	}

	public void addManager(DataManager manager) {
		// Loading the built-ins first matters: otherwise an added manager would make the map
		// non-empty and the built-ins would never load.
		getManagers();
		managers.put(manager.getName(), manager);
	}
}
