/*
 * Renders a PropertyList as a vertical stack of non-collapsible titled panes, one per DisplayPage,
 * each holding header and title labels for every DisplayGroup followed by a ControlsFX
 * PropertySheet of that group's visible editors. setList stores the list and calls refresh, which
 * drops the current content and rebuilds every node from itemList. Each ValueEditor's visible
 * property carries the one shared visibilityListener, so showing or hiding any editor rebuilds the
 * whole view. PropertyItem adapts a ValueEditor to the PropertySheet.Item interface that the
 * sheets consume.
 */
package com.dradara.desktop.controls;

import com.dradara.desktop.editors.DisplayGroup;
import com.dradara.desktop.editors.DisplayGroupList;
import com.dradara.desktop.editors.DisplayPage;
import com.dradara.desktop.editors.PropertyList;
import com.dradara.desktop.editors.ValueEditor;
import com.dradara.desktop.property.editors.AppPropertyEditorFactory;

import java.util.Optional;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.editor.PropertyEditor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyListPane extends ScrollPane {

	private static final Logger LOG = LoggerFactory.getLogger(PropertyListPane.class);

	/**
	 * The list currently shown; when null, refresh leaves the pane with no content.
	 */
	private PropertyList itemList;

	// when a display visibility is changed, refresh the scroll pane
	private final ChangeListener<Boolean> visibilityListener = (property, oldValue, newValue) -> {
		// Exceptions from the rebuild are swallowed so a failure never propagates out of the
		// property change notification that fired it.
		try {
			refresh();
		} catch (Exception e) {
			// ignore
		}
	};

	/**
	 * One sheet row backed by a ValueEditor: editability is the inverse of the editor's read-only
	 * flag, and type, value and observable value all delegate to the editor.
	 */
	public static final class PropertyItem implements PropertySheet.Item {

		public PropertyItem(final ValueEditor stateValueDisplay) {
			this.valueEditor = stateValueDisplay;
		}

		private final ValueEditor valueEditor;

		public final ValueEditor getStateValueDisplay() {
			return this.valueEditor;
		}

		public final boolean isEditable() {
			return !this.valueEditor.isReadOnly();
		}

		@Override
		public final Class<?> getType() {
			return this.valueEditor.getType();
		}

		public final String getCategory() {
			// Every item reports the same empty category, so the sheet never splits rows into
			// separate categories.
			return "";
		}

		@Override
		public final String getName() {
			// A missing title property yields an empty name instead of a null dereference; the
			// cast assumes the property holds a String.
			if (this.valueEditor.titleProperty() == null) {
				return "";
			}
			return (String) this.valueEditor.titleProperty().get();
		}

		@Override
		public final String getDescription() {
			// Without a tooltip property the row's description falls back to its name.
			if (this.valueEditor.tooltipProperty() == null) {
				return this.getName();
			}
			return (String) this.valueEditor.tooltipProperty().get();
		}

		@Override
		public final Object getValue() {
			return this.valueEditor.get();
		}

		public final void setValue(final Object obj) {
			this.valueEditor.set(obj);
		}

		public final Optional<ObservableValue<? extends Object>> getObservableValue() {
			return Optional.of(this.valueEditor.valueProperty());
		}

		/** The editor's own one, else the node it makes; null leaves the choice to the value type. */
		public final PropertyEditor<?> createEditor() {
			PropertyEditor<?> editor = this.valueEditor.createPropertyEditor(this);
			return editor != null ? editor : this.valueEditor.getPropertyEditor();
		}
	}

	public PropertyListPane() {
		super();
		// Fitting to width makes the sheets stretch across the viewport instead of scrolling
		// sideways; only vertical scrolling remains.
		setFitToWidth(true);
		setMaxHeight(Double.MAX_VALUE);
		final VBox container = new VBox();
		container.setPadding(Insets.EMPTY);
		container.getChildren().clear();
	}

	private void clearList() {
		this.itemList = null;
		refresh();
	}

	public void setList(PropertyList list) {
		this.itemList = list;
		refresh();
	}

	/**
	 * A single page is wrapped in a fresh PropertyList so it renders as one titled pane; null
	 * clears the pane just as an empty selection would.
	 */
	public void setList(DisplayPage page) {
		if (page == null) {
			this.itemList = null;
			refresh();
		} else {
			PropertyList newList = new PropertyList();
			newList.addItem(page);
			setList(newList);
		}

	}

	/**
	 * Builds one group's block: an optional 15px header label, an optional 14px title label, both
	 * bound so later text changes follow, then a sheet with search box and mode switcher hidden.
	 * Editors invisible at build time are left out but still get the listener, so becoming visible
	 * triggers a rebuild that includes them.
	 */
	private Node buildSection(DisplayGroup group) {
		final VBox vbox1 = new VBox();
		vbox1.setPadding(Insets.EMPTY);
		if (group.headerProperty() != null) {
			Label lbl = new Label();
			lbl.setStyle("-fx-font-size: 15;");
			lbl.setPadding(new Insets(10, 14, 4, 14));
			lbl.textProperty().bind(group.headerProperty());
			vbox1.getChildren().add(lbl);
		}
		if (group.titleProperty() != null) {
			Label lbl = new Label();
			lbl.setStyle("-fx-font-size: 14;");
			lbl.setPadding(new Insets(10, 14, 4, 14));
			lbl.textProperty().bind(group.titleProperty());
			vbox1.getChildren().add(lbl);
		}

		final PropertySheet propertySheet = new PropertySheet();
		propertySheet.setPadding(Insets.EMPTY);
		propertySheet.setSearchBoxVisible(false);
		propertySheet.setModeSwitcherVisible(false);
		propertySheet.setPropertyEditorFactory(new AppPropertyEditorFactory());

		final ObservableList<PropertySheet.Item> propItems = FXCollections.observableArrayList();
		final ValueEditor[] editorItems = group.getDisplays();

		for (ValueEditor stateValueDisplay : editorItems) {
			// Removing before adding keeps at most one copy of the listener per editor; without it
			// each rebuild would register another copy and one visibility change would fire
			// several rebuilds.
			stateValueDisplay.visibleProperty().removeListener(visibilityListener);
			stateValueDisplay.visibleProperty().addListener(visibilityListener);
			if (stateValueDisplay.visibleProperty().get()) {
				PropertyItem item = new PropertyItem(stateValueDisplay);
				propItems.add(item);
			}
		}

		propertySheet.getItems().addAll(propItems);

		vbox1.getChildren().add(propertySheet);

		return vbox1;
	}

	/**
	 * Same layout as buildSection for every DisplayGroup of every DisplayGroupList in the page,
	 * stacked in a VBox with 10px bottom padding and wrapped in a TitledPane.
	 */
	private Node buildGroup(DisplayPage sectionGroups) {
		final VBox vbox1 = new VBox();
		vbox1.setPadding(new Insets(0, 0, 10, 0));

		for (DisplayGroupList sectionGroup : sectionGroups) {
			for (DisplayGroup section : sectionGroup) {
				final ObservableList<Node> box = vbox1.getChildren();

				final VBox vbox2 = new VBox();
				vbox2.setPadding(Insets.EMPTY);
				if (section.headerProperty() != null) {
					Label lbl = new Label();
					lbl.setStyle("-fx-font-size: 15;");
					lbl.setPadding(new Insets(10, 14, 4, 14));
					lbl.textProperty().bind(section.headerProperty());
					vbox2.getChildren().add(lbl);
				}
				if (section.titleProperty() != null) {
					Label lbl = new Label();
					lbl.setStyle("-fx-font-size: 14;");
					lbl.setPadding(new Insets(10, 14, 4, 14));
					lbl.textProperty().bind(section.titleProperty());
					vbox2.getChildren().add(lbl);
				}

				final PropertySheet propertySheet = new PropertySheet();
				propertySheet.setPadding(Insets.EMPTY);
				propertySheet.setSearchBoxVisible(false);
				propertySheet.setModeSwitcherVisible(false);
				propertySheet.setPropertyEditorFactory(new AppPropertyEditorFactory());

				final ObservableList<PropertySheet.Item> propItems = FXCollections.observableArrayList();
				final ValueEditor[] editorItems = section.getDisplays();

				for (ValueEditor stateValueDisplay : editorItems) {
					// Remove-then-add keeps exactly one listener per editor across rebuilds, since
					// refresh calls this again for the same editors.
					stateValueDisplay.visibleProperty().removeListener(visibilityListener);
					stateValueDisplay.visibleProperty().addListener(visibilityListener);
					if (stateValueDisplay.visibleProperty().get()) {
						PropertyItem item = new PropertyItem(stateValueDisplay);
						propItems.add(item);
					}
				}

				propertySheet.getItems().addAll(propItems);

				vbox2.getChildren().add(propertySheet);
				box.add(vbox2);
			}
		}

		final TitledPane pane = new TitledPane();
		pane.setCollapsible(false);
		pane.setMaxHeight(Double.MAX_VALUE);
		// Bound rather than copied, so renaming the page updates the pane's caption without a
		// rebuild.
		pane.textProperty().bind(sectionGroups.titleProperty());
		pane.setContent(vbox1);
		return pane;
	}

	public final void refresh() {
		// Content is cleared first so that a null list ends with an empty pane rather than the
		// previous view.
		setContent(null);

		if (this.itemList == null) {
			return;
		}

		final PropertyList sectionList = this.itemList;

		final VBox container = new VBox();
		container.setPadding(Insets.EMPTY);
		container.getChildren().clear();

		// An empty list still installs an empty container as content.
		if (sectionList != null && !sectionList.isEmpty()) {
			for (DisplayPage sectionGroup : sectionList) {
				container.getChildren().add(buildGroup(sectionGroup));
			}
		}

		setContent(container);
	}

	private void checkList() {
		if (this.itemList != null && !this.itemList.isEmpty()) {
			return;
		}
	}
}
