/*
 * Base property page for a visible unit. The constructor stores the unit and then runs rebuild,
 * whose default runs init, which calls addDefaultHeaders, which asks createHeaders for editors and
 * adds them as one group under the layout header. Subclasses override these hooks to add their own
 * sections. Header titles and the visible and transparency displays are created on first use and
 * then reused, and the parent item is a plain link set from outside.
 */
package com.dradara.desktop.editor.field.figure;

import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.TransparencyDisplay;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.editors.VisibleDisplay;
import com.dradara.desktop.properties.layer.AbstractPropertyItem;
import com.dradara.layer.VisibleUnit;

import javafx.beans.property.ReadOnlyStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class UnitItem<T extends VisibleUnit> extends AbstractPropertyItem {

	private static final Logger logger = LoggerFactory.getLogger(UnitItem.class);

	protected static final String PROPERTIES_KEY = "Properties";

	protected static final String HEADER_KEY = PROPERTIES_KEY + ".Header";
	/**
	 * Layout title
	 */
	public static final String HEADER_LAYOUT_KEY = HEADER_KEY + ".Layout";
	/**
	 * Created on the first headerLayoutProperty call from the owner's localized strings and reused
	 * afterwards, so all callers share one property.
	 */
	private ReadOnlyStringProperty headerLayoutCache = null;
	/**
	 * Period title
	 */
	public static final String HEADER_PERIOD_KEY = HEADER_KEY + ".Period";
	private ReadOnlyStringProperty headerPeriodCache = null;

	private final T unit;

	private VisibleDisplay visibleDisplay = null;

	private TransparencyDisplay transparencyDisplay = null;

	/**
	 * Parent page in the item tree; it stays null until setParent is called.
	 */
	private UnitItem parentItem;

	public UnitItem(MixelTitleKeys owner, T unit) {
		super(owner);

		this.unit = unit;
		// Called from the constructor, so overrides of rebuild, init and createHeaders run before
		// subclass fields are assigned.
		rebuild(unit);
	}

	protected final MixelTitleKeys getOwner() {
		// The cast holds because the constructor only accepts a MixelTitleKeys owner and passes it
		// to the superclass as its strings.
		return (MixelTitleKeys) super.getStrings();
	}

	public ReadOnlyStringProperty headerLayoutProperty() {
		if (headerLayoutCache == null) {
			headerLayoutCache = localizedProperty(HEADER_LAYOUT_KEY);
		}
		return headerLayoutCache;
	}

	public ReadOnlyStringProperty headerPeriodProperty() {
		if (headerPeriodCache == null) {
			headerPeriodCache = localizedProperty(HEADER_PERIOD_KEY);
		}
		return headerPeriodCache;
	}

	public UnitItem getParent() {
		return parentItem;
	}

	public void setParent(UnitItem parent) {
		parentItem = parent;
	}

	public T getUnit() {
		return unit;
	}

	public VisibleDisplay getVisibleDisplay() {
		if (visibleDisplay == null) {
			// Wraps the unit's visible value as read on the first call; later calls return the
			// same display.
			visibleDisplay = new VisibleDisplay(getUnit().getVisible());
		}
		return visibleDisplay;
	}

	public TransparencyDisplay getTransparencyDisplay() {
		if (transparencyDisplay == null) {
			transparencyDisplay = new TransparencyDisplay(getUnit().getTransparency());
		}
		return transparencyDisplay;
	}

	/**
	 * Default returns no headers, which makes addDefaultHeaders add nothing.
	 */
	protected ValueEditor[] createHeaders(T unit) {
		return new ValueEditor[0];
	}

	protected final void addDefaultHeaders(T unit) {
		ValueEditor[] values = createHeaders(unit);
		if (values.length == 0) {
			return;
		}
		// One group, headed by the layout title, wrapped in its own list; three header editors,
		// for example, give one list holding one three-editor group.
		DisplayGroup display = new DisplayGroup(values);
		display.setHeaderProperty(headerLayoutProperty());
		DisplayGroupList list = new DisplayGroupList();
		list.add(display);
		addGroup(list);
	}

	/**
	 * Builds the page; by default only init runs.
	 */
	protected void rebuild(T unit) {
		init(unit);
	}

	protected void init(T unit) {
		addDefaultHeaders(unit);
	}
}
