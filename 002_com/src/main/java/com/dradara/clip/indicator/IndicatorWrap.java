package com.dradara.clip.indicator;

import com.dradara.plugin.indicator.PluginWrap;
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

/**
 * Per-indicator wrapper held by {@link PluginWrap}.
 *
 * <p>One {@code IndicatorWrap} wraps one SDK {@link IIndicator} published by a plugin.
 */
public class IndicatorWrap extends LocalizedItem {

    // ---- Constants ---------------------------------------------------------

    /** Global indicator key prefix: {@code Plagin.Indicator.}. */
    public static final String INDICATOR_KEY_PREFIX = "Plagin.Indicator.";

    /** Prefix for per-indicator action keys: {@code Plagin.Action.Mixel.Add.}. */
    public static final String ACTION_ADD_KEY_PREFIX = "Plagin.Action.Mixel.Add.";

    /** Skin key prefix: {@code Plagin.Indicator.Skin.}. */
    public static final String SKIN_KEY_PREFIX = INDICATOR_KEY_PREFIX + "Skin.";

    /** Default skin name. */
    public static final String DEFAULT_SKIN_NAME = "default";

    /** Default skin key: {@code Plagin.Indicator.Skin..default}. */
    public static final String DEFAULT_SKIN_KEY = SKIN_KEY_PREFIX + "." + DEFAULT_SKIN_NAME;

    /** Default skin title key: {@code Plagin.Indicator.Skin..default.title}. */
    public static final String DEFAULT_SKIN_TITLE_KEY = DEFAULT_SKIN_KEY + ".title";

    // ---- State -------------------------------------------------------------
    private final PluginWrap plaginWrap;
    private final IIndicator indicator;
    private final String uid;
    private final String actionKeyAddOnMixel;
    private final IndicatorSkin defaultSkin;
    private final IndicatorSkin[] customSkins;

    /** Sensor-type IDs declared by {@link IIndicator#defineProperties()}. */
    private Set<String> requiredSensorTypes;

    private String title;

    // ---- Construction ------------------------------------------------------

    /**
     * Creates an {@code IndicatorWrap} that owns an already-registered
     * {@link IIndicator} instance.
     */
    public IndicatorWrap(PluginWrap plaginWrap, IIndicator indicator) {
        this.plaginWrap = plaginWrap;
        this.indicator = indicator;
        // The UID joins the plugin UID and the indicator name with a dot, e.g. plugin "acme" and
        // indicator "cpu" give "acme.cpu"; the owning plugin must already be loaded, because
        // getPlagin() is called here.
        this.uid = plaginWrap.getPlagin().getUID() + "." + indicator.getName();
        // The action key is derived from the UID, so two indicators with the same name in one
        // plugin share an action key.
        this.actionKeyAddOnMixel = ACTION_ADD_KEY_PREFIX + uid;

        // The default skin title is localized once, at construction; a later language change does
        // not update it.
        this.defaultSkin = IndicatorSkin.fromIndicator(indicator,
                Localization.localized(DEFAULT_SKIN_TITLE_KEY));

        // This may be null; getCustomSkins() turns null into an empty array for callers.
        this.customSkins = indicator.defineSkins();
    }

    // ---- Accessors ---------------------------------------------------------

    /** Owning {@link PluginWrap}. */
    public PluginWrap getPlaginWrap() {
        return plaginWrap;
    }

    public IPlagin getPlagin() {
        return getPlaginWrap().getPlagin();
    }

    /** The wrapped SDK indicator. */
    public IIndicator getIndicator() {
        return indicator;
    }

    /** Unique UID of IIndicator: plagin-uid + indicator name. */
    public String getUID() {
        return uid;
    }

    /**
     * Lazily computes the set of sensor type IDs that this indicator needs.
     *
     * <p>Reflects only top-level {@link SensorProperty} properties; other
     * kinds of properties do not contribute sensor needs.
     *
     * @return unmodifiable set, never {@code null}.
     */
    public Set<String> getRequiredSensorTypes() {
        // The set is computed once and cached, so properties that defineProperties() adds later
        // are not reflected.
        if (requiredSensorTypes == null) {
            Set<String> types = new LinkedHashSet<String>();
            IProperty[] ps = indicator.defineProperties();
            // Nested properties inside containers are not scanned; a null property array gives an
            // empty set.
            if (ps != null) for (IProperty p : ps) {
                if (p instanceof SensorProperty) {
                    String t = ((SensorProperty) p).getSensorType();
                    // Null sensor types are skipped, and the LinkedHashSet drops duplicates while
                    // keeping first-seen order.
                    if (t != null) types.add(t);
                }
            }
            requiredSensorTypes = Collections.unmodifiableSet(types);
        }
        return requiredSensorTypes;
    }


    // ---- Actions -----------------------------------------------------------

    /** Action-key for a per-row "Add on Mixel" action. */
    public String getActionKeyAddOnMixel() {
        return actionKeyAddOnMixel;
    }

    // ---- Skins -------------------------------------------------------------

    /** Default (auto-derived) skin. */
    public IndicatorSkin getDefaultSkin() {
        return defaultSkin;
    }

    /** Plugin-defined custom skins, in declaration order. */
    public IndicatorSkin[] getCustomSkins() {
        // A new empty array is returned on each call when no skins are defined; a non-null array
        // is returned as the same instance, not a copy.
        return customSkins == null ? new IndicatorSkin[0] : customSkins;
    }

    // ---- Property cloning --------------------------------------------------

    /**
     * Copies property values from {@code src.defineProperties()} into {@code dst}.
     *
     * <p>Src and dst properties are joined by name.
     *
     * <p>For each pairing: {@link IPropertyItem} ⇒ {@code set} (same class only);
     * {@link IPropertyContainer} ⇒ recursive; other {@link Property} subtypes ⇒
     * {@code fromJSON(toJSON(false))}.
     *
     * @param src source indicator
     * @param dst destination indicator
     */
    private void copyIndicatorProperties(IIndicator src, IIndicator dst) {
        IProperty[] srcProps = src.defineProperties();
        IProperty[] dstProps = dst.defineProperties();
        // The loop is driven by dst, so src properties with no match by name in dst are ignored.
        if (dstProps == null) {
            return;
        }

        for (IProperty dstProp : dstProps) {
            if (dstProp == null) {
                continue;
            }
            // Matching is by name only, and the first src property with that name wins when names
            // repeat.
            IProperty srcProp = findProperty(srcProps, dstProp.getName());
            if (srcProp == null) {
                continue;
            }

            copyProperty(srcProp, dstProp);
        }
    }

    /**
     * Constructs a new indicator of the same class and copies all property values.
     *
     * @return the clone, or {@code null} if it could not be created or filled
     */
    public final IIndicator cloneIndicator() {
        final IIndicator indicatorClone;
        try {
            // A public or accessible no-arg constructor is needed; an indicator class without one
            // cannot be cloned and yields null.
            indicatorClone = this.getIndicator().getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            System.getLogger(IndicatorWrap.class.getName())
                    .log(System.Logger.Level.ERROR, "Failed to instantiate indicator clone for " + getUID(), e);
            return null;
        }

        try {
            // Any exception from a property setter or from JSON round-tripping discards the
            // half-filled clone rather than returning it.
            this.copyIndicatorProperties(this.getIndicator(), indicatorClone);
        } catch (Exception e) {
            System.getLogger(IndicatorWrap.class.getName())
                    .log(System.Logger.Level.ERROR, "Failed to copy properties for " + getUID(), e);
            return null;
        }

        return indicatorClone;
    }

    // ---- Internal helpers --------------------------------------------------

    private static IProperty findProperty(IProperty[] props, String name) {
        if (props == null || name == null) return null;
        for (IProperty p : props) {
            if (p != null && name.equals(p.getName())) return p;
        }
        return null;
    }

    private static IProperty[] toPropertyArray(Property[] props) {
        if (props == null) {
            return null;
        }
        IProperty[] result = new IProperty[props.length];
        for (int i = 0; i < props.length; i++) {
            // Elements that are not IProperty become null slots, which the callers skip, so array
            // positions still line up with the input.
            result[i] = props[i] instanceof IProperty ? (IProperty) props[i] : null;
        }
        return result;
    }

    private void copyProperty(IProperty srcProp, IProperty dstProp) {
        if (srcProp instanceof IPropertyItem srcValue
                && dstProp instanceof IPropertyItem dstValue) {

            // Only copy between properties of the same class.
            if (srcProp.getClass() != dstProp.getClass()) {
                return;
            }

            dstValue.set(srcValue.get());
            return;
        }

        // Containers recurse by child name, with the same dst-driven matching used at the top
        // level.
        if (srcProp instanceof IPropertyContainer srcRoot
                && dstProp instanceof IPropertyContainer dstRoot) {

            IProperty[] srcChildren = toPropertyArray(srcRoot.defineChildren());
            IProperty[] dstChildren = toPropertyArray(dstRoot.defineChildren());
            if (dstChildren == null) {
                return;
            }

            for (IProperty dstChild : dstChildren) {
                if (dstChild == null) {
                    continue;
                }
                IProperty srcChild = findProperty(srcChildren, dstChild.getName());
                if (srcChild == null) {
                    continue;
                }
                copyProperty(srcChild, dstChild);
            }
            return;
        }

        // This fallback runs only if neither value-item nor container matched on both sides, e.g.
        // an item on one side and a container on the other is copied through JSON when both are
        // Property.
        if (srcProp instanceof Property srcItem
                && dstProp instanceof Property dstItem) {
            dstItem.fromJSON(srcItem.toJSON(false));
        }
    }

}
