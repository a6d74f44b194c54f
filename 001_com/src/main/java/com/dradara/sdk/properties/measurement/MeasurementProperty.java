package com.dradara.sdk.properties.measurement;

import com.dradara.sdk.properties.ArrayProperty;
import com.dradara.sdk.properties.CompositeProperty;
import com.dradara.sdk.properties.EnumArrayProperty;
import com.dradara.sdk.properties.EnumKeyedArrayProperty;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IPropertyItem;
import com.dradara.sdk.properties.Property;
import com.dradara.units.MeasurementSystem;
import com.dradara.units.UnitDictionary;
import com.dradara.units.UnitKind;
import com.dradara.units.Units;
import com.dradara.units.distance.AltitudeSystem;
import com.dradara.units.distance.Distance;
import com.dradara.units.distance.DistanceSystem;
import com.dradara.units.distance.DistanceUnit;
import com.dradara.units.duration.TimeSystem;
import com.dradara.units.format.UnitFormat;
import com.dradara.units.format.UnitValue;
import com.dradara.units.speed.Speed;
import com.dradara.units.speed.SpeedSystem;
import com.dradara.units.speed.SpeedUnit;
import com.dradara.units.temperature.Temperature;
import com.dradara.units.temperature.TemperatureSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;

/**
 * Unified measurement-system property.
 *
 * <p>Owns a top-level {@code system} enum switch
 * ({@code INHERIT | METRIC | IMPERIAL | NAUTICAL | MIXED}) plus a global {@code format}
 * enum ({@code FULL | NORMAL | SHORT | SYMBOL}) that applies to every kind's display string.
 * Per-kind enum / enum-keyed array reference properties — only for the kinds the consumer
 * passed to the constructor.
 *
 * <p>Cascade:
 * <ul>
 *   <li>{@code system = INHERIT}: format and all per-kind props disabled — renderers fall back
 *       to the {@link Units#settings()} defaults.</li>
 *   <li>{@code system = METRIC | IMPERIAL | NAUTICAL}: each subordinate is enabled; kinds the
 *       user never touched get that system's default unit.</li>
 *   <li>{@code system = MIXED}: format and per-kind props stay enabled and keep their values —
 *       consumer drives the per-kind selectors directly.</li>
 * </ul>
 *
 * Subordinate names:
 * <pre>
 *   measurement.system
 *   measurement.format
 *   measurement.distance
 *   measurement.speed
 *   measurement.altitude
 *   measurement.time
 *   measurement.temperature
 * </pre>
 */
public class MeasurementProperty extends CompositeProperty<State.ItemState> {

    private static final String NAME_KEY = "measurement";
    private static final String PROPERTY_TITLE_KEY = "Plugin.Property.measurement";
    private static final String TITLE_KEY = "Plugin.Property.measurement.title";
    private static final String SYSTEM_TITLE_KEY = "Plugin.Property.measurement.system.title";
    private static final String SYSTEM_INHERIT_KEY = "Plugin.Property.measurement.system.inherit";
    private static final String SYSTEM_METRIC_KEY = "Plugin.Property.measurement.system.metric";
    private static final String SYSTEM_IMPERIAL_KEY = "Plugin.Property.measurement.system.imperial";
    private static final String SYSTEM_NAUTICAL_KEY = "Plugin.Property.measurement.system.nautical";
    private static final String SYSTEM_MIXED_KEY = "Plugin.Property.measurement.system.mixed";
    private static final String FORMAT_TITLE_KEY = "Plugin.Property.measurement.format.title";
    private static final String FORMAT_INHERIT_KEY = "Plugin.Property.measurement.format.inherit";
    private static final String FORMAT_FULL_KEY = "Plugin.Property.measurement.format.full";
    private static final String FORMAT_NORMAL_KEY = "Plugin.Property.measurement.format.normal";
    private static final String FORMAT_SHORT_KEY = "Plugin.Property.measurement.format.short";
    private static final String FORMAT_SYMBOL_KEY = "Plugin.Property.measurement.format.symbol";
    private static final String DISTANCE_TITLE_KEY = "Plugin.Property.measurement.distance.title";
    private static final String SPEED_TITLE_KEY = "Plugin.Property.measurement.speed.title";
    private static final String ALTITUDE_TITLE_KEY = "Plugin.Property.measurement.altitude.title";
    private static final String ALTITUDE_METERS_KEY = "Plugin.Property.measurement.altitude.meters";
    private static final String ALTITUDE_FEET_KEY = "Plugin.Property.measurement.altitude.feet";
    private static final String TIME_TITLE_KEY = "Plugin.Property.measurement.time.title";
    private static final String TIME_H24_KEY = "Plugin.Property.measurement.time.h24";
    private static final String TIME_H12_KEY = "Plugin.Property.measurement.time.h12";
    private static final String TEMPERATURE_TITLE_KEY = "Plugin.Property.measurement.temperature.title";
    private static final String TEMPERATURE_CELSIUS_KEY = "Plugin.Property.measurement.temperature.celsius";
    private static final String TEMPERATURE_FAHRENHEIT_KEY = "Plugin.Property.measurement.temperature.fahrenheit";
    private static final String TEMPERATURE_KELVIN_KEY = "Plugin.Property.measurement.temperature.kelvin";

    private final List<UnitKind> unitKinds;
    // Tracks the kinds whose per-kind unit the user chose explicitly. Kinds without an
    // explicit choice get the system default when a concrete system is applied.
    private final EnumMap<UnitKind, Boolean> kindExplicit = new EnumMap<>(UnitKind.class);
    // Set while the cascade itself writes to child properties.
    private boolean updating = false;

    private final EnumArrayProperty<MeasurementSystem> systemProperty;
    private final EnumArrayProperty<UnitFormat> formatProperty;
    private final EnumMap<UnitKind, Property<?>> kindProperties = new EnumMap<>(UnitKind.class);
    private final Property[] childProperties;
    private final AggregateState aggregateState = new AggregateState();

    public MeasurementProperty(UnitKind... unitKinds) {
        // A null varargs array is treated like an empty one, so it produces the degenerate
        // configuration with no children.
        if (unitKinds == null) unitKinds = new UnitKind[0];
        List<UnitKind> kinds = new ArrayList<>();
        // Iterating UnitKind.values() instead of the argument fixes child order to enum
        // declaration order and drops duplicates. Example: (SPEED, DISTANCE, SPEED) gives
        // [DISTANCE, SPEED].
        for (UnitKind k : UnitKind.values()) {
            if (Arrays.asList(unitKinds).contains(k)) kinds.add(k);
        }
        this.unitKinds = kinds;
        for (UnitKind k : this.unitKinds) kindExplicit.put(k, false);

        // With no kinds, systemProperty and formatProperty stay null and applySystem is never run.
        // getSystemProperty and getFormatProperty then return null, and Context falls back to
        // INHERIT and NORMAL.
        if (this.unitKinds.isEmpty()) {
            // Degenerate config: no kinds requested. Create no children, so the parent's
            // state has no children to aggregate.
            this.systemProperty = null;
            this.formatProperty = null;
            this.childProperties = new Property[0];
            return;
        }

        this.systemProperty = createSystemProperty();
        this.formatProperty = createFormatProperty();
        for (UnitKind kind : this.unitKinds) {
            kindProperties.put(kind, createKindProperty(kind));
        }

        // Insertion order fixes the child order: system, format, then the kinds in enum order.
        Map<String, Property<?>> childMap = new LinkedHashMap<>();
        childMap.put("system", systemProperty);
        childMap.put("format", formatProperty);
        for (UnitKind kind : this.unitKinds) {
            childMap.put(kind.name().toLowerCase(), kindProperties.get(kind));
        }
        this.childProperties = childMap.values().toArray(new Property[0]);

        // Child states are bound after every child exists, so the aggregate state covers exactly
        // the children returned by defineChildren.
        for (Property<?> child : this.childProperties) {
            aggregateState.addState(child.getLiveStateRaw());
        }

        // Apply the default INHERIT cascade manually, since no setter call has fired it yet.
        applySystem(MeasurementSystem.INHERIT);
    }

    @Override
    public String getName() {
        return NAME_KEY;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    @Override
    public Property[] defineChildren() {
        return childProperties;
    }

    @Override
    public State getLiveStateRaw() {
        return aggregateState;
    }

    /**
     * {@link StateContainer} subclass that lets child states be bound programmatically.
     */
    private static final class AggregateState extends StateContainer {
        @Override
        protected State.ItemState initState() {
            return new AggregateItemState();
        }

        @Override
        protected State.ItemChanges initChanges(State.ItemState stateOne, State.ItemState stateTwo) {
            return new AggregateChanges((AggregateItemState) stateOne, (AggregateItemState) stateTwo);
        }

        void addState(State childState) {
            if (childState != null) {
                addChildState(childState);
            }
        }

        public class AggregateItemState extends StateContainer.ContainerState {
        }

        public class AggregateChanges extends StateContainer.ContainerChanges {
            AggregateChanges(AggregateItemState one, AggregateItemState two) {
                super(one, two);
            }
        }
    }

    public List<UnitKind> getKinds() {
        // Returns an unmodifiable copy, so callers cannot change the kinds the cascade iterates
        // over.
        return List.copyOf(unitKinds);
    }

    public EnumArrayProperty<MeasurementSystem> getSystemProperty() {
        return systemProperty;
    }

    public EnumArrayProperty<UnitFormat> getFormatProperty() {
        return formatProperty;
    }

    /**
     * Returns null for a kind that was not passed to the constructor.
     */
    public Property<?> getPerKindProperty(UnitKind kind) {
        return kindProperties.get(kind);
    }

    private EnumArrayProperty<MeasurementSystem> createSystemProperty() {
        return new EnumArrayProperty<MeasurementSystem>(MeasurementSystem.class) {
            @Override
            public String getName() {
                return "system";
            }

            @Override
            public String getTitle() {
                return localized(SYSTEM_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                return new String[]{
                        localized(SYSTEM_INHERIT_KEY),
                        localized(SYSTEM_METRIC_KEY),
                        localized(SYSTEM_IMPERIAL_KEY),
                        localized(SYSTEM_NAUTICAL_KEY),
                        localized(SYSTEM_MIXED_KEY)
                };
            }

            public MeasurementSystem defaultSystem() {
                return MeasurementSystem.INHERIT;
            }

            @Override
            public IProperty[] dependents() {
                List<IProperty> deps = new ArrayList<>();
                // The dependents list is built on each call from the enclosing fields, so it
                // reflects kindProperties once construction has finished.
                deps.add(formatProperty);
                for (UnitKind kind : unitKinds) deps.add((IProperty) kindProperties.get(kind));
                return deps.toArray(IProperty[]::new);
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                // A null system is handled as INHERIT, which disables the subordinates.
                if (newValue == null) newValue = MeasurementSystem.INHERIT;
                applySystem((MeasurementSystem) newValue);
            }

            @Override
            public MeasurementSystem getDefault() {
                return defaultSystem();
            }
        };
    }

    private EnumArrayProperty<UnitFormat> createFormatProperty() {
        return new EnumArrayProperty<UnitFormat>(UnitFormat.class) {
            @Override
            public String getName() {
                return "format";
            }

            @Override
            public String getTitle() {
                return localized(FORMAT_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                UnitFormat[] values = UnitFormat.values();
                String[] titles = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    titles[i] = switch (values[i]) {
                        case FULL -> localized(FORMAT_FULL_KEY);
                        case NORMAL -> localized(FORMAT_NORMAL_KEY);
                        case SHORT -> localized(FORMAT_SHORT_KEY);
                        case SYMBOL -> localized(FORMAT_SYMBOL_KEY);
                    };
                }
                return titles;
            }

            public UnitFormat defaultSystem() {
                return UnitFormat.NORMAL;
            }

            @Override
            public UnitFormat getDefault() {
                return defaultSystem();
            }
        };
    }

    private Property<?> createKindProperty(UnitKind kind) {
        return switch (kind) {
            case DISTANCE -> createDistanceProperty();
            case SPEED -> createSpeedProperty();
            case ALTITUDE -> createAltitudeProperty();
            case TIME -> createTimeProperty();
            case TEMPERATURE -> createTemperatureProperty();
        };
    }

    private EnumKeyedArrayProperty<DistanceUnit> createDistanceProperty() {
        EnumKeyedArrayProperty<DistanceUnit> p = new EnumKeyedArrayProperty<DistanceUnit>(DistanceUnit.class) {
            @Override
            public String getName() {
                return "distance";
            }

            @Override
            public String getTitle() {
                return localized(DISTANCE_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                // Titles follow items(), the subset currently installed by setItems, so the labels
                // stay aligned with the items after refreshUnitItems.
                DistanceUnit[] units = items();
                String[] t = new String[units.length];
                for (int i = 0; i < units.length; i++) t[i] = unitLabel(units[i]);
                return t;
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                markKindChanged(UnitKind.DISTANCE);
            }
        };
        // Starts with the full value list, which matches the INHERIT state the constructor
        // applies.
        p.setItems(distanceUnitsFor(MeasurementSystem.INHERIT));
        return p;
    }

    private EnumKeyedArrayProperty<SpeedUnit> createSpeedProperty() {
        EnumKeyedArrayProperty<SpeedUnit> p = new EnumKeyedArrayProperty<SpeedUnit>(SpeedUnit.class) {
            @Override
            public String getName() {
                return "speed";
            }

            @Override
            public String getTitle() {
                return localized(SPEED_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                SpeedUnit[] units = items();
                String[] t = new String[units.length];
                for (int i = 0; i < units.length; i++) t[i] = unitLabel(units[i]);
                return t;
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                markKindChanged(UnitKind.SPEED);
            }
        };
        // Starts with the full value list, which matches the INHERIT state the constructor
        // applies.
        p.setItems(speedUnitsFor(MeasurementSystem.INHERIT));
        return p;
    }

    private EnumArrayProperty<AltitudeSystem> createAltitudeProperty() {
        return new EnumArrayProperty<AltitudeSystem>(AltitudeSystem.class) {
            @Override
            public String getName() {
                return "altitude";
            }

            @Override
            public String getTitle() {
                return localized(ALTITUDE_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                // Titles are indexed in enum declaration order; the exhaustive switch stops
                // compiling if a new constant is added without a title.
                AltitudeSystem[] values = AltitudeSystem.values();
                String[] t = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    t[i] = switch (values[i]) {
                        case METERS -> localized(ALTITUDE_METERS_KEY);
                        case FEET -> localized(ALTITUDE_FEET_KEY);
                    };
                }
                return t;
            }

            public AltitudeSystem defaultSystem() {
                return AltitudeSystem.METERS;
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                markKindChanged(UnitKind.ALTITUDE);
            }

            @Override
            public AltitudeSystem getDefault() {
                return defaultSystem();
            }
        };
    }

    private EnumArrayProperty<TimeSystem> createTimeProperty() {
        return new EnumArrayProperty<TimeSystem>(TimeSystem.class) {
            @Override
            public String getName() {
                return "time";
            }

            @Override
            public String getTitle() {
                return localized(TIME_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                TimeSystem[] values = TimeSystem.values();
                String[] t = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    t[i] = switch (values[i]) {
                        case H24 -> localized(TIME_H24_KEY);
                        case H12 -> localized(TIME_H12_KEY);
                    };
                }
                return t;
            }

            public TimeSystem defaultSystem() {
                return TimeSystem.H24;
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                markKindChanged(UnitKind.TIME);
            }

            @Override
            public TimeSystem getDefault() {
                return defaultSystem();
            }
        };
    }

    private EnumArrayProperty<TemperatureSystem> createTemperatureProperty() {
        return new EnumArrayProperty<TemperatureSystem>(TemperatureSystem.class) {
            @Override
            public String getName() {
                return "temperature";
            }

            @Override
            public String getTitle() {
                return localized(TEMPERATURE_TITLE_KEY);
            }

            @Override
            protected String[] defineTitles() {
                TemperatureSystem[] values = TemperatureSystem.values();
                String[] t = new String[values.length];
                for (int i = 0; i < values.length; i++) {
                    t[i] = switch (values[i]) {
                        case CELSIUS -> localized(TEMPERATURE_CELSIUS_KEY);
                        case FAHRENHEIT -> localized(TEMPERATURE_FAHRENHEIT_KEY);
                        case KELVIN -> localized(TEMPERATURE_KELVIN_KEY);
                    };
                }
                return t;
            }

            public TemperatureSystem defaultSystem() {
                return TemperatureSystem.CELSIUS;
            }

            @Override
            protected void onChanged(Object oldValue, Object newValue) {
                markKindChanged(UnitKind.TEMPERATURE);
            }

            @Override
            public TemperatureSystem getDefault() {
                return defaultSystem();
            }
        };
    }

    /**
     * Apply a system change — fires from the system property's {@code onChanged} or once at
     * construction.
     * <ul>
     *   <li>INHERIT — disable format and all per-kind widgets; clear explicit tracking.</li>
     *   <li>MIXED — enable format and all per-kind widgets, leaving their values as they are.</li>
     *   <li>concrete system — enable format and all per-kind widgets; any kind that
     *       the user never touched explicitly gets the system default materialised
     *       (metric → KM/KMH/METERS/H24/CELSIUS, imperial → MI/MPH/FEET/H12/FAHRENHEIT).</li>
     * </ul>
     *
     * <p>Guarded by {@link #updating} so the programmatic writes below
     * don't bounce back into {@link #markKindChanged}.
     */
    private void applySystem(MeasurementSystem newSystem) {
        // MIXED counts as concrete here: it enables format and every per-kind widget just like
        // METRIC, IMPERIAL and NAUTICAL; only INHERIT disables them.
        boolean concrete = newSystem != MeasurementSystem.INHERIT;
        // Called at the end of the constructor only after the unitKinds.isEmpty() early return, so
        // formatProperty is never null here.
        formatProperty.setEnabled(concrete);
        updating = true;
        try {
            for (UnitKind kind : unitKinds) {
                kindProperties.get(kind).setEnabled(concrete);
                // INHERIT forgets every explicit choice, so the next concrete system overwrites
                // all kinds with its defaults. Example: pick FEET under IMPERIAL, go INHERIT, then
                // METRIC, and altitude becomes METERS.
                if (newSystem == MeasurementSystem.INHERIT) {
                    kindExplicit.put(kind, false);
                } else if (newSystem != MeasurementSystem.MIXED) {
                    // Materialise system default for kinds that were never touched. Explicit
                    // kinds keep their per-kind choice intact across system flips.
                    if (Boolean.FALSE.equals(kindExplicit.get(kind))) {
                        // Runs before refreshUnitItems, so for distance and speed the default is
                        // set while the old item list is still installed; refreshUnitItems then
                        // keeps it only if the new subset contains it. All shown defaults belong
                        // to their own system's subset, for example NAUTICAL gives NM inside {NM,
                        // YD, FT}.
                        applyKindSystem(kind, newSystem);
                    }
                }
                // MIXED: leave widgets at their last value.
            }
            // INHERIT also takes this branch and restores the full DistanceUnit and SpeedUnit
            // value lists through the default arms of distanceUnitsFor and speedUnitsFor.
            if (newSystem != MeasurementSystem.MIXED) {
                // Refresh distance/speed items with the new system's subset, keeping the
                // current value when it is still offered.
                refreshUnitItems(newSystem);
            }
        } finally {
            // Reset in finally so an exception from a child setter cannot leave updating stuck
            // true, which would silently stop all later tracking of user choices.
            updating = false;
        }
    }

    /**
     * Mark a per-kind property as touched by the user. Triggered by per-kind {@code onChanged}.
     * Skipped while programmatic cascade is in flight ({@link #updating} flag) so we don't
     * misclassify our own writes as explicit user input.
     *
     * <p>When the parent is in a concrete system, modifying a kind switches the parent
     * to {@link MeasurementSystem#MIXED}. Under {@code MIXED} or {@code INHERIT} the system
     * is left unchanged.
     */
    private void markKindChanged(UnitKind kind) {
        // Re-entry guard: applySystem and the MIXED flip below write child values with updating
        // set, and those writes reach this method through onChanged; without the early return a
        // cascade write would be recorded as an explicit user choice and would itself try to flip
        // the system.
        if (updating) return;
        kindExplicit.put(kind, true);
        // Reached only when kinds exist, since the per-kind properties that call this are created
        // only together with systemProperty; in the empty configuration systemProperty is null and
        // no caller exists.
        MeasurementSystem eff = systemProperty.get();
        if (eff == MeasurementSystem.MIXED || eff == MeasurementSystem.INHERIT) return;
        // Concrete-system parent and the user touched a per-kind value → flip to MIXED.
        // The set call below is wrapped in updating=true so the resulting cascade does not
        // treat its own writes as user input.
        updating = true;
        try {
            // This set fires the system property's onChanged, which runs applySystem(MIXED); that
            // path only enables widgets and leaves values and item lists alone, so the value the
            // user just picked survives the flip.
            systemProperty.set(MeasurementSystem.MIXED);
        } finally {
            updating = false;
        }
    }

    /**
     * Materialise the system default for a per-kind property.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void applyKindSystem(UnitKind kind, MeasurementSystem target) {
        Property<?> prop = kindProperties.get(kind);
        Object unit = defaultUnitFor(kind, target);
        // defaultUnitFor returns a value for every kind and system shown, so this guard is never
        // taken with the current mappings.
        if (unit == null) return;
        // Per-kind properties are EnumArrayProperty or EnumKeyedArrayProperty; the pattern match
        // lets one raw set call accept the boxed unit from defaultUnitFor without a switch on the
        // kind.
        if (prop instanceof ArrayProperty ap) {
            ap.set(unit);
        }
    }

    /**
     * Rebuild the distance / speed item subsets for the given system and restore the
     * current value if it is still part of the new subset.
     */
    private void refreshUnitItems(MeasurementSystem target) {
        if (kindProperties.containsKey(UnitKind.DISTANCE)) {
            @SuppressWarnings("unchecked")
            EnumKeyedArrayProperty<DistanceUnit> p = (EnumKeyedArrayProperty<DistanceUnit>) kindProperties.get(UnitKind.DISTANCE);
            // Read the value before setItems, because replacing the item list may change or reset
            // the selection; the read value is restored afterwards only when it is still offered.
            // Example: MPS under METRIC survives a switch to NAUTICAL, whose subset is {KNOTS,
            // MPS}.
            DistanceUnit current = p.get();
            p.setItems(distanceUnitsFor(target));
            // When the current unit is missing from the new subset, the property is left with
            // whatever setItems selected. Only user-explicit kinds reach this state, because
            // untouched kinds already hold the new system's default.
            if (current != null && Arrays.asList(distanceUnitsFor(target)).contains(current)) {
                p.set(current);
            }
        }
        if (kindProperties.containsKey(UnitKind.SPEED)) {
            @SuppressWarnings("unchecked")
            EnumKeyedArrayProperty<SpeedUnit> p = (EnumKeyedArrayProperty<SpeedUnit>) kindProperties.get(UnitKind.SPEED);
            SpeedUnit current = p.get();
            p.setItems(speedUnitsFor(target));
            if (current != null && Arrays.asList(speedUnitsFor(target)).contains(current)) {
                p.set(current);
            }
        }
    }

    /**
     * Map a kind + system to its preferred per-kind default value (boxed), so the caller
     * can hand it to the per-kind property without branching on the kind.
     */
    private static Object defaultUnitFor(UnitKind kind, MeasurementSystem system) {
        return switch (kind) {
            case DISTANCE -> defaultDistanceUnit(system);
            case SPEED -> defaultSpeedUnit(system);
            case ALTITUDE -> defaultAltitudeSystem(system);
            case TIME -> defaultTimeSystem(system);
            case TEMPERATURE -> defaultTemperatureSystem(system);
        };
    }

    private static DistanceUnit defaultDistanceUnit(MeasurementSystem system) {
        return switch (system) {
            case METRIC -> DistanceUnit.KM;
            case IMPERIAL -> DistanceUnit.MI;
            case NAUTICAL -> DistanceUnit.NM;
            default -> DistanceUnit.KM;
        };
    }

    private static SpeedUnit defaultSpeedUnit(MeasurementSystem system) {
        return switch (system) {
            case METRIC -> SpeedUnit.KMH;
            case IMPERIAL -> SpeedUnit.MPH;
            case NAUTICAL -> SpeedUnit.KNOTS;
            default -> SpeedUnit.KMH;
        };
    }

    private static AltitudeSystem defaultAltitudeSystem(MeasurementSystem system) {
        // Only IMPERIAL maps to FEET; NAUTICAL and MIXED fall back to METERS. The same rule
        // applies to the time and temperature defaults below.
        return system == MeasurementSystem.IMPERIAL ? AltitudeSystem.FEET : AltitudeSystem.METERS;
    }

    private static TimeSystem defaultTimeSystem(MeasurementSystem system) {
        return system == MeasurementSystem.IMPERIAL ? TimeSystem.H12 : TimeSystem.H24;
    }

    private static TemperatureSystem defaultTemperatureSystem(MeasurementSystem system) {
        return system == MeasurementSystem.IMPERIAL ? TemperatureSystem.FAHRENHEIT : TemperatureSystem.CELSIUS;
    }

    private static DistanceUnit[] distanceUnitsFor(MeasurementSystem system) {
        return switch (system) {
            // Each concrete system gets its own subset; YD and FT appear in both the imperial and
            // nautical lists.
            case METRIC -> new DistanceUnit[]{DistanceUnit.KM, DistanceUnit.M, DistanceUnit.CM, DistanceUnit.MM};
            case IMPERIAL -> new DistanceUnit[]{DistanceUnit.MI, DistanceUnit.YD, DistanceUnit.FT, DistanceUnit.IN};
            case NAUTICAL -> new DistanceUnit[]{DistanceUnit.NM, DistanceUnit.YD, DistanceUnit.FT};
            default -> DistanceUnit.values();
        };
    }

    private static SpeedUnit[] speedUnitsFor(MeasurementSystem system) {
        return switch (system) {
            case METRIC -> new SpeedUnit[]{SpeedUnit.KMH, SpeedUnit.MPS};
            case IMPERIAL -> new SpeedUnit[]{SpeedUnit.MPH, SpeedUnit.FPS};
            case NAUTICAL -> new SpeedUnit[]{SpeedUnit.KNOTS, SpeedUnit.MPS};
            default -> SpeedUnit.values();
        };
    }

    /**
     * Display label for a per-kind enum entry — shown in the dropdown.
     * Distance and speed units are looked up in {@link com.dradara.units.UnitDictionary};
     * anything else uses the enum name.
     */
    private static String unitLabel(Enum<?> unit) {
        // Labels always use NORMAL format, independent of the format property, so dropdown entries
        // do not change when the user changes the format.
        return switch (unit) {
            case DistanceUnit u -> UnitDictionary.distance(UnitFormat.NORMAL, u);
            case SpeedUnit u -> UnitDictionary.speed(UnitFormat.NORMAL, u);
            default -> unit.name();
        };
    }

    @Override
    public Context createContext() {
        return new Context();
    }

    /**
     * Snapshot of the composite's current state for export / display.
     *
     * <ul>
     *   <li>{@code INHERIT} — null for every per-kind selection; helpers
     *       {@link #effectiveDistanceSystem} etc. fall back to {@link Units#settings()}.</li>
     *   <li>Any other system — each per-kind selection is read from its widget.</li>
     * </ul>
     */
    public class Context extends Property.Context {
        private final MeasurementSystem system;
        private final UnitFormat format;
        private final DistanceUnit distance;
        private final SpeedUnit speed;
        private final AltitudeSystem altitude;
        private final TimeSystem time;
        private final TemperatureSystem temperature;

        protected Context() {
            // System and format are read once, so a Context is a fixed snapshot and does not
            // follow later property changes.
            this.system = systemProperty != null ? systemProperty.get() : MeasurementSystem.INHERIT;
            UnitFormat f = formatProperty != null ? formatProperty.get() : null;
            this.format = f != null ? f : UnitFormat.NORMAL;

            this.distance = valueFor(UnitKind.DISTANCE, DistanceUnit.class);
            this.speed = valueFor(UnitKind.SPEED, SpeedUnit.class);
            this.altitude = valueFor(UnitKind.ALTITUDE, AltitudeSystem.class);
            this.time = valueFor(UnitKind.TIME, TimeSystem.class);
            this.temperature = valueFor(UnitKind.TEMPERATURE, TemperatureSystem.class);
        }

        /**
         * Per-kind value of the widget, or {@code null} under {@code INHERIT}, when the kind
         * has no property, or when the value is not of the expected type.
         */
        private <T> T valueFor(UnitKind kind, Class<T> type) {
            // Under INHERIT every per-kind field is null even when a widget still holds a value,
            // so the effective* and resolve* helpers fall back to Units.settings() or automatic
            // selection.
            if (system == MeasurementSystem.INHERIT) return null;
            Property<?> prop = kindProperties.get(kind);
            if (prop == null) return null;
            IPropertyItem<?> item = (IPropertyItem<?>) prop;
            Object v = item.get();
            // A value of an unexpected type becomes null instead of throwing a ClassCastException.
            return type.isInstance(v) ? type.cast(v) : null;
        }

        /** {@code true} when the caller selected INHERIT — every per-kind field is null and
         *  effective* helpers resolve via {@link Units#settings()}. */
        public boolean isInherit() {
            return system == MeasurementSystem.INHERIT;
        }

        public MeasurementSystem system() {
            return system;
        }

        public UnitFormat format() {
            return format;
        }

        public DistanceUnit distance() {
            return distance;
        }

        public SpeedUnit speed() {
            return speed;
        }

        public AltitudeSystem altitude() {
            return altitude;
        }

        public TimeSystem time() {
            return time;
        }

        public TemperatureSystem temperature() {
            return temperature;
        }

        /**
         * Resolve the distance unit at format time. When {@code distance} is unset we
         * fall back to {@link Distance#pickAuto(long)}.
         */
        public DistanceUnit resolveDistance(long metres) {
            // The fallback picks a unit from the magnitude, so different metre values may format
            // in different units within one INHERIT context.
            return distance != null ? distance : Distance.pickAuto(metres);
        }

        /**
         * Resolve the speed unit at format time. When {@code speed} is unset we fall back
         * to the unit of {@link #effectiveSpeedSystem()}.
         */
        public SpeedUnit resolveSpeed(int mps) {
            // The mps argument is not used for resolution. An unset speed follows the system
            // mapping, not the magnitude.
            if (speed != null) return speed;
            return speedFromSystem();
        }

        private SpeedUnit speedFromSystem() {
            return switch (effectiveSpeedSystem()) {
                case KMH -> SpeedUnit.KMH;
                case MPH -> SpeedUnit.MPH;
                case KNOTS -> SpeedUnit.KNOTS;
                case MPS -> SpeedUnit.MPS;
            };
        }

        /**
         * Convenience formatter: distance long-metres → string, in the selected
         * {@code distance} unit or, when unset, via {@link Distance#pretty}.
         */
        public String formatDistance(long metres) {
            if (distance != null) return Distance.prettyAs(metres, distance, format);
            return Distance.pretty(metres, format);
        }

        /**
         * Convenience formatter: speed int-m/s → string, in the selected {@code speed}
         * unit or, when unset, via {@link Speed#pretty}.
         */
        public String formatSpeed(int mps) {
            if (speed != null) return Speed.prettyAs(mps, speed, format);
            return Speed.pretty(mps, format);
        }

        // ── Mixed-unit pipeline: each helper returns (number, label) so the renderer
        //    can place them separately.

        /** Numeric + unit-label parts for the resolved distance unit. */
        public UnitValue distanceParts(long metres) {
            DistanceUnit u = resolveDistance(metres);
            double v = Distance.toUnit(metres, u);
            String label = UnitDictionary.distance(format, u);
            return new UnitValue(v, label);
        }

        /** Numeric + unit-label parts for the resolved speed unit. */
        public UnitValue speedParts(int mps) {
            SpeedUnit u = resolveSpeed(mps);
            double v = Speed.toUnit(mps, u);
            String label = UnitDictionary.speed(format, u);
            return new UnitValue(v, label);
        }

        /**
         * Altitude parts. The altitude kind resolves via {@link AltitudeSystem}
         * (METERS/FEET) and is mapped onto a {@link DistanceUnit} for conversion and
         * the dictionary lookup.
         */
        public UnitValue altitudeParts(long metres) {
            AltitudeSystem as = altitude != null ? altitude : Units.settings().getAltitudeSystem();
            // Altitude is converted through DistanceUnit, so it shares the distance dictionary
            // labels. Any AltitudeSystem other than FEET is shown in M.
            DistanceUnit u = as == AltitudeSystem.FEET ? DistanceUnit.FT : DistanceUnit.M;
            double v = Distance.toUnit(metres, u);
            String label = UnitDictionary.distance(format, u);
            return new UnitValue(v, label);
        }

        /**
         * Convenience formatter: altitude long-metres → string, with the unset {@code altitude}
         * routed through {@link Units#settings()}'s {@code getAltitudeSystem()}.
         */
        public String formatAltitude(long metres) {
            return Distance.prettyAs(metres,
                    (altitude != null ? altitude : Units.settings().getAltitudeSystem()) == AltitudeSystem.FEET
                            ? DistanceUnit.FT : DistanceUnit.M, format);
        }

        /** Temperature parts for the effective temperature system. */
        public UnitValue temperatureParts(double celsius) {
            TemperatureSystem ts = effectiveTemperatureSystem();
            double v = Temperature.toUnit(celsius, ts);
            String label = UnitDictionary.temperature(format, ts);
            return new UnitValue(v, label);
        }

        /**
         * One-call temperature formatter using {@link Temperature#prettyAs} with the
         * effective temperature system.
         */
        public String formatTemperature(double celsius) {
            return Temperature.prettyAs(celsius, effectiveTemperatureSystem(), format);
        }

        // ── Effective system resolution: when the caller drives INHERIT, fall back to
        //    Units.settings(). Useful for consumers that want a concrete system to branch on.

        public TimeSystem effectiveTimeSystem() {
            return time != null ? time : Units.settings().getTimeSystem();
        }

        public TemperatureSystem effectiveTemperatureSystem() {
            return temperature != null ? temperature : Units.settings().getTemperatureSystem();
        }

        public DistanceSystem effectiveDistanceSystem() {
            if (system == MeasurementSystem.INHERIT) {
                return Units.settings().getDistanceSystem();
            }
            return switch (system) {
                case METRIC -> DistanceSystem.METRIC;
                case IMPERIAL -> DistanceSystem.IMPERIAL;
                case NAUTICAL -> DistanceSystem.NAUTICAL;
                // Under MIXED there is no single distance system, so the global setting is used,
                // the same as under INHERIT.
                default -> Units.settings().getDistanceSystem();
            };
        }

        public SpeedSystem effectiveSpeedSystem() {
            if (system == MeasurementSystem.INHERIT) {
                return Units.settings().getSpeedSystem();
            }
            return switch (system) {
                case METRIC -> SpeedSystem.KMH;
                case IMPERIAL -> SpeedSystem.MPH;
                case NAUTICAL -> SpeedSystem.KNOTS;
                // Under MIXED the global speed setting is used, the same as under INHERIT.
                default -> Units.settings().getSpeedSystem();
            };
        }
    }
}
