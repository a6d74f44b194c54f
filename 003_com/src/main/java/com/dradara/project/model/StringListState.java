/*
 * Keeps an ordered list of strings as a piece of state, with snapshot, change and JSON support.
 * setItems replaces the whole content and skips the work when the new list equals the current one,
 * while getItems exposes a read-only view. StringListItemState copies the list when created, and
 * StringListChanges compares two copies by element order and value. parseList turns text into a
 * list, accepting either a JSON array or comma-separated values.
 */
package com.dradara.project.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.cydebex.core.state.State;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StringListState extends State {

    private static final String VALUE_KEY = "value";

    private final ArrayList<String> items = new ArrayList<>();

    private StringListState(final List<String> initialItems) {
        // A null list leaves the state empty.
        if (initialItems != null) {
            items.addAll(initialItems);
        }
    }

    public StringListState() {

    }

    public final List<String> getItems() {
        // This is a view, not a copy: later changes to items show through it, but callers cannot
        // modify it.
        return Collections.unmodifiableList(items);
    }

    private int getCount() {
        return items.size();
    }

    private boolean isEmptyList() {
        return items.isEmpty();
    }

    private boolean containsItem(String value) {
        return items.contains(value);
    }

    public final void setItems(List<String> sourceItems) {
        // List equality is order-sensitive, so [a, b] replaced by [b, a] still rewrites the list;
        // a null argument is never equal and clears the list.
        if (Objects.equals(items, sourceItems)) {
            return;
        }

        items.clear();
        if (sourceItems != null) {
            items.addAll(sourceItems);
        }
    }

    private void copyFrom(StringListState other) {
        // setItems only reads the view; if other is this, the equality check returns early before
        // the clear could empty it.
        setItems(Collections.unmodifiableList(other.items));
    }

    private void addItem(String value) {
        // Nulls are ignored, while duplicates are allowed and kept.
        if (value == null) {
            return;
        }

        items.add(value);
    }

    private void removeItem(String value) {
        // Removes only the first occurrence by equals; an absent value changes nothing.
        items.remove(value);
    }

    private void clearItems() {
        if (items.isEmpty()) {
            return;
        }
        items.clear();
    }

    private static void noop() {
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof StringListState other) {
            // Lists are equal when they hold the same strings in the same order.
            return Objects.equals(items, other.items);
        }
        return super.equals(o);
    }

    @Override
    public final String toString() {
        return "StringListState@" + hashCode() + items.toString();
    }

    // ── ItemState / ItemChanges ─────────────────────────────────────────

    @Override
    protected final ItemState initState() {
        return new StringListItemState();
    }

    public final StringListItemState createMeta() {
        return (StringListItemState) super.getState();
    }

    @Override
    protected final ItemChanges initChanges(ItemState sinceState, ItemState toState) {
        return new StringListChanges((StringListItemState) sinceState, (StringListItemState) toState);
    }

    public final StringListChanges changesBetween(ItemState sinceState, ItemState toState) {
        return new StringListChanges((StringListItemState) sinceState, (StringListItemState) toState);
    }

    @Override
    public final JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Writes the list as a JSON array under the same key that fromJSON reads.
        json.put(VALUE_KEY, new JSONArray(items));
        return json;
    }

    @Override
    public final void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // A missing key keeps the current items; getString throws JSONException for an element
        // that is not a string.
        if (json.has(VALUE_KEY)) {
            JSONArray arr = json.getJSONArray(VALUE_KEY);
            List<String> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
            setItems(list);
        }
    }

    public static List<String> parseList(String value) {
        // Null or empty input gives an immutable empty list, while whitespace-only input passes
        // this check, trims to empty and splits into a single empty string.
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }
        String trimmed = value.trim();
        // Text starting with [ is parsed as a JSON array; ["a","b"] gives [a, b].
        if (trimmed.startsWith("[")) {
            JSONArray arr = new JSONArray(trimmed);
            List<String> list = new ArrayList<>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
            return list;
        }
        // Otherwise splits on commas and drops the whitespace around them: " a , b,c " trims to "a
        // , b,c" and gives [a, b, c]. The list from Arrays.asList is fixed-size.
        return Arrays.asList(trimmed.split("\\s*,\\s*"));
    }

    private static String toJsonString(List<String> items) {
        // Null or empty lists map to null rather than to "[]".
        if (items == null || items.isEmpty()) {
            return null;
        }
        return new JSONArray(items).toString();
    }

    @Override
    public final ItemChanges getChanges(ItemState sinceState, ItemState toState) {
        return changesBetween(sinceState, toState);
    }

    @Override
    public final StringListItemState getState() {
        return (StringListItemState) super.getState();
    }

    public final class StringListItemState extends ItemState {
        public final List<String> itemsSnapshot;

        protected StringListItemState() {
            // Copies the list, so a snapshot stays fixed after later setItems calls.
            this.itemsSnapshot = new ArrayList<>(items);
        }
    }

    public final class StringListChanges extends ItemChanges {
        public final boolean itemsChanged;

        protected StringListChanges(StringListItemState currState, StringListItemState lastState) {
            super(currState, lastState);
            // The comparison is order-sensitive: [a, b] against [b, a] counts as changed.
            this.itemsChanged = !Objects.equals(currState.itemsSnapshot, lastState.itemsSnapshot);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged()
                    || itemsChanged;
        }
    }
}
