/*
 * Holds a set of JSON property states keyed by property name and writes them back into an
 * indicator's properties. A skin comes from an indicator's current skinnable properties, from
 * stored JSON with a props object, or from transfers through the Builder. toJSON writes title and
 * props in the shape fromJSON reads, while the id is kept outside the JSON and passed to fromJSON
 * separately. apply walks the property tree and matches properties by name.
 */
package com.dradara.sdk;

import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IPropertyContainer;
import com.dradara.sdk.properties.IPropertyItem;
import com.dradara.sdk.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Скин индикатора: набор значений свойств по их именам, который можно применить к индикатору.
 * <p>
 * Значение ищется сначала по имени свойства верхнего уровня, затем среди дочерних свойств
 * контейнеров, поэтому скин может задать и целое свойство, и отдельного ребёнка.
 * </p>
 */
public final class IndicatorSkin {

    private final String id;
    private final String title;
    /**
     * Maps a property name to its JSON state; a property whose name is missing here is left
     * untouched by apply.
     */
    private final Map<String, JSONObject> values;

    private IndicatorSkin(String id, String title, Map<String, JSONObject> values) {
        this.id = id;
        this.title = title;
        this.values = values;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** Начать построение скина. */
    public static Builder builder(String id, String title) {
        return new Builder(id, title);
    }

    /** Скин из текущих значений доступных для скина свойств индикатора. */
    public static IndicatorSkin fromIndicator(IIndicator indicator, String title) {
        Map<String, JSONObject> values = new LinkedHashMap<>();
        IProperty[] props = indicator.defineProperties();
        if (props != null) {
            for (IProperty p : props) {
                // Unnamed or non-skinnable properties are skipped, so this skin can never restore
                // them.
                if (p instanceof Property<?> prop && prop.isSkinnable() && prop.getName() != null)
                    values.put(prop.getName(), prop.toJSON(false));
            }
        }
        return new IndicatorSkin(indicator.getName(), title, values);
    }

    public static IndicatorSkin fromJSON(String id, JSONObject json) {
        Map<String, JSONObject> values = new LinkedHashMap<>();
        JSONObject props = json.optJSONObject("props");
        if (props != null) {
            for (String name : props.keySet())
                values.put(name, props.getJSONObject(name));
        }
        // A missing title reads as null, and a missing props object gives an empty skin whose
        // apply changes nothing.
        return new IndicatorSkin(id, json.optString("title", null), values);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("props", new JSONObject(values));
        return json;
    }

    /** Применить скин к свойствам индикатора. */
    public void apply(IIndicator indicator) {
        apply(indicator.defineProperties());
    }

    private void apply(Object[] props) {
        if (props == null)
            return;
        for (Object p : props) {
            // A property not marked skinnable is skipped together with its children, even when a
            // child has a stored value.
            if (!(p instanceof Property<?> prop) || !prop.isSkinnable())
                continue;
            JSONObject value = values.get(prop.getName());
            if (value != null) {
                // The value before and after fromJSON is read only for IPropertyItem properties;
                // other properties report null both times to fireChanged.
                Object prev = p instanceof IPropertyItem<?> item ? item.get() : null;
                prop.fromJSON(value);
                prop.fireChanged(prev, p instanceof IPropertyItem<?> item ? item.get() : null);
            } else if (p instanceof IPropertyContainer container) {
                apply(container.defineChildren());
            }
        }
    }

    /** Построитель скина из {@link IndicatorSkinTransfer}. */
    public static final class Builder {
        private final String id;
        private final String title;
        private final Map<String, JSONObject> values = new LinkedHashMap<>();

        private Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Builder set(IndicatorSkinTransfer transfer) {
            values.put(transfer.getProperty().getName(), transfer.getState());
            return this;
        }

        public IndicatorSkin build() {
            return new IndicatorSkin(id, title, values);
        }
    }
}
