/*
 * Edits a Layer's title as text, showing a fallback string whenever the stored title is null or
 * empty. Writing back either the fallback text or blank text stores null instead, so the layer
 * keeps no title of its own and goes on showing the fallback. The group's state is the layer's
 * title state.
 */
package com.dradara.desktop.editors;

import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyStringProperty;

import org.cydebex.core.state.StateList;

import com.dradara.layer.Layer;

public class StringOption extends ValueGroupEditor {

	private final Layer source;
	private final Supplier<String> fallback;
	private final StringDisplay display;
	private ReadOnlyStringProperty title;

	public StringOption(Layer source, Supplier<String> fallback) {
		super();
		this.source = source;
		this.fallback = fallback;
		display = new StringDisplay();
	}

	public ReadOnlyStringProperty getTitle() {
		return title;
	}

	public void setTitle(ReadOnlyStringProperty title) {
		this.title = title;
	}

	@Override
	protected final StateList createStates() {
		return new StateList(source.getTitle());
	}

	@Override
	protected final ValueEditor[] createEditors() {
		return new ValueEditor[] { display };
	}

	public final class StringDisplay extends TextValueEditor {
		@Override
		protected final ReadOnlyStringProperty createTitle() {
			return StringOption.this.getTitle();
		}

		private String notifyListener() {
			// Example: a stored title of "" shows the fallback's current text, and a stored title
			// of "Roads" shows "Roads".
			String current = source.getTitle().get();
			if (current != null && !current.isEmpty()) {
				return current;
			}
			return fallback.get();
		}

		private void writeText(String text) {
			// Trims first, so "  Roads " is stored as "Roads" and "   " clears the title.
			String value = text == null ? "" : text.trim();
			// a blank text or the fallback text clears the stored title
			if (value.isEmpty() || value.equals(fallback.get())) {
				source.getTitle().set((String) null);
			} else {
				source.getTitle().set(value);
			}
		}

		@Override
		protected final void setRawValue(String value) {
			String text = (String) value;
			writeText(text);
		}

		@Override
		protected final String getRawValue() {
			String current = source.getTitle().get();
			if (current != null && !current.isEmpty()) {
				return current;
			}
			return fallback.get();
		}
	}
}
