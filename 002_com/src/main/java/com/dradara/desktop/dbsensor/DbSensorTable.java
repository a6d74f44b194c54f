package com.dradara.desktop.dbsensor;

import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.Sensor;
import com.dradara.sensor.SourceNode;
import com.dradara.model.attr.MetricAttr;
import com.dradara.desktop.b.e.table.SensorRegistry;
import com.dradara.desktop.b.e.table.SensorTable;
import com.dradara.desktop.dbeditor.ContextHolder;
import com.dradara.desktop.dbeditor.TablePreferences;
import com.dradara.desktop.files2.ThreadUtils;
import com.dradara.desktop.time.TimestampMode;
import com.dradara.desktop.app.IdentifiedPage;
import com.dradara.desktop.app.ProjectBoundPage;
import com.dradara.sdk.data.SensorAtom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object-table screen: shows the sensor atoms of the selected sensor type
 * in a paginated table.
 * <p>
 * Controls: source, sensor type, pagination (first/previous/last/next),
 * {@link TimestampMode}, clearing table preferences ("reset"). Double-clicking an atom
 * (or pressing Enter) opens it through the tab pane seed.
 * <p>
 * Content is rebuilt by <b>periodic refresh</b>: each pass compares the local
 * {@link #revision} and the sessions of {@link ContextHolder} and {@link TablePreferences}
 * with the values seen last time. If any of them changed, the table is rebuilt.
 */
public class DbSensorTable extends ProjectBoundPage<BorderPane> implements IdentifiedPage<BorderPane> {

	private static final Logger log = LoggerFactory.getLogger(DbSensorTable.class);

	/** Page name. */
	public static final String PAGE_NAME = "DbSensorTable";

	/** Tab title locale key. */
	public static final String TITLE_KEY = PAGE_NAME + ".title";
	private final ReadOnlyStringProperty title = localizedProperty(TITLE_KEY);
	/** Empty-state hint locale key. */
	public static final String EMPTY_KEY = PAGE_NAME + ".empty";
	private final ReadOnlyStringProperty emptyText = localizedProperty(EMPTY_KEY);
	/** Locale key: time mode label. */
	public static final String TIME_MODE_LABEL_KEY = PAGE_NAME + ".timeMode.label";
	private final ReadOnlyStringProperty timeModeLabel = localizedProperty(TIME_MODE_LABEL_KEY);

	/** Locale key: local time mode option. */
	public static final String TIME_MODE_LOCAL_KEY = PAGE_NAME + ".timeMode.local";
	private static final String LOCAL_TIME_MODE_KEY = TIME_MODE_LOCAL_KEY;
	/** Locale key: UTC time mode option. */
	public static final String TIME_MODE_UTC_KEY = PAGE_NAME + ".timeMode.utc";
	private static final String UTC_TIME_MODE_KEY = TIME_MODE_UTC_KEY;
	/** Locale key: raw time mode option. */
	public static final String TIME_MODE_RAW_KEY = PAGE_NAME + ".timeMode.raw";
	private static final String RAW_TIME_MODE_KEY = TIME_MODE_RAW_KEY;
	/** Locale key: reset button tooltip. */
	public static final String RESET_TOOLTIP_KEY = PAGE_NAME + ".reset.tooltip";
	private static final String RESET_TOOLTIP_KEY_ALT = RESET_TOOLTIP_KEY;

	/** The actual (root) content of this page — toolbar + table + pagination. */
	private final BorderPane pane;
	/** Toolbar controls. */
	private final ComboBox<SourceNode> sourceBox = new ComboBox<>();
	private final ComboBox<String> sensorTypeBox = new ComboBox<>();
	private final ComboBox<TimestampMode> timeModeBox = new ComboBox<>();
	private final Button resetButton = new Button("\u27F2");
	/** Content area: table or empty-state label. */
	private final BorderPane contentPane = new BorderPane();
	private final PaginationFooter pager = new PaginationFooter();

	/** Selected source id (0 = none). */
	private long sourceId;
	/** Displayed sensor type key. */
	private String sensorTypeKey;

	/** Current page (0-based). */
	private int pageIndex;
	/** Data revision: incremented when page/source/type/page size changes. */
	private long revision;
	/** Revision and sessions seen at last refresh. */
	private long lastRevision = -1;
	private long lastSession = -1;
	private long lastSessionAlt = -1;

	/** Flag preventing combo callbacks during programmatic list updates. */
	private boolean updatingControls;

	/**
	 * Initializes an empty table: controls, empty-state label and pagination.
	 *
	 * @param project the currently open project
	 */
	public DbSensorTable(Project project) {
		super(project);
		SensorRegistry.loadAll();

		this.pane = new BorderPane();
		var p = pane;
		p.setTop(buildToolbar());
		p.setCenter(contentPane);
		p.setBottom(pager);

		showEmpty();
		bindControls();
		bindPager();
	}

	/**
	 * Opens a sensor type of a specific source in the table.
	 *
	 * @param sensorType sensor type key
	 * @param sensorId   source id
	 */
	public final void selectSensor(String sensorType, long sensorId) {
		this.sensorTypeKey = sensorType;
		this.sourceId = sensorId;
		pageIndex = 0;
		revision++;
		// The next refresh pass picks up the new (sensorType, sensorId) pair.
	}

	/** @return displayed source id (0 = none) */
	public long getSourceId() {
		return sourceId;
	}

	/** @return displayed sensor type key */
	public String getSensorTypeKey() {
		return sensorTypeKey;
	}

	@Override
	protected final long refreshIntervalMillis() {
		return 200L;
	}

	@Override
	public final void onRefresh() {
		super.onRefresh();
		var session = ContextHolder.get().getSession();
		var tablesSession = TablePreferences.get().getSession();
		// The three counters act as one change key: a page move, a new selection, a context change
		// (time mode, page size) or a cleared table preference each bump one of them, and only
		// then is the table rebuilt, so idle 200 ms passes cost nothing.
		boolean dirty = revision != lastRevision
				|| session != lastSession
				|| tablesSession != lastSessionAlt;
		if (!dirty) {
			return;
		}
		// The seen values are stored before the rebuild, so a pass that ends in the empty state is
		// not retried until something changes again.
		lastRevision = revision;
		lastSession = session;
		lastSessionAlt = tablesSession;
		// Refresh the dropdown contents (a new source may have appeared)
		var project = getProject();
		if (project != null) {
			var sources = collectSources(project);
			var nextId = sourceId;
			SourceNode restored = null;
			if (nextId != 0) {
				for (var source : sources) {
					if (source.getId() == nextId) {
						restored = source;
						break;
					}
				}
			}
			// Repopulating the combos fires their value listeners; the flag keeps those echoes
			// from bumping the revision, which would rebuild the table on every pass. Refresh runs
			// off the FX thread, so the combos are set on it and this pass waits.
			var restoredSource = restored;
			ThreadUtils.runAndWait(() -> {
			updatingControls = true;
			try {
				sourceBox.getItems().setAll(sources);
				if (restoredSource != null) {
					sourceBox.setValue(restoredSource);
				}
				// Runs even when the stored source is gone (restored is null), so the type list
				// empties and sensorTypeKey becomes null, which sends this pass to the empty state
				// below.
				reloadSensorTypes(restoredSource);
				timeModeBox.setValue(ContextHolder.get().getTimeMode());
			} finally {
				updatingControls = false;
			}
			return null;
			});
		}
		// The control refresh above may have reset sensorTypeKey, so this check must stay after
		// it.
		if (sensorTypeKey == null || sourceId == 0) {
			// Refresh may run off the JavaFX thread, so every scene-graph change goes through
			// runLater.
			Platform.runLater(this::showEmpty);
			return;
		}
		var table = SensorRegistry.find(sensorTypeKey);
		if (table == null) {
			log.warn("No descriptor for sensor type: {}", sensorTypeKey);
			Platform.runLater(this::showEmpty);
			return;
		}
		// The source node holding the selected sensor
		var source = getProject().getRoot().findById(sourceId);
		if (source == null) {
			Platform.runLater(this::showEmpty);
			return;
		}
		var sensor = source.getSensorList().getByType(sensorTypeKey);
		if (sensor == null) {
			Platform.runLater(this::showEmpty);
			return;
		}
		var sensorRef = sensor;
		var pgSize = ContextHolder.get().getPageSize();
		// Offset is page times page size, e.g. page 2 with 50 rows per page asks for atoms 100 to
		// 149.
		List<? extends SensorAtom> atoms = ((SensorTable) table).getAtoms(sensorRef, pageIndex * pgSize, pgSize);
		int total = ((SensorTable) table).countAtoms(sensorRef);

		// A fresh TableView is built each pass, so column layout comes from the descriptor and
		// table preferences rather than the previous grid.
		var grid = new TableView<SensorAtom>();
		grid.setEditable(false);
		grid.getStyleClass().add("dbe-table");
		var tableName = table.getName();
		for (var column : table.getColumns()) {
			grid.getColumns().add(((com.dradara.desktop.converter.DbColumnDef) column).createColumn(tableName));
		}
		grid.setItems(FXCollections.observableArrayList(atoms));
		// Enter or double-click opens the selected atom
		grid.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				openAtom(grid.getSelectionModel().getSelectedItem());
			}
		});
		grid.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				openAtom(grid.getSelectionModel().getSelectedItem());
			}
		});

		// Total and page index are captured now, so the footer matches the rows just fetched even
		// if the index moves before this runs.
		Platform.runLater(() -> {
			contentPane.setCenter(grid);
			pager.update(total, pageIndex, pgSize);
		});
	}

	/**
	 * Renders the current page from the selected type and sensor.
	 * <p>
	 * Scene-graph changes are posted to the JavaFX thread via {@link Platform#runLater(Runnable)}.
	 *
	 * @param t      selected sensor type's descriptor; never {@code null}
	 * @param sensor selected source's sensor; never {@code null}
	 */
	private void showPage(SensorTable<?, ?> t, Sensor sensor) {
		var pgSize = ContextHolder.get().getPageSize();
		List<? extends SensorAtom> atoms = ((SensorTable) t).getAtoms(sensor, pageIndex * pgSize, pgSize);
		int total = ((SensorTable) t).countAtoms(sensor);

		var grid = new TableView<SensorAtom>();
		grid.setEditable(false);
		grid.getStyleClass().add("dbe-table");
		var tableName = t.getName();
		for (var column : t.getColumns()) {
			grid.getColumns().add(((com.dradara.desktop.converter.DbColumnDef) column).createColumn(tableName));
		}
		grid.setItems(FXCollections.observableArrayList(atoms));
		// Enter or double-click opens the selected atom
		grid.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) {
				openAtom(grid.getSelectionModel().getSelectedItem());
			}
		});
		grid.setOnMouseClicked(e -> {
			if (e.getClickCount() == 2) {
				openAtom(grid.getSelectionModel().getSelectedItem());
			}
		});

		Platform.runLater(() -> {
			contentPane.setCenter(grid);
			pager.update(total, pageIndex, pgSize);
		});
	}

	/** Opens the given atom through the tab pane seed (sensor type + source). */
	private void openAtom(SensorAtom atom) {
		// Enter or double-click with no selected row yields null and opens nothing.
		if (atom == null) {
			return;
		}
		// The atom opens under the current type and source, which is the pair that built the
		// displayed grid unless the selection changed since.
		getDradara().getTabPaneManager().getTabPaneSeed().openDbSensorRow(sensorTypeKey, sourceId, atom.id);
	}

	/** Shows the empty-state hint in the content area and updates pagination. */
	private void showEmpty() {
		var label = new Label(emptyText.get());
		label.getStyleClass().add("dbe-empty-hint");
		var box = new StackPane(label);
		box.setPadding(new Insets(40));
		contentPane.setCenter(box);
		// Zero total and page 0 so the footer shows no pages while the page size still follows the
		// context.
		pager.update(0, 0, ContextHolder.get().getPageSize());
	}

	/**
	 * Builds the top toolbar with the four controls.
	 *
	 * @return the toolbar
	 */
	private HBox buildToolbar() {
		var bar = new HBox(8);
		bar.getStyleClass().add("dbe-toolbar");
		bar.setPadding(new Insets(6, 8, 6, 8));
		bar.setAlignment(Pos.CENTER_LEFT);

		sourceBox.setPrefWidth(240);
		sourceBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(SourceNode s) {
				return s == null ? "" : s.getTitle();
			}

			@Override
			public SourceNode fromString(String s) {
				return null;
			}
		});
		sensorTypeBox.setPrefWidth(180);
		sensorTypeBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(String s) {
				return s == null ? "" : s;
			}

			@Override
			public String fromString(String s) {
				return null;
			}
		});
		timeModeBox.setPrefWidth(140);
		// Items are fixed here in this order; the selected value is re-synced from ContextHolder
		// on every dirty refresh.
		timeModeBox.getItems().setAll(TimestampMode.USER_LOCAL, TimestampMode.UTC, TimestampMode.RAW);
		timeModeBox.setValue(ContextHolder.get().getTimeMode());
		timeModeBox.setConverter(new StringConverter<>() {
			@Override
			public String toString(TimestampMode m) {
				if (m == null) {
					return "";
				}
				return switch (m) {
					// With no project the label falls back to a literal instead of a translation.
					case USER_LOCAL -> getProject() == null
							? "Local" : translate(LOCAL_TIME_MODE_KEY);
					case UTC -> translate(UTC_TIME_MODE_KEY);
					case RAW -> translate(RAW_TIME_MODE_KEY);
				};
			}

			@Override
			public TimestampMode fromString(String s) {
				return null;
			}
		});

		resetButton.getStyleClass().add("dbe-reset-btn");
		resetButton.setTooltip(new Tooltip(translate(RESET_TOOLTIP_KEY_ALT)));

		var modeLabel = new Label();
		modeLabel.textProperty().bind(timeModeLabel);
		modeLabel.getStyleClass().add("dbe-toolbar-label");

		var spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);

		bar.getChildren().addAll(sourceBox, sensorTypeBox, spacer,
				modeLabel, timeModeBox, resetButton);
		return bar;
	}

	/** Wires control listeners: source/type change, time mode change and reset. */
	private void bindControls() {
		sourceBox.valueProperty().addListener((o, older, newer) -> {
			// Null values come from clearing or repopulating the list and do not count as a user
			// choice.
			if (updatingControls || newer == null) {
				return;
			}
			sourceId = newer.getId();
			// The type list follows the new source, and may replace sensorTypeKey with the first
			// type of that source before the revision bump.
			reloadSensorTypes(newer);
			pageIndex = 0;
			revision++;
		});
		sensorTypeBox.valueProperty().addListener((o, older, newer) -> {
			if (updatingControls || newer == null) {
				return;
			}
			sensorTypeKey = newer;
			pageIndex = 0;
			revision++;
		});
		timeModeBox.valueProperty().addListener((o, older, newer) -> {
			if (updatingControls || newer == null) {
				return;
			}
			// Only the context is updated; a rebuild happens when the context session changes.
			ContextHolder.get().setTimeMode(newer);
		});
		resetButton.setOnAction(e -> {
			if (sensorTypeKey != null) {
				// Clearing preferences changes the TablePreferences session, which is what
				// triggers the rebuild; no revision bump is needed.
				TablePreferences.get().clearTable(sensorTypeKey);
			}
		});
	}

	/** Wires pagination controls: first/previous/next/last move + page size change. */
	private void bindPager() {
		pager.setOnFirst(() -> {
			if (pageIndex != 0) {
				pageIndex = 0;
				revision++;
			}
		});
		pager.setOnPrev(() -> {
			if (pageIndex > 0) {
				pageIndex--;
				revision++;
			}
		});
		pager.setOnNext(() -> {
			// No upper bound here: a page past the end simply fetches an empty list.
			pageIndex++;
			revision++;
		});
		pager.setOnLast(() -> {
			int total = countRows();
			var pgSz = ContextHolder.get().getPageSize();
			// Last index is ceil(total / size) - 1, e.g. 101 rows at 50 per page gives 2; zero
			// rows gives 0, and a non-positive size also yields 0 instead of dividing by it.
			int last = pgSz <= 0 ? 0 : Math.max(0, (int) Math.ceil((double) total / pgSz) - 1);
			if (pageIndex != last) {
				pageIndex = last;
				revision++;
			}
		});
		pager.setOnPageSizeChanged(sz -> {
			// Page 0 on any size change, since the old index can point past the end under the new
			// size.
			pageIndex = 0;
			revision++;
		});
	}

	/**
	 * Total row count of the current page type.
	 *
	 * @return total atom count; 0 without a selected source
	 */
	private int countRows() {
		if (sensorTypeKey == null || sourceId == 0) {
			return 0;
		}
		// Lookup order mirrors onRefresh; any missing link counts as zero rows.
		var node = getProject().getRoot().findById(sourceId);
		if (node == null) {
			return 0;
		}
		Sensor sensor = node.getSensorList().getByType(sensorTypeKey);
		if (sensor == null) {
			return 0;
		}
		var table = SensorRegistry.find(sensorTypeKey);
		return table == null ? 0 : ((SensorTable) table).countAtoms(sensor);
	}

	/** Reloads the source list and sensor type keys of the selected source. */
	private void reloadSources() {
		var project = getProject();
		if (project == null) {
			return;
		}
		var sources = collectSources(project);
		var nextId = sourceId;
		SourceNode restored = null;
		if (nextId != 0) {
			for (var source : sources) {
				if (source.getId() == nextId) {
					restored = source;
					break;
				}
			}
		}
		updatingControls = true;
		try {
			sourceBox.getItems().setAll(sources);
			if (restored != null) {
				sourceBox.setValue(restored);
			}
			reloadSensorTypes(restored);
			timeModeBox.setValue(ContextHolder.get().getTimeMode());
		} finally {
			updatingControls = false;
		}
	}

	/**
	 * Reloads the sensor type list from the given source.
	 *
	 * @param source the selected source, may be {@code null}
	 */
	private void reloadSensorTypes(SourceNode source) {
		// A null source gives an empty list, which clears sensorTypeKey below.
		var types = source == null
				? List.<String>of()
				: sensorTypesOf(source);
		updatingControls = true;
		try {
			sensorTypeBox.getItems().setAll(types);
			// Keeps the current type if the source still offers it; otherwise falls back to the
			// first offered type, or to none.
			if (sensorTypeKey != null && types.contains(sensorTypeKey)) {
				sensorTypeBox.setValue(sensorTypeKey);
			} else if (!types.isEmpty()) {
				sensorTypeBox.setValue(types.get(0));
				sensorTypeKey = types.get(0);
			} else {
				sensorTypeBox.setValue(null);
				sensorTypeKey = null;
			}
		} finally {
			updatingControls = false;
		}
	}

	/**
	 * Collects source nodes that carry at least one sensor, ordered by id.
	 *
	 * @param project the opened project
	 * @return the sorted source list (possibly empty)
	 */
	private static List<SourceNode> collectSources(Project project) {
		var result = new ArrayList<SourceNode>();
		if (project.getRoot() == null) {
			return result;
		}
		for (var node : project.getRoot().getChildsRecurse()) {
			// Folders are skipped, and so are sources without sensors, so every listed source has
			// at least one type to show.
			if (!(node instanceof FolderSource)) {
				if (!node.getSensorList().isEmpty()) {
					result.add(node);
				}
			}
		}
		// Sorting by id keeps the dropdown order stable between refreshes.
		result.sort(Comparator.comparingLong(ProjectItem::getId));
		return result;
	}

	/**
	 * Collects sensor type keys attached to the given source.
	 *
	 * @param node the source, never {@code null}
	 * @return the distinct attached type keys, known types first in their predefined order
	 */
	private static List<String> sensorTypesOf(SourceNode node) {
		var locales = new LinkedHashMap<String, Boolean>();
		// Seeding the known types first, as false, fixes their output order; types not in
		// MetricAttr.values are appended after them in sensor-list order.
		for (var k : MetricAttr.values) {
			locales.put(k, false);
		}
		for (var sensor : node.getSensorList()) {
			// Repeated types collapse into one key, so the result holds no duplicates.
			locales.put(sensor.getType(), true);
		}
		var result = new ArrayList<String>();
		for (var e : locales.entrySet()) {
			if (Boolean.TRUE.equals(e.getValue())) {
				result.add(e.getKey());
			}
		}
		return result;
	}

	@Override
	public BorderPane getPane() { return pane; }

	@Override
	public String getPageId() {
		// Id is "type:source", e.g. "gps:42"; with no type it is "0" whatever the source.
		return sensorTypeKey == null ? "0" : sensorTypeKey + ":" + sourceId;
	}

	@Override
	public String getPageName() { return PAGE_NAME; }

	@Override
	public ReadOnlyStringProperty titleProperty() { return title; }

	/** Copies the given items into a new list. */
	private static <T> Collection<T> copyToList(Iterable<T> items) {
		var result = new ArrayList<T>();
		for (var item : items) {
			result.add(item);
		}
		return result;
	}
}
