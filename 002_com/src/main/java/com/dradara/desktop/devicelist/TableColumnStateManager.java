/*
 * Saves and restores the column order, width and visibility of several table views as one JSON
 * object, keyed by table type and stored in an application setting. register records each table
 * with its default column states, and restoreLayout then applies the saved state or defaults and
 * attaches listeners, so tables must be registered before it runs. A width, visibility or
 * column-list change starts a 500 ms pause, so a burst of changes ends in one save. The restoring
 * flag blocks these saves while state is being applied.
 */
package com.dradara.desktop.devicelist;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dradara.desktop.settings4.AppSettings;

/**
 * Manages column layout persistence and restoration for all task tables. Handles column reordering, width restoration, and layout serialization.
 */
final class TableColumnStateManager {

	private static final Logger logger = LoggerFactory.getLogger(TableColumnStateManager.class);
	/**
	 * Columns with these ids are skipped by applyWidthAndVisibility and keep their current width
	 * and visibility.
	 */
	private static final Set<String> alwaysVisibleIds = Set.of("stop");

	static final String ACTIVE_STATE = "active";
	static final String RECENT_STATE = "recent";

	/**
	 * The only constructor sets visible to true, so every default makes its column shown.
	 */
	static final class ColumnState {
		final String columnId;
		final double width;
		final boolean visible;

		ColumnState(String columnId, double width) {
			this.columnId = columnId;
			this.width = width;
			this.visible = true;
		}
	}

	private final Map<String, TableView<?>> tableViews = new LinkedHashMap<>();
	private final Map<String, Map<String, ColumnState>> columnSpecs = new LinkedHashMap<>();
	/**
	 * Each change restarts this pause, so the save runs 500 ms after the last change in a burst.
	 */
	private final PauseTransition saveDelay = new PauseTransition(Duration.millis(500));
	private boolean restoring;

	TableColumnStateManager() {
		saveDelay.setOnFinished(e -> saveLayout());
	}

	/** Registers a table view for column state management. */
	final void register(String tableType, TableView<?> tableView, List<ColumnState> columnStates) {
		// Registering a type again replaces both its table and its default spec.
		tableViews.put(tableType, tableView);
		var spec = new LinkedHashMap<String, ColumnState>();
		for (var c : columnStates) {
			spec.put(c.columnId, c);
		}
		columnSpecs.put(tableType, spec);
	}

	/** Restores saved column order, widths, and visibility for all registered tables. */
	final void restoreLayout() {
		// A missing, empty or corrupt setting gives null, and every table then falls back to its
		// defaults.
		var root = parseLayout(AppSettings.taskListColumnsProperty().get());
		restoring = true;
		try {
			for (var entry : tableViews.entrySet()) {
				String type = entry.getKey();
				TableView<?> tv = entry.getValue();
				var tableJson = root == null ? null : root.optJSONObject(type);
				applyColumnState(type, tv, tableJson);
				// Listeners are attached only after the state has been applied, so the restore
				// itself schedules no save.
				listenColumns(tv);
			}
		} finally {
			restoring = false;
		}
	}

	/** Resets a single table's column widths and visibility to their defaults and saves the layout. */
	final void restoreColumns(String tableType) {
		// Types that were never registered are ignored.
		var tv = tableViews.get(tableType);
		if (tv == null) {
			return;
		}
		restoring = true;
		try {
			applyColumnState(tableType, tv, null);
		} finally {
			restoring = false;
		}
		// Saves at once because the saves scheduled while the defaults were applied were blocked
		// by the restoring flag.
		saveLayout();
	}

	/** Applies saved column state (order, width, visibility) to a table view. */
	private void applyColumnState(String tableType, TableView<?> tableView, JSONObject savedState) {
		// The rebuilt order puts saved columns first, in saved order, then the other columns in
		// their current order. For saved [b, a] and current columns [a, b, c], it gives [b, a, c],
		// and c takes its spec defaults.
		var spec = columnSpecs.get(tableType);
		var ordered = new ArrayList<TableColumn<?, ?>>();
		var byId = new LinkedHashMap<String, TableColumn<?, ?>>();
		for (var col : tableView.getColumns()) {
			if (col.getId() != null) {
				byId.put(col.getId(), col);
			}
		}

		var appliedIds = new ArrayList<String>();
		var arr = savedState == null ? null : savedState.optJSONArray("columns");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				var entry = arr.optJSONObject(i);
				if (entry == null) {
					continue;
				}
				String id = entry.optString("id", null);
				// Saved entries without an id, or whose id matches no current column, are skipped.
				if (id == null || !byId.containsKey(id)) {
					continue;
				}
				appliedIds.add(id);
				var col = byId.get(id);
				applyWidthAndVisibility(col, entry, spec.get(id));
				ordered.add(col);
			}
		}
		for (var col : tableView.getColumns()) {
			if (col.getId() != null && !appliedIds.contains(col.getId())) {
				var d = spec.get(col.getId());
				if (d != null) {
					applyWidthAndVisibility(col, null, d);
				}
				ordered.add(col);
			}
		}

		// The column list is replaced only when the order really differs, which avoids needless
		// list-change notifications.
		boolean sameOrder = ordered.size() == tableView.getColumns().size();
		if (sameOrder) {
			for (int i = 0; i < ordered.size(); i++) {
				if (ordered.get(i) != tableView.getColumns().get(i)) {
					sameOrder = false;
					break;
				}
			}
		}
		if (!sameOrder) {
			((ObservableList) tableView.getColumns()).setAll(ordered);
		}
	}

	/** Applies column width and visibility from saved state or defaults. */
	private static void applyWidthAndVisibility(TableColumn<?, ?> col, JSONObject saved, ColumnState defaults) {
		String colId = col.getId();
		boolean visibilityLocked = alwaysVisibleIds.contains(colId);

		// Spec defaults apply when present, otherwise the current preferred width and visible. A
		// saved width or visible flag overrides each default only when its key exists.
		double w = defaults != null ? defaults.width : col.getPrefWidth();
		boolean vis = defaults != null ? defaults.visible : true;
		if (saved != null) {
			w = saved.optDouble("width", w);
			vis = saved.optBoolean("visible", vis);
		}

		if (!visibilityLocked) {
			TableView table = col.getTableView();
			// Clamps the width into the column's range: with min 40, max 300 and a saved 500, the
			// target is 300.
			double target = Math.max(col.getMinWidth(), Math.min(col.getMaxWidth(), w));
			col.setPrefWidth(target);
			col.setVisible(vis);
			if (table != null && vis) {
				// Setting the preferred width alone may not change the shown width, so the column
				// is resized by the difference. For target 120 and width 100 this is +20, and gaps
				// of half a pixel or less are ignored.
				double delta = target - col.getWidth();
				if (Math.abs(delta) > 0.5) {
					table.resizeColumn(col, delta);
				}
			}
		}
	}

	/** Attaches column listeners for persistence. */
	private void listenColumns(TableView<?> tableView) {
		// One listener is shared by every column present now, and columns added later are covered
		// only by the list listener.
		ChangeListener<Object> saveListener = (observable, oldValue, newValue) -> scheduleSave();
		for (var col : tableView.getColumns()) {
			col.widthProperty().addListener(saveListener);
			col.visibleProperty().addListener(saveListener);
		}
		tableView.getColumns().addListener((ListChangeListener.Change<? extends TableColumn<?, ?>> change) -> scheduleSave());
	}

	/** Schedules layout save after 500ms delay. */
	private void scheduleSave() {
		if (restoring) {
			return;
		}
		saveDelay.playFromStart();
	}

	/** Persists current column layout to application settings. */
	private void saveLayout() {
		try {
			var root = new JSONObject();
			for (var e : tableViews.entrySet()) {
				root.put(e.getKey(), columnsToJson(e.getValue()));
			}
			// Each save rewrites the layout of every registered table. A failure is only logged,
			// so the earlier setting stays.
			AppSettings.taskListColumnsProperty().set(root.toString());
		} catch (Exception ex) {
			logger.warn("Failed to save TaskList columns state", ex);
		}
	}

	/** Serializes column state to JSON. */
	private static JSONObject columnsToJson(TableView<?> tv) {
		var arr = new JSONArray();
		for (var col : tv.getColumns()) {
			// Columns without an id are not written, because restoring matches columns by id.
			if (col.getId() != null) {
				var c = new JSONObject();
				c.put("id", col.getId());
				// Stores the width currently shown, not the preferred width.
				c.put("width", col.getWidth());
				c.put("visible", col.isVisible());
				arr.put(c);
			}
		}
		return new JSONObject().put("columns", arr);
	}

	/** Parses layout JSON from settings. */
	private static JSONObject parseLayout(String raw) {
		if (raw == null || raw.isEmpty()) {
			return null;
		}
		try {
			return new JSONObject(raw);
		} catch (JSONException ex) {
			logger.warn("Corrupt taskListColumns JSON — using defaults", ex);
			return null;
		}
	}
}
