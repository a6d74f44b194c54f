/*
 * Base property page that keeps the strings owner given at construction and forwards every
 * translate and localizedProperty call to it; these methods and dispose are final, so subclasses
 * cannot change them.
 */
package com.dradara.desktop.properties.layer;

import com.dradara.common.Titled;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.app.LocalizedStrings;

import javafx.beans.property.ReadOnlyStringProperty;

public abstract class AbstractPropertyItem extends DisplayPage implements Titled, LocalizedStrings {

	private final LocalizedStrings owner;

	public AbstractPropertyItem(LocalizedStrings owner) {
		this.owner = owner;
	}

	protected LocalizedStrings getStrings() {
		return owner;
	}

	@Override
	public final String translate(String key) {
		return owner.translate(key);
	}

	@Override
	public final ReadOnlyStringProperty localizedProperty(String key) {
		return owner.localizedProperty(key);
	}

	@Override
	public final void dispose() {
		super.dispose();
	}
}
