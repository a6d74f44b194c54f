package com.dradara.desktop.renderlog;

import com.dradara.preview.PreviewRequest;
import com.dradara.sensor.db.SettingsDbProvider;
import com.dradara.project.model.Setting;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.json.JSONObject;

/**
 * Persistent state for the render log page – selected filters and page
 * index. Stored as a JSON value via {@link SettingsDbProvider}.
 *
 * <p>Stored under {@code RenderLogSeed.state} in
 * {@link SettingsDbProvider#getList()}; a single key wraps all
 * page-restoration fields (status / sourceId / indicatorType / search /
 * pageIndex) into one JSON object — see {@link #load(SettingsDbProvider)}
 * and {@link #save(SettingsDbProvider)}.
 *
 * <p>Exposes JavaFX properties for the page to bind to.
 *
 * <p>Filters listen to themselves and bump {@link #getRevision()} on
 * every change.
 */
public class RenderLogSeed {

    /**
     * The default status filter is SUCCESS, so a fresh seed or a missing status key shows only
     * successful renders.
     */
    private final ObjectProperty<PreviewRequest.RenderStatus> statusFilter =
            new SimpleObjectProperty<>(PreviewRequest.RenderStatus.SUCCESS);
    private final ObjectProperty<Long> sourceFilter = new SimpleObjectProperty<>(null);
    private final StringProperty indicatorTypeFilter = new SimpleStringProperty(null);
    private final StringProperty searchText = new SimpleStringProperty(null);
    private final IntegerProperty pageIndex = new SimpleIntegerProperty(0);
    private final ObjectProperty<PreviewRequest> selected =
            new SimpleObjectProperty<>(null);

    /** Revision counter — incremented when a filter changes. */
    private long revision = 1L;

    public long getRevision() {
        return revision;
    }

    public void incrementRevision() {
        revision++;
    }

    public ObjectProperty<PreviewRequest.RenderStatus> statusFilterProperty() {
        return statusFilter;
    }

    public ObjectProperty<Long> sourceFilterProperty() {
        return sourceFilter;
    }

    public StringProperty indicatorTypeFilterProperty() {
        return indicatorTypeFilter;
    }

    public StringProperty searchTextProperty() {
        return searchText;
    }

    public IntegerProperty pageIndexProperty() {
        return pageIndex;
    }

    public RenderLogSeed() {
        // Every filter and the page index bump the revision, so setting the same property twice
        // counts twice.
        statusFilter.addListener((obs, oldVal, newVal) -> incrementRevision());
        sourceFilter.addListener((obs, oldVal, newVal) -> incrementRevision());
        indicatorTypeFilter.addListener((obs, oldVal, newVal) -> incrementRevision());
        searchText.addListener((obs, oldVal, newVal) -> incrementRevision());
        pageIndex.addListener((obs, oldVal, newVal) -> incrementRevision());
    }

    public ObjectProperty<PreviewRequest> selectedProperty() {
        return selected;
    }

    private static final String STATE_KEY = "RenderLogSeed.state";

    /**
     * Loads persisted state (key {@code RenderLogSeed.state}).
     *
     * <p>Defensive against:
     * <ul>
     *   <li>{@code provider == null} → returns defaults.</li>
     *   <li>Empty or blank stored value → returns defaults.</li>
     *   <li>Corrupted JSON → caught by the {@code try/catch}, falls back
     *       to defaults.</li>
     * </ul>
     */
    public static RenderLogSeed load(SettingsDbProvider provider) {
        RenderLogSeed seed = new RenderLogSeed();
        if (provider == null) return seed;
        try {
            // findOrAdd with "{}" means a first load creates the setting holding an empty
            // object, which yields defaults.
            Setting s = provider.getList().findOrAdd(STATE_KEY, "{}");
            String raw = s.getValue();
            if (raw == null || raw.isBlank()) return seed;
            JSONObject json = new JSONObject(raw);
            if (json.has("status")) {
                try {
                    // An unknown or renamed status name is dropped here so the other fields are
                    // still restored.
                    seed.statusFilter.set(PreviewRequest.RenderStatus.valueOf(json.getString("status")));
                } catch (Exception ignored) { }
            }
            // A wrong type in any later field throws to the outer catch; fields already set before
            // it keep their loaded values.
            if (json.has("sourceId")) seed.sourceFilter.set(json.getLong("sourceId"));
            if (json.has("indicatorType")) seed.indicatorTypeFilter.set(json.getString("indicatorType"));
            if (json.has("search")) seed.searchText.set(json.getString("search"));
            if (json.has("pageIndex")) seed.pageIndex.set(json.getInt("pageIndex"));
            // Applying loaded values fired the listeners and raised the revision; it is reset so a
            // freshly loaded seed starts at 1 like a new one.
            seed.revision = 1L;
        } catch (Exception ignored) {
            // Swallow — defaults are returned.
        }
        return seed;
    }

    /**
     * Persists current state (key {@code RenderLogSeed.state}).
     *
     * <p>Skipped when {@code provider == null}.
     * {@code setValue} overwrites the Setting's value, then
     * {@code saveSetting} stores it.
     */
    public final void save(SettingsDbProvider provider) {
        if (provider == null) return;
        JSONObject json = toJson();
        // Saving always writes the whole object under the single key, replacing any earlier stored
        // state.
        Setting s = provider.getList().findOrAdd(STATE_KEY, "{}");
        s.setValue(json.toString());
        provider.saveSetting(s);
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Null or empty filters are left out, so on reload those properties keep their defaults;
        // pageIndex is always written.
        if (statusFilter.get() != null) json.put("status", statusFilter.get().name());
        // A null status is omitted, so after reload the status filter returns to SUCCESS instead
        // of staying null.
        if (sourceFilter.get() != null) json.put("sourceId", sourceFilter.get().longValue());
        if (indicatorTypeFilter.get() != null && !indicatorTypeFilter.get().isEmpty())
            json.put("indicatorType", indicatorTypeFilter.get());
        if (searchText.get() != null && !searchText.get().isEmpty())
            json.put("search", searchText.get());
        json.put("pageIndex", pageIndex.get());
        return json;
    }

    /**
     * Applies the same field rules as load, but onto an existing seed, so each change also bumps
     * the revision.
     */
    private void applyJson(JSONObject json) {
        if (json.has("status")) {
            try {
                statusFilter.set(PreviewRequest.RenderStatus.valueOf(json.getString("status")));
            } catch (Exception ignored) {
            }
        }
        if (json.has("sourceId")) sourceFilter.set(json.getLong("sourceId"));
        if (json.has("indicatorType")) indicatorTypeFilter.set(json.getString("indicatorType"));
        if (json.has("search")) searchText.set(json.getString("search"));
        if (json.has("pageIndex")) pageIndex.set(json.getInt("pageIndex"));
    }
}
