/*
 * Keeps the timeline list's search text, page index and selected item as JavaFX properties, plus a
 * revision counter that goes up on every change to the search text or page index, so a reader can
 * tell the query changed by comparing revisions. load builds an instance from a JSON string stored
 * under one fixed key in the settings list, and save writes the search text and page index back
 * under that same key. The selected item is held only in memory and is never written out.
 */
package com.dradara.desktop.renderlog;

import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.engine.project.timeline.TimelineItem;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONObject;

/**
 * View state for the timeline list: search text, page index and selected item.
 */
public final class TimelineListState {

    /**
     * Starts at 1 and only grows; load resets it to 1 after applying the stored values.
     */
    private long revision = 1;

    public final long getRevision() { return revision; }
    public final void bumpRevision() { revision++; }

    private final StringProperty searchText = new SimpleStringProperty(null);
    private final IntegerProperty pageIndex = new SimpleIntegerProperty(0);
    private final ObjectProperty<TimelineItem> selectedItem = new SimpleObjectProperty<>(null);

    public TimelineListState() {
        // Both listeners are change listeners, so setting a property to the value it already holds
        // does not bump the revision.
        searchText.addListener((obs, oldVal, newVal) -> bumpRevision());
        pageIndex.addListener((obs, oldVal, newVal) -> bumpRevision());
    }

    public final StringProperty searchTextProperty() { return searchText; }
    public final IntegerProperty pageIndexProperty() { return pageIndex; }
    public final ObjectProperty<TimelineItem> selectedProperty() { return selectedItem; }

    // ── Persistence (JSON in SettingsDb) ─────────────────────────────────────────
    private static final String STATE_KEY = "TimelineListSeed.state";

    public static TimelineListState load(SettingsDbProvider settings) {
        var st = new TimelineListState();
        if (settings == null) return st;
        try {
            // findOrAdd seeds a missing entry with "{}", so a first run parses an empty object,
            // applies nothing and keeps the defaults.
            String raw = settings.getList().findOrAdd(STATE_KEY, "{}").getValue();
            if (raw == null || raw.isBlank()) return st;
            var j = new JSONObject(raw);
            if (j.has("search"))    st.searchText.set(j.getString("search"));
            if (j.has("pageIndex")) st.pageIndex.set(j.getInt("pageIndex"));
            // The set calls above already fired the listeners; for example, loading both keys
            // would leave the revision at 3 without this reset.
            st.revision = 1;
        } catch (Exception ignored) {}
        return st;
    }

    public final void save(SettingsDbProvider settings) {
        if (settings == null) return;
        var j = new JSONObject();
        // Only persist a non-empty search - empty string means "no filter"
        if (searchText.get() != null && !searchText.get().isEmpty()) {
            j.put("search", searchText.get());
        }
        // The page index is always written, even when it is 0.
        j.put("pageIndex", pageIndex.get());
        // Uses the same key as load, and findOrAdd creates the entry first, so setValue and
        // saveSetting always have a row to update.
        var s = settings.getList().findOrAdd(STATE_KEY, "{}");
        s.setValue(j.toString());
        settings.saveSetting(s);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────────

    private JSONObject toJson() {
        var j = new JSONObject();
        // Only non-empty search - omit when empty
        if (searchText.get() != null && !searchText.get().isEmpty()) {
            j.put("search", searchText.get());
        }
        j.put("pageIndex", pageIndex.get());
        return j;
    }

    /**
     * Only the keys present in the object are applied; absent keys leave the current values as
     * they are.
     */
    private void applyJson(JSONObject j) {
        if (j.has("search"))    searchText.set(j.getString("search"));
        if (j.has("pageIndex")) pageIndex.set(j.getInt("pageIndex"));
    }
}
