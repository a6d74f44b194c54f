/*
 * Wraps one indicator from a plugin and derives its identifiers once at construction: a uid of the
 * plugin UID and indicator name, an action key built on that uid, a default skin with a localized
 * title, and the indicator's own skins. Sensor types are gathered lazily from its SensorProperty
 * entries. cloneIndicator makes a fresh instance through the no-argument constructor and copies
 * property values by name. Leaf items are copied directly, containers are walked child by child,
 * and other Property pairs are copied through a JSON round trip.
 */
package com.dradara.plugin.indicator;

import com.dradara.sdk.IIndicator;
import com.dradara.sdk.IPlagin;
import com.dradara.sdk.IndicatorSkin;
import com.dradara.sdk.i18n.Localization;
import com.dradara.sdk.i18n.LocalizedItem;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IPropertyContainer;
import com.dradara.sdk.properties.IPropertyItem;
import com.dradara.sdk.properties.Property;
import com.dradara.sdk.properties.SensorProperty;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class IndicatorWrap extends LocalizedItem {

    public static final String INDICATOR_PREFIX = "Plagin.Indicator.";
    public static final String ACTION_PREFIX = "Plagin.Action.Mixel.Add.";

    public static final String SKIN_PREFIX = INDICATOR_PREFIX + "Skin.";
    public static final String DEFAULT_SKIN = "default";
    public static final String DEFAULT_SKIN_ID = SKIN_PREFIX + "." + DEFAULT_SKIN;
    public static final String DEFAULT_SKIN_TITLE_KEY = DEFAULT_SKIN_ID + ".title";

    private final PluginWrap pluginWrap;
    private final IIndicator indicator;
    private final String uid;
    private final String actionKey;
    private final IndicatorSkin defaultSkin;
    private final IndicatorSkin[] skins;
    private Set<String> sensorTypes;
    private String title;

    public IndicatorWrap(PluginWrap pluginWrap, IIndicator indicator) {
        this.pluginWrap = pluginWrap;
        this.indicator = indicator;
        // Example: plugin UID "p1" and indicator name "Gauge" give uid "p1.Gauge" and action key
        // "Plagin.Action.Mixel.Add.p1.Gauge".
        this.uid = pluginWrap.getPlagin().getUID() + "." + indicator.getName();
        this.actionKey = ACTION_PREFIX + this.uid;
        this.defaultSkin = IndicatorSkin.fromIndicator(indicator, Localization.localized(DEFAULT_SKIN_TITLE_KEY));
        // defineSkins is called once here and may return null; getCustomSkins handles that case.
        this.skins = indicator.defineSkins();
    }

    public final PluginWrap getPlaginWrap() {
        return pluginWrap;
    }

    private IPlagin getPlugin() {
        return pluginWrap.getPlagin();
    }

    public final IIndicator getIndicator() {
        return indicator;
    }

    public final String getUID() {
        return uid;
    }

    private Set<String> getSensorTypes() {
        // Built on the first call and cached. LinkedHashSet keeps declaration order and drops
        // duplicate types, null types are skipped, and the result cannot be modified.
        if (this.sensorTypes == null) {
            Set<String> types = new LinkedHashSet<>();
            IProperty[] properties = indicator.defineProperties();
            if (properties != null) {
                for (IProperty property : properties) {
                    if (property instanceof SensorProperty sensorProperty) {
                        String type = sensorProperty.getSensorType();
                        if (type != null) {
                            types.add(type);
                        }
                    }
                }
            }
            this.sensorTypes = Collections.unmodifiableSet(types);
        }
        return this.sensorTypes;
    }

    public final String getActionKeyAddOnMixel() {
        return actionKey;
    }

    public final IndicatorSkin getDefaultSkin() {
        return defaultSkin;
    }

    public final IndicatorSkin[] getCustomSkins() {
        // A null from defineSkins becomes an empty array so callers can loop without a null check;
        // a non-null array is returned as is.
        return skins != null ? skins : new IndicatorSkin[0];
    }

    // Copies values of same-named properties from source into target.
    private void copyProperties(IIndicator source, IIndicator target) {
        IProperty[] sourceProperties = source.defineProperties();
        IProperty[] targetProperties = target.defineProperties();
        // Source properties may be null; findProperty then finds nothing, and the target keeps its
        // defaults.
        if (targetProperties == null) {
            return;
        }
        for (IProperty targetProperty : targetProperties) {
            IProperty prop = targetProperty;
            if (prop == null) {
                continue;
            }
            // Matching is by name, and the first source entry with that name wins; target
            // properties with no source match keep the values the fresh instance gave them.
            IProperty src = findProperty(sourceProperties, prop.getName());
            if (src != null) {
                copyProperty(src, prop);
            }
        }
    }

    public final IIndicator cloneIndicator() {
        IIndicator copy;
        try {
            // getDeclaredConstructor needs a no-argument constructor. A missing or inaccessible
            // one raises a ReflectiveOperationException, and the method returns null, so callers
            // must handle null.
            copy = indicator.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            System.getLogger(IndicatorWrap.class.getName()).log(System.Logger.Level.ERROR,
                    "Failed to instantiate indicator clone for " + this.uid, e);
            return null;
        }
        try {
            copyProperties(this.indicator, copy);
            return copy;
        } catch (Exception e) {
            System.getLogger(IndicatorWrap.class.getName()).log(System.Logger.Level.ERROR,
                    "Failed to copy properties for " + this.uid, e);
            return null;
        }
    }

    private static IProperty findProperty(IProperty[] properties, String name) {
        if (properties == null || name == null) {
            return null;
        }
        for (IProperty property : properties) {
            IProperty candidate = property;
            if (candidate == null) {
                continue;
            }
            if (name.equals(candidate.getName())) {
                return candidate;
            }
        }
        return null;
    }

    private static IProperty[] toPropertyArray(Property[] properties) {
        if (properties == null) {
            return null;
        }
        IProperty[] result = new IProperty[properties.length];
        for (int i = 0; i < properties.length; i++) {
            // Entries that are not IProperty become null so indexes line up; findProperty skips
            // nulls.
            result[i] = properties[i] instanceof IProperty p ? p : null;
        }
        return result;
    }

    private void copyProperty(IProperty source, IProperty target) {
        // Checks run in order: item, then container, then the JSON fallback, so an object that is
        // both an item and a container is copied as an item.
        if (source instanceof IPropertyItem srcItem && target instanceof IPropertyItem tgtItem) {
            // The classes must match exactly; a subclass paired with its parent class is skipped.
            if (source.getClass() != target.getClass()) {
                return;
            }
            tgtItem.set(srcItem.get());
            return;
        }
        if (source instanceof IPropertyContainer srcContainer && target instanceof IPropertyContainer tgtContainer) {
            IProperty[] sourceChildren = toPropertyArray(srcContainer.defineChildren());
            IProperty[] targetChildren = toPropertyArray(tgtContainer.defineChildren());
            if (targetChildren == null) {
                return;
            }
            for (IProperty targetChild : targetChildren) {
                IProperty child = targetChild;
                if (child == null) {
                    continue;
                }
                // Children are matched by name at each level, so nested containers are copied
                // recursively.
                IProperty sourceChild = findProperty(sourceChildren, child.getName());
                if (sourceChild != null) {
                    copyProperty(sourceChild, child);
                }
            }
            return;
        }
        if (source instanceof Property sourceProp && target instanceof Property targetProp) {
            // Serializes the source and loads the result into the target, for Property pairs that
            // are neither items nor containers.
            targetProp.fromJSON(sourceProp.toJSON(false));
        }
    }
}
