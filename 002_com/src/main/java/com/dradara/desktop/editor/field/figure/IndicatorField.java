/*
 * Builds the property editor panel for an indicator node. It asks the node's indicator for its
 * property definitions and display configuration, turns each property into an editor through
 * createField, and buckets the editors by their configured group. The groups are visited in the
 * order PluginFigureItem.byWeight returns. Within a group, editors without a non-empty title are
 * flattened into one block under the localized group header, and each titled editor gets its own
 * DisplayGroup. The panel title is taken from the indicator's own title string, not from a
 * localization key.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.desktop.editors.BooleanDisplay;
import com.dradara.desktop.editors.ColorDisplay;
import com.dradara.desktop.editors.ComboDisplay;
import com.dradara.desktop.editors.CompositeDisplay;
import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DoublePropertyItem;
import com.dradara.desktop.editors.FontNamePropertyItem;
import com.dradara.desktop.editors.IntegerOption;
import com.dradara.desktop.editors.IntegerSliderOption;
import com.dradara.desktop.editors.IntegerSpinnerOption;
import com.dradara.desktop.editors.SensorPropertyField;
import com.dradara.desktop.editors.SourceIdEditor;
import com.dradara.desktop.editors.StringValueEditor;
import com.dradara.desktop.editors.TemplateStateItem;
import com.dradara.desktop.editors.TextAlignEditor;
import com.dradara.desktop.editors.TextPropertyEditor;
import com.dradara.desktop.editors.Titled;
import com.dradara.desktop.editors.TimeZonePropertyItem;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.layer.Layer;
import com.dradara.sdk.IIndicator;
import com.dradara.sdk.properties.ArrayProperty;
import com.dradara.sdk.properties.BooleanProperty;
import com.dradara.sdk.properties.ColorProperty;
import com.dradara.sdk.properties.CompositeProperty;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.DisplayHint;
import com.dradara.sdk.properties.DoubleProperty;
import com.dradara.sdk.properties.FontNameProperty;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.IntegerProperty;
import com.dradara.sdk.properties.IntegerSliderProperty;
import com.dradara.sdk.properties.IntegerSpinnerProperty;
import com.dradara.sdk.properties.KeyedArrayProperty;
import com.dradara.sdk.properties.Property;
import com.dradara.sdk.properties.PropertyGroup;
import com.dradara.sdk.properties.SensorProperty;
import com.dradara.sdk.properties.SourceProperty;
import com.dradara.sdk.properties.StringProperty;
import com.dradara.sdk.properties.TextAlignProperty;
import com.dradara.sdk.properties.TextProperty;
import com.dradara.sdk.properties.TextTemplateProperty;
import com.dradara.sdk.properties.TimeZoneProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

public final class IndicatorField extends ContainerLayer {

    /**
     * Filled on the first titleProperty call with a copy of the indicator's title string, so later
     * changes to that title are not reflected.
     */
    private ReadOnlyStringProperty title;

    public IndicatorField(MixelTitleKeys titleKeys, IndicatorNode node) {
        super(titleKeys, node);
    }

    @Override
    public final ReadOnlyStringProperty titleProperty() {
        if (title == null) {
            // The unit must be an IndicatorNode; any other unit type throws ClassCastException
            // here.
            IIndicator unit = ((IndicatorNode)getUnit()).getIndicator();
            this.title = new SimpleStringProperty(unit.getTitle());
        }
        return this.title;
    }

    private void addPropertyFields(IndicatorNode unit) {
        IProperty[] properties;
        IIndicator indicator = unit.getIndicator();
        if ((properties = indicator.defineProperties()) == null || properties.length == 0)
            return;
        DisplayConfig config = new DisplayConfig();
        indicator.configureDisplay(config);
        Map<PropertyGroup, List<ValueGroupEditor>> propertiesMap = new TreeMap<>(Comparator.comparingInt(PropertyGroup::getWeight));
        for (IProperty p : properties) {
            if (!(p instanceof Property property))
                continue;
            ValueGroupEditor field = createField((Property<?>)property, config);
            if (field == null)
                continue;
            PropertyGroup group = config.getGroup((Property<?>)property);
            propertiesMap.computeIfAbsent(group,k -> new ArrayList<>())
                    .add(field);
        }
        for (Map.Entry<PropertyGroup, List<ValueGroupEditor>> entry:propertiesMap.entrySet()) {
            PropertyGroup group = entry.getKey();
            List<ValueGroupEditor> fields = entry.getValue();
            List<ValueEditor> normalFields = new ArrayList<>();
            List<Titled> specialFields = new ArrayList<>();
            for (ValueGroupEditor element : fields) {
                Titled titledField;
                if (element instanceof Titled && hasTitle(titledField = (Titled)element)) {
                    specialFields.add(titledField);
                    continue;
                }
                for (ValueEditor valueEditor : element.getValues())
                    normalFields.add(valueEditor);
            }
            ReadOnlyStringProperty groupTitle = localizedProperty(group.getTitleKey());
            if (!normalFields.isEmpty()) {
                addItemsWithHeader(normalFields.toArray(new ValueEditor[0]), groupTitle);
            } else if (!specialFields.isEmpty()) {
                Titled titledField = specialFields.remove(0);
                DisplayGroup displayGroup = new DisplayGroup(((ValueGroupEditor)titledField).getValues(), titledField.getTitle());
                displayGroup.setHeaderProperty(groupTitle);
                addItems(displayGroup);
            }
            for (Titled specialField : specialFields) {
                addItems(new DisplayGroup(((ValueGroupEditor)specialField)
                        .getValues(), specialField.getTitle()));
            }
        }
    }

    private void addGroupedFields(IndicatorNode unit) {
        IProperty[] properties;
        IIndicator indicator = unit.getIndicator();
        if ((properties = indicator.defineProperties()) == null || properties.length == 0)
            return;
        DisplayConfig config = new DisplayConfig();
        indicator.configureDisplay(config);
        Map<PropertyGroup, List<ValueGroupEditor>> propertiesMap = new TreeMap<>(Comparator.comparingInt(PropertyGroup::getWeight));
        for (IProperty p : properties) {
            if (!(p instanceof Property property))
                continue;
            ValueGroupEditor field = createField((Property<?>)property, config);
            if (field == null)
                continue;
            PropertyGroup group = config.getGroup((Property<?>)property);
            propertiesMap.computeIfAbsent(group,k -> new ArrayList<>())
                    .add(field);
        }
        for (Map.Entry<PropertyGroup, List<ValueGroupEditor>> entry:propertiesMap.entrySet()) {
            PropertyGroup group = entry.getKey();
            List<ValueGroupEditor> fields = entry.getValue();
            List<ValueEditor> normalFields = new ArrayList<>();
            List<Titled> specialFields = new ArrayList<>();
            for (ValueGroupEditor element : fields) {
                Titled titledField;
                if (element instanceof Titled && hasTitle(titledField = (Titled)element)) {
                    specialFields.add(titledField);
                    continue;
                }
                for (ValueEditor valueEditor : element.getValues())
                    normalFields.add(valueEditor);
            }
            ReadOnlyStringProperty groupTitle = localizedProperty(group.getTitleKey());
            if (!normalFields.isEmpty()) {
                addItemsWithHeader(normalFields.toArray(new ValueEditor[0]), groupTitle);
            } else if (!specialFields.isEmpty()) {
                Titled titledField = specialFields.remove(0);
                DisplayGroup displayGroup = new DisplayGroup(((ValueGroupEditor)titledField).getValues(), titledField.getTitle());
                displayGroup.setHeaderProperty(groupTitle);
                addItems(displayGroup);
            }
            for (Titled specialField : specialFields) {
                addItems(new DisplayGroup(((ValueGroupEditor)specialField)
                        .getValues(), specialField.getTitle()));
            }
        }
    }

    /**
     * Returns true only when the title property exists and holds a non-empty string. A title made
     * only of whitespace still counts, because isEmpty is used rather than isBlank.
     */
    private static boolean hasTitle(Titled specField) {
        ReadOnlyStringProperty title;
        return ((title = specField.getTitle()) != null && title.get() != null && !title.get().isEmpty());
    }

    /**
     * Maps a property to its editor using the first instanceof check that matches, so the order of
     * checks decides the result. The dedicated slider and spinner property types are tested before
     * the generic IntegerProperty, whose editor is chosen by the display hint instead. A type that
     * matches nothing returns null, and init then drops that property.
     */
    public static ValueGroupEditor createField(Property<?> property, DisplayConfig config) {
        // The hint is looked up for every property but is only consulted in the IntegerProperty
        // branch.
        DisplayHint hint = config.getDisplayHint(property);
        if (property instanceof SensorProperty)
            return new SensorPropertyField((SensorProperty<?>)property);
        if (property instanceof SourceProperty)
            return new SourceIdEditor((SourceProperty)property);
        if (property instanceof IntegerSliderProperty)
            return new IntegerSliderOption((IntegerSliderProperty)property);
        if (property instanceof IntegerSpinnerProperty)
            return new IntegerSpinnerOption((IntegerSpinnerProperty)property);
        if (property instanceof IntegerProperty) {
            // A switch on a null hint throws NullPointerException, so the config must return a
            // hint for plain integer properties. Any hint other than SLIDER or SPINNER falls back
            // to IntegerOption; for example, hint SPINNER gives an IntegerSpinnerOption.
            switch (hint) {
                case SLIDER:
                    return new IntegerSliderOption((IntegerProperty)property);
                case SPINNER:
                    return new IntegerSpinnerOption((IntegerProperty)property);
                default:
                    return new IntegerOption((IntegerProperty)property);
            }
        }
        if (property instanceof FontNameProperty)
            return new FontNamePropertyItem((FontNameProperty)property);
        if (property instanceof ColorProperty)
            return new ColorDisplay((ColorProperty)property);
        if (property instanceof DoubleProperty)
            return new DoublePropertyItem((DoubleProperty)property);
        if (property instanceof ArrayProperty)
            return ComboDisplay.ofArray((ArrayProperty<?>)property);
        if (property instanceof KeyedArrayProperty)
            return ComboDisplay.ofKeyedArray((KeyedArrayProperty<?>)property);
        if (property instanceof TextProperty)
            return new TextPropertyEditor((TextProperty)property);
        if (property instanceof TimeZoneProperty)
            return new TimeZonePropertyItem((TimeZoneProperty)property);
        // Checked after TextProperty and TimeZoneProperty. If either of those is a StringProperty
        // subtype, moving this check higher would give it the plain string editor.
        if (property instanceof StringProperty)
            return new StringValueEditor((StringProperty)property);
        if (property instanceof BooleanProperty)
            return new BooleanDisplay((BooleanProperty)property);
        if (property instanceof TextTemplateProperty)
            return new TemplateStateItem((TextTemplateProperty)property);
        if (property instanceof TextAlignProperty)
            return new TextAlignEditor((TextAlignProperty)property);
        // The only editor here that also receives the display config.
        if (property instanceof CompositeProperty) {
            CompositeProperty composite = (CompositeProperty)property;
            return new CompositeDisplay(composite, config);
        }
        return null;
    }


    @Override
    protected final void init(Layer layer) {
        // The layer must be an IndicatorNode; the cast throws otherwise.
        IndicatorNode unit = (IndicatorNode)layer;

        IProperty[] properties;
        IIndicator indicator = unit.getIndicator();
        // Null or empty property definitions add nothing to the panel, not even an empty group
        // header.
        if ((properties = indicator.defineProperties()) == null || properties.length == 0)
            return;

        DisplayConfig config = new DisplayConfig();
        // The indicator fills the config before any hint or group is looked up, so this call must
        // come before the loop.
        indicator.configureDisplay(config);

        // Groups are ordered by weight; groups with equal weight keep their first-seen order.
        Map<PropertyGroup, List<ValueGroupEditor>> propertiesMap = new LinkedHashMap<>();
        for (IProperty p : properties) {
            // Only Property instances get editors; other IProperty implementations are skipped.
            if (!(p instanceof Property))
                continue;
            Property<?> property = (Property<?>)p;
            ValueGroupEditor field = createField(property, config);
            if (field == null)
                continue;
            // Each editor is appended to its group's bucket in property-definition order, and a
            // new bucket is created the first time a group is seen.
            PropertyGroup group = config.getGroup(property);
            propertiesMap.computeIfAbsent(group, k -> new ArrayList<>())
                    .add(field);
        }

        // byWeight supplies the order in which groups are visited, and each iteration adds the
        // panel items for one group.
        for (Map.Entry<PropertyGroup, List<ValueGroupEditor>> entry : PluginFigureItem.byWeight(propertiesMap)){
            PropertyGroup group = entry.getKey();
            List<ValueGroupEditor> fields = entry.getValue();

            List<ValueEditor> normalFields = new ArrayList<>();
            List<Titled> specialFields = new ArrayList<>();
            // Titled editors with a non-empty title are kept whole, and every other editor
            // contributes its individual value editors to one flat list. For example, fields [A
            // untitled with 2 values, B titled, C untitled with 1 value] give 3 normal editors and
            // the special list [B].
            for (var field : fields) {
                if (field instanceof Titled specField && hasTitle(specField)) {
                    specialFields.add(specField);
                } else {
                    for (ValueEditor valueEditor : field.getValues()) {
                        normalFields.add(valueEditor);
                    }
                }
            }

            // The header text comes from the group's title key through localization, not from any
            // field's title.
            ReadOnlyStringProperty groupTitle = localizedProperty(group.getTitleKey());
            // When there are normal editors, the group header goes on that flat block, and every
            // titled field follows as a separate group without the header.
            if (!normalFields.isEmpty()) {
                addItemsWithHeader(normalFields.toArray(new ValueEditor[0]), groupTitle);
            } else if (!specialFields.isEmpty()) {
                Titled specField = specialFields.remove(0);
                DisplayGroup displayGroup = new DisplayGroup(((ValueGroupEditor)specField).getValues(), specField.getTitle());
                displayGroup.setHeaderProperty(groupTitle);
                addItems(displayGroup);
            }
            // The remaining titled fields appear as separate groups labelled by their own titles,
            // in their original order within the group.
            for (Titled specField : specialFields) {
                addItems(new DisplayGroup(((ValueGroupEditor)specField).getValues(), specField.getTitle()));
            }
        }
    }
}
