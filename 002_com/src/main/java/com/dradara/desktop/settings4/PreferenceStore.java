package com.dradara.desktop.settings4;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Properties backed by one user preferences node: each is read from the node when created and
 * written back on every change.
 */
final class PreferenceStore {

	private final Preferences preferences;
	/**
	 * Kept so that load() and reset() can read every property again.
	 */
	private final List<Runnable> loaders = new ArrayList<>();
	/**
	 * True while a loader runs, so the change listener does not write the value just read back to
	 * the node.
	 */
	private boolean loading;

	private PreferenceStore(Preferences preferences) {
		this.preferences = preferences;
	}

	static PreferenceStore forNode(String name) {
		return new PreferenceStore(Preferences.userRoot().node(name));
	}

	Preferences getPreferences() {
		return preferences;
	}

	BooleanProperty booleanProperty(String name, boolean defaultValue) {
		var p = new SimpleBooleanProperty();
		return bind(p, () -> p.set(preferences.getBoolean(name, defaultValue)), () -> preferences.putBoolean(name, p.get()));
	}

	IntegerProperty integerProperty(String name, int defaultValue) {
		var p = new SimpleIntegerProperty();
		return bind(p, () -> p.set(preferences.getInt(name, defaultValue)), () -> preferences.putInt(name, p.get()));
	}

	DoubleProperty doubleProperty(String name, double defaultValue) {
		var p = new SimpleDoubleProperty();
		return bind(p, () -> p.set(preferences.getDouble(name, defaultValue)), () -> preferences.putDouble(name, p.get()));
	}

	LongProperty longProperty(String name, long defaultValue) {
		var p = new SimpleLongProperty();
		return bind(p, () -> p.set(preferences.getLong(name, defaultValue)), () -> preferences.putLong(name, p.get()));
	}

	StringProperty stringProperty(String name, String defaultValue) {
		var p = new SimpleStringProperty();
		// A null string removes the key.
		return bind(p, () -> p.set(preferences.get(name, defaultValue)), () -> put(name, p.get()));
	}

	/**
	 * A stored name that is no constant of the enum reads as the default.
	 */
	<T extends Enum<T>> ObjectProperty<T> enumProperty(String name, T defaultValue, Class<T> enumClass) {
		// Stored by constant name, so renaming a constant makes stored values read as the default.
		return objectProperty(name, defaultValue, Enum::name, s -> {
			try {
				return Enum.valueOf(enumClass, s);
			} catch (IllegalArgumentException e) {
				return defaultValue;
			}
		});
	}

	/**
	 * A value that converts to null removes the key, so the default applies on the next read.
	 */
	<T> ObjectProperty<T> objectProperty(String name, T defaultValue, Function<T, String> valueToString,
			Function<String, T> stringToValue) {
		var p = new SimpleObjectProperty<T>();
		return bind(p, () -> {
			// A missing key gives the default without calling stringToValue.
			String s = preferences.get(name, null);
			p.set(s == null ? defaultValue : stringToValue.apply(s));
		}, () -> put(name, p.get() == null ? null : valueToString.apply(p.get())));
	}

	/**
	 * Re-reads every property from the node without writing anything back.
	 */
	synchronized void load() {
		loading = true;
		try {
			loaders.forEach(Runnable::run);
		} finally {
			loading = false;
		}
	}

	/**
	 * Removes every key of the node, so all properties fall back to their defaults.
	 */
	synchronized void reset() throws BackingStoreException {
		// Clears this node's keys only; child nodes keep theirs.
		preferences.clear();
		// Sets the defaults on the properties without writing them back, so the node stays empty.
		load();
	}

	private void put(String name, String value) {
		// Preferences.put rejects a null value, so null removes the key and the default applies on
		// the next read.
		if (value == null)
			preferences.remove(name);
		else
			preferences.put(name, value);
	}

	private synchronized <P extends Property<?>> P bind(P property, Runnable loader, Runnable saver) {
		loaders.add(loader);
		loading = true;
		try {
			// Reads the stored value, or the default, without writing it back.
			loader.run();
		} finally {
			loading = false;
		}
		// Only a change triggers a write; setting the same value stores nothing.
		property.addListener((o, oldValue, newValue) -> {
			if (!loading)
				saver.run();
		});
		return property;
	}
}
