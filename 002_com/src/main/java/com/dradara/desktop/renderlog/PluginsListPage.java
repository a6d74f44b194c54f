/*
 * Shows the wraps held by a PluginRegistry in a searchable table, with a counter of loaded and
 * failed wraps in the header. Rows are built by iterating the registry, dropping duplicates by
 * keyOf and applying the search text in createContextMenu, and the result is put into the
 * observable plugins list that backs the table. onRefresh repeats this only when the registry
 * session or the summed plugin sessions change. Typing in the search field rebuilds the rows but
 * leaves the counter alone. The action cells get this page to read its package-private button
 * texts.
 */
package com.dradara.desktop.renderlog;

import com.dradara.plugin.indicator.PluginRegistry;
import com.dradara.plugin.indicator.PluginWrap;
import com.dradara.desktop.settings3.SettingsDialog;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.PlainPage;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Plugins management page — a full table view with UID (+tags), version, status,
 * indicator count and action buttons (reload, disable/enable, open folder).
 *
 * <p>Double-clicking a row or pressing Enter on the selected row opens that plugin
 * in the tab pane.
 */
public final class PluginsListPage extends PlainPage<BorderPane> implements IdentifiedPage<BorderPane> {

	public static final String PAGE_NAME = "PluginsList";
	public static final String PAGE_ID   = "main";

	// ── Localization keys ────────────────────────────────────────────────────

	public static final String TITLE_KEY              = "PluginsList.title";
	public static final String COL_NAME_KEY           = "PluginsList.col.name";
	public static final String COL_VERSION_KEY        = "PluginsList.col.version";
	public static final String COL_STATUS_KEY         = "PluginsList.col.status";
	public static final String COL_INDICATORS_KEY     = "PluginsList.col.indicators";
	public static final String COL_ACTIONS_KEY        = "PluginsList.col.actions";
	public static final String BTN_FOLDERS_KEY        = "PluginsList.btn.folders";
	public static final String BTN_RELOAD_KEY         = "PluginsList.btn.reload";
	public static final String BTN_DISABLE_KEY        = "PluginsList.btn.disable";
	public static final String BTN_ENABLE_KEY         = "PluginsList.btn.enable";
	public static final String BTN_FOLDER_KEY         = "PluginsList.btn.folder";
	public static final String PHASE_ACTIVE_KEY       = "PluginsList.phase.active";
	public static final String PHASE_LOADING_KEY      = "PluginsList.phase.loading";
	public static final String PHASE_RELOADING_KEY    = "PluginsList.phase.reloading";
	public static final String PHASE_DISABLED_KEY     = "PluginsList.phase.disabled";
	public static final String PHASE_FAILED_KEY       = "PluginsList.phase.failed";
	public static final String PHASE_DISCOVERED_KEY   = "PluginsList.phase.discovered";
	public static final String HEADER_COUNTER_KEY     = "PluginsList.header.counter";
	public static final String SEARCH_PROMPT_KEY      = "PluginsList.search.prompt";
	public static final String EMPTY_KEY              = "PluginsList.empty";

	// ── Translated properties ────────────────────────────────────────────────

	private final ReadOnlyStringProperty title              = localizedProperty(TITLE_KEY);
	private final ReadOnlyStringProperty nameHeader         = localizedProperty(COL_NAME_KEY);
	private final ReadOnlyStringProperty versionHeader      = localizedProperty(COL_VERSION_KEY);
	private final ReadOnlyStringProperty statusHeader       = localizedProperty(COL_STATUS_KEY);
	private final ReadOnlyStringProperty indicatorsHeader   = localizedProperty(COL_INDICATORS_KEY);
	private final ReadOnlyStringProperty actionsHeader      = localizedProperty(COL_ACTIONS_KEY);
	private final ReadOnlyStringProperty foldersButtonText  = localizedProperty(BTN_FOLDERS_KEY);
	// Package-private: PluginActionsCell reads these directly
	final ReadOnlyStringProperty reloadButtonText           = localizedProperty(BTN_RELOAD_KEY);
	final ReadOnlyStringProperty disableButtonText          = localizedProperty(BTN_DISABLE_KEY);
	final ReadOnlyStringProperty enableButtonText           = localizedProperty(BTN_ENABLE_KEY);
	final ReadOnlyStringProperty folderButtonText           = localizedProperty(BTN_FOLDER_KEY);
	private final ReadOnlyStringProperty activeText         = localizedProperty(PHASE_ACTIVE_KEY);
	private final ReadOnlyStringProperty loadingText        = localizedProperty(PHASE_LOADING_KEY);
	private final ReadOnlyStringProperty reloadingText      = localizedProperty(PHASE_RELOADING_KEY);
	private final ReadOnlyStringProperty disabledText       = localizedProperty(PHASE_DISABLED_KEY);
	private final ReadOnlyStringProperty failedText         = localizedProperty(PHASE_FAILED_KEY);
	private final ReadOnlyStringProperty discoveredText     = localizedProperty(PHASE_DISCOVERED_KEY);
	private final ReadOnlyStringProperty headerCounterText  = localizedProperty(HEADER_COUNTER_KEY);
	private final ReadOnlyStringProperty searchPromptText   = localizedProperty(SEARCH_PROMPT_KEY);
	private final ReadOnlyStringProperty emptyText          = localizedProperty(EMPTY_KEY);

	// ── Fields ───────────────────────────────────────────────────────────────

	private final PluginRegistry manager;
	private final BorderPane pane;
	/**
	 * Backing list of the table; it is refilled with setAll and never replaced, so the TableView
	 * built over it keeps seeing the changes.
	 */
	private final ObservableList<PluginWrap> plugins = FXCollections.observableArrayList();
	private final TableView<PluginWrap> table;
	private final Label counterLabel = new Label();
	private final TextField searchField = new TextField();
	/**
	 * Change signatures from the last onRefresh; they start at Long.MIN_VALUE, so a first call
	 * with any other values goes through.
	 */
	private long lastSession = Long.MIN_VALUE;
	private long lastPluginSession = Long.MIN_VALUE;

	// ── Construction ─────────────────────────────────────────────────────────

	public PluginsListPage(PluginRegistry manager) {
		// Field initializers for plugins and the localized texts run before this body, so
		// buildTable can already wrap plugins. refreshItems comes last because it fills both the
		// table and counterLabel.
		this.manager = manager;
		this.table = buildTable();
		this.pane = new BorderPane();
		pane.setTop(buildToolbar());
		pane.setCenter(table);
		refreshItems();
	}

	// ── Builders ─────────────────────────────────────────────────────────────

	private VBox buildToolbar() {
		Label header = new Label();
		header.textProperty().bind(title);
		header.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");

		counterLabel.setStyle("-fx-text-fill: -fx-text-base-color; -fx-opacity: 0.7;");
		HBox headerRow = new HBox(12, header, counterLabel);
		headerRow.setAlignment(Pos.CENTER_LEFT);

		searchField.promptTextProperty().bind(searchPromptText);
		searchField.setPrefWidth(240);
		// Each keystroke rebuilds the deduplicated list from the registry and filters it again;
		// the counter is untouched since it counts the registry, not the visible rows.
		searchField.textProperty().addListener((obs, o, n) -> {
			var all = new java.util.ArrayList<PluginWrap>();
			var seen = new HashSet<String>();
			for (var item : manager) {
				if (seen.add(keyOf(item))) {
					all.add(item);
				}
			}
			plugins.setAll(createContextMenu(all));
		});

		Button foldersButton = new Button();
		foldersButton.textProperty().bind(foldersButtonText);
		// Opens the settings dialog at the category named plugins, owned by the main stage.
		foldersButton.setOnAction(e ->
				SettingsDialog.showSettingsAtCategory(getDradara().getStage(), "plugins"));

		Region spacer = new Region();
		// The growing spacer pushes the search field and folders button to the right edge of the
		// toolbar.
		HBox.setHgrow(spacer, Priority.ALWAYS);

		HBox toolbar = new HBox(8, headerRow, spacer, searchField, foldersButton);
		toolbar.setAlignment(Pos.CENTER_LEFT);
		toolbar.setPadding(new Insets(12, 16, 12, 16));

		VBox box = new VBox(toolbar);
		box.setStyle("-fx-border-color: derive(-fx-base, -10%); -fx-border-width: 0 0 1 0;");
		return box;
	}

	private TableView<PluginWrap> buildTable() {
		// The table is built over plugins, so setAll on that list is all it takes to change the
		// rows.
		TableView<PluginWrap> tv = new TableView<>(plugins);
		tv.setPlaceholder(buildPlaceholder());
		tv.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

		TableColumn<PluginWrap, PluginWrap> nameCol = new TableColumn<>();
		nameCol.textProperty().bind(nameHeader);
		// The whole wrap is the cell value, so the custom cell can read the plugin, tags and jar
		// path together.
		nameCol.setCellValueFactory(p -> Bindings.createObjectBinding(p::getValue));
		nameCol.setCellFactory(col -> new PluginNameCell());
		nameCol.setMinWidth(140);
		nameCol.setPrefWidth(210);

		TableColumn<PluginWrap, String> versionCol = new TableColumn<>();
		versionCol.textProperty().bind(versionHeader);
		versionCol.setCellValueFactory(p -> {
			var plagin = p.getValue().getPlagin();
			// A wrap without a loaded plugin, or a plugin without a version, shows an empty string
			// rather than null.
			String version = plagin == null ? null : plagin.getVersion();
			return new SimpleStringProperty(version != null ? version : "");
		});
		versionCol.setMinWidth(56);
		versionCol.setPrefWidth(70);

		TableColumn<PluginWrap, PluginWrap> statusCol = new TableColumn<>();
		statusCol.textProperty().bind(statusHeader);
		statusCol.setCellValueFactory(p -> Bindings.createObjectBinding(p::getValue));
		statusCol.setCellFactory(col -> new StatusCell(this));
		statusCol.setMinWidth(77);
		statusCol.setPrefWidth(98);

		TableColumn<PluginWrap, String> indicatorsCol = new TableColumn<>();
		indicatorsCol.textProperty().bind(indicatorsHeader);
		indicatorsCol.setCellValueFactory(p ->
				new SimpleStringProperty(String.valueOf(p.getValue().getIndicatorCount())));
		indicatorsCol.setMinWidth(68);
		indicatorsCol.setPrefWidth(85);

		TableColumn<PluginWrap, PluginWrap> actionsCol = new TableColumn<>();
		actionsCol.textProperty().bind(actionsHeader);
		actionsCol.setCellValueFactory(p -> Bindings.createObjectBinding(p::getValue));
		actionsCol.setCellFactory(col -> new PluginActionsCell(this));
		// No preferred width here: the flex-last-column policy gives the actions column whatever
		// width the other columns leave.
		actionsCol.setMinWidth(280);

		tv.getColumns().addAll(nameCol, versionCol, statusCol, indicatorsCol, actionsCol);

		tv.setRowFactory(tv2 -> {
			TableRow<PluginWrap> row = new TableRow<>();
			row.setOnMouseClicked(e -> {
				// Only double clicks on rows that hold an item open a plugin; the empty filler
				// rows below the data are ignored.
				if (!row.isEmpty() && e.getClickCount() == 2) {
					openPlugin(row.getItem());
				}
			});
			return row;
		});
		// Enter opens the current selection; with nothing selected the key does nothing.
		tv.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				PluginWrap item = tv.getSelectionModel().getSelectedItem();
				if (item != null) openPlugin(item);
			}
		});
		return tv;
	}

	private Label buildPlaceholder() {
		Label emptyLabel = new Label();
		emptyLabel.textProperty().bind(emptyText);
		emptyLabel.setStyle("-fx-text-alignment: center; -fx-opacity: 0.7;");
		return emptyLabel;
	}

	// ── Actions ──────────────────────────────────────────────────────────────

	private static void openPlugin(PluginWrap plugin) {
		// A wrap that failed to load has no plugin and no detail page.
		if (plugin == null || plugin.getPlagin() == null) return;
		// The detail tab is opened by the plugin's UID through the app-wide tab pane manager.
		getDradara().getTabPaneManager().getTabPaneSeed()
				.openPluginDetail(plugin.getPlagin().getUID());
	}

	/**
	 * Maps each phase to its current localized label text; the switch expression has no default,
	 * so every Phase constant must have a case here.
	 */
	String createMenuItem(PluginWrap.Phase phase) {
		return switch (phase) {
			case ACTIVE      -> activeText.get();
			case LOADING     -> loadingText.get();
			case RELOADING   -> reloadingText.get();
			case DISABLED    -> disabledText.get();
			case FAILED      -> failedText.get();
			case DISCOVERED  -> discoveredText.get();
		};
	}

	/**
	 * Inline CSS for a phase label: LOADING and RELOADING share one style, and DISABLED and
	 * DISCOVERED both use the base text color at reduced opacity.
	 */
	static String phaseStyle(PluginWrap.Phase phase) {
		return switch (phase) {
			case ACTIVE      -> "-fx-text-fill: #79D0A3;";
			case LOADING     -> "-fx-text-fill: #6EA8FF;";
			case RELOADING   -> "-fx-text-fill: #6EA8FF;";
			case DISABLED    -> "-fx-text-fill: -fx-text-base-color; -fx-opacity: 0.6;";
			case FAILED      -> "-fx-text-fill: #E55960;";
			case DISCOVERED  -> "-fx-text-fill: -fx-text-base-color; -fx-opacity: 0.6;";
		};
	}

	// ── Lifecycle ────────────────────────────────────────────────────────────

	@Override
	public final void onRefresh() {
		super.onRefresh();
		// The registry session plus the sum of every plugin's session form the change check; for
		// example, sessions 3 and 5 sum to 8, and a reload that moves one to 6 gives 9, which
		// triggers a rebuild.
		long session = manager.getSession();
		long plugink = 0L;
		for (PluginWrap plugin : manager) {
			plugink += plugin.getSession();
		}
		if (session == lastSession && plugink == lastPluginSession) return;
		lastSession = session;
		lastPluginSession = plugink;
		// The rebuild is posted to the JavaFX application thread, which owns the table and label.
		// The signatures are stored first, so calls that come before it runs and see no change are
		// skipped.
		Platform.runLater(this::refreshItems);
	}

	private void refreshItems() {
		var list = new java.util.ArrayList<PluginWrap>();
		var seen = new HashSet<String>();
		for (var item : manager) {
			// HashSet.add returns false for a key already seen, so only the first wrap per UID or
			// jar path is kept, in registry order.
			if (seen.add(keyOf(item))) {
				list.add(item);
			}
		}
		plugins.setAll(createContextMenu(list));
		// setAll can hand back the same wrap objects, so refresh makes every cell run updateItem
		// again and pick up changed phases and indicator counts.
		table.refresh();
		int loaded = 0, failed = 0;
		// Counts come from the whole registry, so they include duplicate keys and rows hidden by
		// the search.
		for (PluginWrap plugin : manager) {
			switch (plugin.getPhase()) {
				case ACTIVE, LOADING, RELOADING, DISCOVERED -> loaded++;
				case FAILED -> failed++;
				case DISABLED -> { /* not loaded, not failed */ }
			}
		}
		String counterTemplate = headerCounterText.get();
		// The localized template is filled by plain text replacement; with 4 loaded and 1 failed
		// wrap, {loaded} becomes 4 and {failed} becomes 1, and a template without these
		// placeholders is shown unchanged.
		String label = counterTemplate
				.replace("{loaded}", String.valueOf(loaded))
				.replace("{failed}", String.valueOf(failed));
		counterLabel.setText(label);
	}

	private void updateItems() {
		var items = new java.util.ArrayList<PluginWrap>();
		var seen = new HashSet<String>();
		for (var item : manager) {
			if (seen.add(keyOf(item))) {
				items.add(item);
			}
		}
		plugins.setAll(createContextMenu(items));
	}
	
	private java.util.List<PluginWrap> createContextMenu(java.util.List<PluginWrap> items) {
		String filter = searchField.getText();
		// A null or blank filter returns the given list itself, unfiltered.
		if (filter == null || filter.isBlank()) return items;
		// Matching ignores case and matches substrings of the UID (the jar path for a wrap without
		// a plugin) or tags; null tags never match.
		String lower = filter.toLowerCase();
		var filtered = new java.util.ArrayList<PluginWrap>(items.size());
		for (var item : items) {
			var plagin = item.getPlagin();
			// keyOf falls back to the jar path, so wraps without a plugin can still be found by
			// file name. For example, the filter Chart becomes chart and matches a UID such as
			// com.x.ChartPlugin.
			String uid = keyOf(item).toLowerCase();
			String tags = plagin != null && plagin.getTags() != null ? plagin.getTags().toLowerCase() : "";
			if (uid.contains(lower) || tags.contains(lower)) filtered.add(item);
		}
		return filtered;
	}

	private void updateCounter() {
		int loaded = 0, failed = 0;
		for (PluginWrap plugin : manager) {
			switch (plugin.getPhase()) {
				case ACTIVE, LOADING, RELOADING, DISCOVERED -> loaded++;
				case FAILED -> failed++;
				case DISABLED -> {}
			}
		}
		String counterTemplate = headerCounterText.get();
		String label = counterTemplate
				.replace("{loaded}", String.valueOf(loaded))
				.replace("{failed}", String.valueOf(failed));
		counterLabel.setText(label);
	}

	/** The plugin UID, or the jar path of a wrap whose plugin failed to load. */
	static String keyOf(PluginWrap item) {
		// When both the UID and the jar path are missing, String.valueOf yields the text null. All
		// such wraps then share one key, so only the first of them is listed.
		return item.getPlagin() != null && item.getPlagin().getUID() != null
				? item.getPlagin().getUID() : String.valueOf(item.getJarPath());
	}

	@Override public final BorderPane getPane() { return pane; }
	@Override public final String getPageId() { return PAGE_ID; }
	@Override public final String getPageName() { return PAGE_NAME; }
	@Override public final ReadOnlyStringProperty titleProperty() { return title; }
	public final PluginRegistry getManager() { return manager; }
}
