/*
 * Property page for a layer of unknown kind, built on the container layer page and titled by the
 * localized text under the unknown-layer title key, looked up once and cached.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.layer.Layer;

import javafx.beans.property.ReadOnlyStringProperty;

public final class UnknownLayerItem extends ContainerLayer<Layer> {

	protected static final String UNKNOWN_LAYER_KEY = "Properties.Layer.Unknown";
	/**
	 * Resolves to Properties.Layer.Unknown.title.
	 */
	protected static final String UNKNOWN_LAYER_TITLE_KEY = UNKNOWN_LAYER_KEY + ".title";

	private ReadOnlyStringProperty unknownLayerTitleCache = null;

	public UnknownLayerItem(
			MixelTitleKeys owner,
			Layer layer) {
		super(owner, layer);
	}

	@Override
	public final ReadOnlyStringProperty titleProperty() {
		if (unknownLayerTitleCache == null) {
			unknownLayerTitleCache = localizedProperty(UNKNOWN_LAYER_TITLE_KEY);
		}
		return unknownLayerTitleCache;
	}
}
