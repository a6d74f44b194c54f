/*
 * Text field editing a Long through the duration converter, starting at 0, whose value property is
 * bound both ways to the formatter's value.
 */
package com.dradara.desktop.controls;

import com.dradara.desktop.converter2.DurationConverter;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class LongField extends TextField {
	private final SimpleObjectProperty<Long> value = new SimpleObjectProperty<>();

	
	public LongField() {
		TextFormatter<Long> formatter = new TextFormatter<>(DurationConverter.INSTANCE, 0L);
		setTextFormatter(formatter);
		value.bindBidirectional(formatter.valueProperty());
		// Rewrites the text with formatDuration on each value change, including changes made from
		// code through valueProperty.
		value.addListener((t, old, newVal) -> {
			setText(DurationConverter.INSTANCE.formatDuration(newVal));
		});
	}
	
	
	public SimpleObjectProperty<Long> valueProperty() {
		return value;
	}
	
}
