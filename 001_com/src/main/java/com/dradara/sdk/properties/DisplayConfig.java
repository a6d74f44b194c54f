/*
 * Keeps two maps keyed by property, one to a display group and one to a display hint. A property
 * that was never configured gets PropertyGroup.DEFAULT and DisplayHint.DEFAULT. set() returns this
 * so calls can be chained.
 */
package com.dradara.sdk.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Сопоставляет свойствам группу и подсказку отображения.
 */
public class DisplayConfig {

    private final Map<Property<?>, PropertyGroup> groups = new HashMap<>();
    private final Map<Property<?>, DisplayHint> hints = new HashMap<>();

    public DisplayConfig set(Property<?> property, PropertyGroup group) {
        // Updates only the group. A hint recorded by an earlier three-argument call stays in
        // place.
        groups.put(property, group);
        return this;
    }

    public DisplayConfig set(Property<?> property, PropertyGroup group, DisplayHint hint) {
        groups.put(property, group);
        // Calling again with the same property replaces both the earlier group and hint.
        hints.put(property, hint);
        return this;
    }

    public PropertyGroup getGroup(Property<?> property) {
        return groups.getOrDefault(property, PropertyGroup.DEFAULT);
    }

    public DisplayHint getDisplayHint(Property<?> property) {
        return hints.getOrDefault(property, DisplayHint.DEFAULT);
    }
}
