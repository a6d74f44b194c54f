/*
 * Stores a choice among a fixed set of elements as an index. The live IntegerState holds only that
 * index, while get(), set() and parse() translate between index and element. Reads prefer the
 * index from a bound snapshot over the live one, and any index outside the item array falls back
 * to the first item. Items and titles come from subclass hooks, are computed once and then cached.
 * setIndex() and set() both fire a change event carrying the old and new elements, and
 * save()/parse() persist the choice as its decimal index.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import java.util.Objects;

import org.cydebex.core.state.IntegerState;
import org.cydebex.core.state.State;

/**
 * Свойство с конечным набором значений выбора.
 * <p>
 * Текущий выбор хранится как {@link #index()} и читается через
 * {@link #snapshot()} либо live-состояние.
 */
public abstract class ArrayProperty<E>
        extends Property<IntegerState.IntegerItemState>
        implements IPropertyItem<E>
{

    /**
     * Наборы значений и заголовков кэшируются при первом обращении.
     */
    private E[] itemArray;
    /**
     * Cached titles. A null from defineTitles() is stored as an empty array, so titleOf() falls
     * back to each element's string form.
     */
    private String[] titleArray;

    /** Возвращает основной набор значений. Нельзя возвращать {@code null}. */
    protected abstract E[] defineItems();

    /**
     * Возвращает заголовки для combo-box представления {@link #defineItems()}.
     * Если заголовка для индекса нет, используется {@link
     * String#valueOf(Object)}.
     */
    protected String[] defineTitles() {
        return new String[0];
    }

    /**
     * Owned live index, returned both by getLiveStateRaw() and, typed, by getLiveState().
     */
    private final IntegerState indexState = new IntegerState(0, 0);

    public E[] items() {
        // defineItems() runs only on the first access. Later changes in the subclass's data are
        // not picked up because the cached array is reused.
        if (itemArray == null) {
            itemArray = defineItems();
            if (itemArray == null) {
                throw new IllegalStateException(
                        "ArrayProperty.defineItems() returned null in " + getClass().getName()
                );
            }
        }
        return itemArray;
    }

    private String[] getTitles() {
        if (titleArray == null) {
            var titles = defineTitles();
            titleArray = titles == null ? new String[0] : titles;
        }
        return titleArray;
    }

    /** Возвращает текущий индекс выбора. */
    public int index() {
        // A bound snapshot with a non-null value wins. Otherwise the live index is used, and a
        // null live value reads as 0.
        var snap = (IntegerState.IntegerItemState) snapshot();
        if (snap != null && snap.value != null) {
            return snap.value;
        }
        Integer currentIndex = indexState.get();
        return (currentIndex == null) ? 0 : currentIndex;
    }

    public void setIndex(int idx) {
        Object[] values = items();
        // Out-of-range input goes to 0, not to the nearest end: with 3 items, setIndex(5) and
        // setIndex(-1) both store 0, and an empty array also stores 0.
        int safe = (values.length == 0 || idx < 0 || idx >= values.length) ? 0 : idx;

        // Both event values are read through get(). While a snapshot is bound, they reflect the
        // snapshot's index rather than the index just stored.
        var prev = get();
        indexState.set(safe);
        fireChanged(prev, get());
    }

    /** Возвращает текущее выбранное значение. */
    @Override
    public E get() {
        Object[] values = items();
        if (values.length == 0) {
            return getDefault();
        }
        int idx = index();
        // Guards against a snapshot or live index that exceeds the current item count.
        if (idx < 0 || idx >= values.length) {
            idx = 0;
        }
        @SuppressWarnings("unchecked")
        E value = (E) values[idx];
        return value;
    }

    @Override
    public void set(E value) {
        Object[] values = items();
        // With no items, set() returns without storing anything or firing an event.
        if (values.length == 0) {
            return;
        }

        var prev = get();

        // Elements are compared with Objects.equals. The first match wins when items repeat, and a
        // value absent from the array selects index 0.
        int found = 0;
        for (int i = 0; i < values.length; i++) {
            if (Objects.equals(values[i], value)) {
                found = i;
                break;
            }
        }
        indexState.set(found);

        fireChanged(prev, get());
    }

    public String titleOf(int idx) {
        Object[] values = items();
        if (values.length == 0 || idx < 0 || idx >= values.length) {
            return "";
        }
        var titles = getTitles();
        // A title is used only when the titles array reaches that index and the slot is non-null:
        // with items {1, 2, 3} and titles {"One"}, titleOf(0) is "One" and titleOf(2) is "3".
        if (idx < titles.length && titles[idx] != null) {
            return titles[idx];
        }
        return String.valueOf(values[idx]);
    }

    public String currentTitle() {
        return titleOf(index());
    }

    @Override
    public E getDefault() {
        Object[] values = items();
        if (values.length == 0) {
            // An empty item array has no default and yields null.
            return null;
        }
        @SuppressWarnings("unchecked")
        E first = (E) values[0];
        return first;
    }

    /**
     * {@inheritDoc}
     * @implNote {@code ArrayProperty} производит значение по индексу,
     * поэтому установка default'а не имеет эффекта — значение меняется
     * через {@link #set(Object)}, который меняет индекс напрямую.
     */
    @Override
    public void setDefault(E defaultValue) {
        // Deliberately a no-op — see @implNote above.
    }

    @Override
    public State getLiveStateRaw() {
        return indexState;
    }

    public IntegerState getLiveState() {
        return indexState;
    }

    @Override
    public void bindFromLive() {
        // Binds the live index state's current item state as the snapshot that index() reads
        // first.
        bindSnapshot(indexState.getState());
    }

    @Override
    public E parse(String s) {
        // Input is an index, not an element's text. " 2 " returns items()[2], while blank,
        // non-numeric or out-of-range input returns null.
        if (s == null || s.isBlank()) return null;
        try {
            int idx = Integer.parseInt(s.trim());
            Object[] values = items();
            if (idx < 0 || idx >= values.length) return null;
            @SuppressWarnings("unchecked")
            E value = (E) values[idx];
            return value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Override
    public String save() {
        // Writes the index, so it round-trips through parse() only while the item order stays the
        // same.
        return String.valueOf(index());
    }

    // ---- Immutable snapshot ----

    public class ArrayContext extends Property<IntegerState.IntegerItemState>.Context {
        public final E value;
        public final int index;

        /**
         * Value and index are captured once when the context is created.
         */
        protected ArrayContext() {
            super();
            this.value = ArrayProperty.this.get();
            this.index = ArrayProperty.this.index();
        }
    }

    @Override
    public ArrayContext createContext() {
        return new ArrayContext();
    }

    // ---- Skin helpers ----

    public IndicatorSkinTransfer skin(E value) {
        // Temporarily selects the value, serializes the live index state to JSON and then restores
        // the previous element. Both set() calls fire change events.
        var prev = this.get();
        this.set(value);
        var update = new IndicatorSkinTransfer(this, this.getLiveStateRaw().toJSON());
        this.set(prev);
        return update;
    }
}
