/*
 * Holds an ordered list of strings as a state object. Reads get an unmodifiable view, set replaces
 * the whole content and raises a StateChangeEvent, and snapshots copy the list so later edits
 * leave them intact. StringListChanges compares two snapshots by list equality, so order and
 * duplicates matter. toJSON and fromJSON store the list as a JSON array under "value". The static
 * helpers turn text, either a JSON array or comma-separated, into a list and turn a list back into
 * JSON text.
 */
package com.dradara.sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateChangeEvent;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State holding an ordered list of strings.
 */
public class StringListState extends State {

    private static final String VALUE_KEY = "value";

    /**
     * Never null; set with null empties it.
     */
    private final ArrayList<String> items;

    public StringListState() {
        items = new ArrayList<>();
    }

    private StringListState(List<String> otherItems) {
        this();
        if (otherItems != null) {
            items.addAll(otherItems);
        }
    }

    public List<String> get() {
        // A read-only view, not a copy, so it shows later set calls.
        return Collections.unmodifiableList(items);
    }

    private int size() {
        return items.size();
    }

    private boolean isEmpty() {
        return items.isEmpty();
    }

    private boolean contains(String value) {
        return items.contains(value);
    }

    public void set(List<String> newItems) {
        // List equality compares elements in order; a null newItems against an empty list counts
        // as different, so it still clears and fires.
        if (Objects.equals(items, newItems)) {
            return;
        }
        // The old content is copied before clear, since clearing the live list would also empty
        // the event's old value.
        List<String> oldItems = new ArrayList<>(items);
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        // The event carries newItems as passed, which may be null, rather than the stored copy.
        onStateChanged(new StateChangeEvent(this, null, oldItems, newItems));
    }

    public void set(StringListState model) {
        // model.get() is a view, but set copies its elements, so the two states do not share
        // storage; setting a state from itself returns early because the lists are equal.
        this.set(model.get());
    }

    private void addItem(String value) {
        // Nulls are dropped, and adding raises no change event.
        if (value == null) {
            return;
        }
        items.add(value);
    }

    private void removeItem(String value) {
        // Removes only the first equal entry.
        items.remove(value);
    }

    private void clearItems() {
        if (items.isEmpty()) {
            return;
        }
        items.clear();
    }

    private static void noOp() {
    }

    public class StringListSnapshot extends ItemState {
        public final List<String> items;

        protected StringListSnapshot() {
            // Copies the list, so later changes to the live state leave the snapshot as it was.
            items = new ArrayList<>(StringListState.this.items);
        }
    }

    @Override
    protected ItemState initState() {
        return new StringListSnapshot();
    }

    /**
     * Immutable snapshot taken from the live mutable state.
     */
    @Override
    public StringListSnapshot getState() {
        return (StringListSnapshot) super.getState();
    }

    public final class StringListChanges extends ItemChanges {
        public final boolean changed;

        protected StringListChanges(StringListSnapshot currState, StringListSnapshot lastState) {
            super(currState, lastState);
            // The same strings in another order count as a change.
            changed = !Objects.equals(currState.items, lastState.items);
        }

        @Override
        public final boolean hasChanged() {
            return super.hasChanged() || changed;
        }
    }

    @Override
    protected ItemChanges initChanges(ItemState currState, ItemState lastState) {
        return new StringListChanges((StringListSnapshot) currState, (StringListSnapshot) lastState);
    }

    public final StringListChanges newChanges(ItemState currState, ItemState lastState) {
        return new StringListChanges((StringListSnapshot) currState, (StringListSnapshot) lastState);
    }

    // FINAL

    @Override
    public boolean equals(Object o) {
        if (o instanceof StringListState other) {
            return Objects.equals(items, other.items);
        }
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "StringListState@" + hashCode() + items;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject data = super.toJSON();
        data.put(VALUE_KEY, new JSONArray(items));
        return data;
    }

    @Override
    public void fromJSON(JSONObject data) {
        super.fromJSON(data);
        if (data.has(VALUE_KEY)) {
            JSONArray array = data.getJSONArray(VALUE_KEY);
            List<String> list = new ArrayList<>(array.length());
            // Element i goes to position i, so order survives a toJSON and fromJSON round trip.
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            set(list);
        }
    }

    public static List<String> parseList(String value) {
        // Null and empty input give an immutable empty list.
        if (value == null || value.isEmpty()) {
            return Collections.emptyList();
        }
        String trimmed = value.trim();
        // Text that starts with [ after trimming is parsed as a JSON array. Anything else is split
        // on commas with the spaces around them dropped, so "a , b,c" gives [a, b, c] as a
        // fixed-size list. Whitespace-only input trims to empty and splits into one empty string.
        if (trimmed.startsWith("[")) {
            JSONArray array = new JSONArray(trimmed);
            List<String> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
        return Arrays.asList(trimmed.split("\\s*,\\s*"));
    }

    public static String toJsonString(List<String> values) {
        // Null and empty lists give null rather than "[]", and parseList turns that null back into
        // an empty list.
        if (values == null || values.isEmpty()) {
            return null;
        }
        return new JSONArray(values).toString();
    }

    @Override
    public ItemChanges getChanges(ItemState currValue, ItemState lastValue){
        return newChanges(currValue, lastValue);
    }
}
