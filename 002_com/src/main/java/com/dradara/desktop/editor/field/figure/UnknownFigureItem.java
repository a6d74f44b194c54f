/*
 * Property page for an image figure of unknown kind, whose title comes from the owner's
 * unknown-figure title property, fetched on the first titleProperty call and then cached.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.layer.ImageFigure;

import javafx.beans.property.ReadOnlyStringProperty;

public final class UnknownFigureItem extends FigureField<ImageFigure> {

	protected static final String UNKNOWN_FIGURE_KEY = "Properties.Figure.Unknown";
	private ReadOnlyStringProperty unknownTitleCache = null;

	public UnknownFigureItem(
			MixelTitleKeys owner,
			ImageFigure figure) {
		super(owner, figure);
	}

	@Override
	public final ReadOnlyStringProperty titleProperty() {
		if (unknownTitleCache == null) {
			unknownTitleCache = getOwner().getUnknownFigureTitleProperty();
		}
		return unknownTitleCache;
	}
}
