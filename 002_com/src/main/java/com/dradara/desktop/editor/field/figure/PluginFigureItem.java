/*
 * Property page for a plugin figure layer. It asks the plugin figure for its property definitions
 * and display config, turns each usable property into an editor, and groups the editors by the
 * group the config assigns them to. It then adds one headed section per group in weight order,
 * before the superclass init runs. Both init overloads cast the unit to FigureLayer and take this
 * same path, and the title is read once from the layer and cached.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.ValueGroupEditor;
import com.dradara.clip.indicator.FigureLayer;
import com.dradara.layer.ImageFigure;
import com.dradara.layer.VisibleUnit;
import com.dradara.sdk.figures.Figure;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.Property;
import com.dradara.sdk.properties.PropertyGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Element in properties based on a plugin figure
 */
public final class PluginFigureItem extends FigureField {

	/**
	 * Filled on the first titleProperty call with the layer's title at that moment, then returned
	 * unchanged.
	 */
	private ReadOnlyStringProperty titleCache = null;

	public PluginFigureItem(
			MixelTitleKeys owner,
			FigureLayer figure) {
		super(owner, figure);
	}

	@Override
	public final ReadOnlyStringProperty titleProperty() {
		if (titleCache == null) {
			titleCache = new SimpleStringProperty(((FigureLayer) getUnit()).getTitle());
		}
		return titleCache;
	}

	/** The groups ordered by weight; groups with equal weight keep their first-seen order. */
	static List<Map.Entry<PropertyGroup, List<ValueGroupEditor>>> byWeight(
			Map<PropertyGroup, List<ValueGroupEditor>> groups) {
		// Copies the entries so the map is left as is; List.sort is stable, so groups first seen
		// as G1 (weight 2), G2 (weight 1), G3 (weight 2) come out as G2, G1, G3.
		List<Map.Entry<PropertyGroup, List<ValueGroupEditor>>> sorted = new ArrayList<>(groups.entrySet());
		sorted.sort(Comparator.comparingInt(
				(Map.Entry<PropertyGroup, List<ValueGroupEditor>> e) -> e.getKey().getWeight()));
		return sorted;
	}

	private void addPropertyGroups(FigureLayer layer) {
		Figure figure = layer.getPluginFigure();
		IProperty[] props;
		// A null or empty definition array skips all groups, but super.init still runs below.
		if ((props = figure.defineProperties()) != null
				&& props.length > 0) {
			DisplayConfig config = new DisplayConfig();
			figure.configureDisplay(config);

			// Groups are ordered by weight; groups with equal weight keep their first-seen order.
			Map<PropertyGroup, List<ValueGroupEditor>> groups =
					new LinkedHashMap<>();
			ValueGroupEditor editor;
			Property property;
			for (IProperty prop : props) {
				// Definitions that are not Property, or for which createField returns null, add no
				// editor and open no group.
				if (!(prop instanceof Property)) {
					continue;
				}
				property = (Property) prop;

				if ((editor = IndicatorField.createField(property, config)) == null) {
					continue;
				}
				groups
						.computeIfAbsent(config.getGroup(property), propertyGroup -> new ArrayList<>())
						.add(editor);
			}

			for (Map.Entry<PropertyGroup, List<ValueGroupEditor>> entry : byWeight(groups)) {
				addItemsWithHeader(
						entry.getValue().stream().flatMap(it -> Arrays.stream(it.getValues())).toArray(ValueEditor[]::new),
						localizedProperty(entry.getKey().getTitleKey())
				);
			}
		}

		super.init(layer);
	}

	@Override
	protected final void init(ImageFigure layer) {
		addPropertyGroups((FigureLayer) layer);
	}

	@Override
	protected final void init(VisibleUnit layer) {
		addPropertyGroups((FigureLayer) layer);
	}
}
