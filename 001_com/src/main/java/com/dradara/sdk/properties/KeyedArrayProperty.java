package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;

/**
 * Массив элементов {@code E} с ключом состояния {@link StringState}:
 * {@code E → String} и {@code String → E}.
 *
 * <p>Текущее значение хранится как ключ во внутреннем {@link StringState}
 * ({@code liveState}); {@link #bindSnapshot} подменяет источник данных.
 * При смене набора ({@link #setItems}) выбор сохраняется, пока его ключ
 * есть в новом списке, иначе значением становится первый элемент.
 *
 * <p>{@link #defineItems()}/{@link #defineTitles()} задают исходный набор и
 * заголовки. {@link #keyOf} по умолчанию — {@code Enum.name()} для enum,
 * иначе {@code String.valueOf}. {@link #getDefault()} — первый элемент.
 */
public abstract class KeyedArrayProperty<E>
		extends Property<StringState.StringStateState>
		implements IPropertyItem<E> {

	/** Исходные варианты. Реализуется консьюмером. */
	protected abstract E[] defineItems();

	/** Отображаемые заголовки (параллельно {@link #defineItems()}). */
	protected String[] defineTitles() { return new String[0]; }

	/** Стабильный ключ элемента: имя для enum, иначе {@link String#valueOf}. */
	protected String keyOf(E item) {
		if (item == null) return null;
		if (item instanceof Enum<?> en) return en.name();
		return String.valueOf(item);
	}

	private E[] items;
	private String[] titles;

	/** Текущие варианты (не null). Лениво из {@link #defineItems()}. */
	public E[] items() {
		if (items == null) {
			E[] d = defineItems();
			items = (d == null) ? createEmptyItems() : d;
		}
		return items;
	}

	/** Пустой массив вариантов (Object[] под стёртым типом). */
	@SuppressWarnings("unchecked")
	private E[] createEmptyItems() {
		return (E[]) new Object[0];
	}

	private String[] getTitles() {
		if (titles == null) {
			String[] d = defineTitles();
			titles = (d == null) ? new String[0] : d;
		}
		return titles;
	}

	/** Заменить набор. Сбрасываются закэшированные заголовки. */
	public void setItems(E[] newItems) {
		// No set is an empty set, which the list form makes with the element type of the
		// defined set.
		if (newItems == null) {
			setItems((List<E>) null);
			return;
		}
		// The previous value is taken before the swap so fireChanged can compare it with whatever
		// the new set resolves to; an empty set reports null.
		Object previous = items().length == 0 ? null : get();
		this.items = newItems;
		// Titles run parallel to the old set, so they are dropped and rebuilt lazily from
		// defineTitles on the next titleOf.
		this.titles = null;
		fireUi();
		fireChanged(previous, get());
	}

	/**
	 * Заменить набор производным от значения иного {@link IPropertyItem}:
	 * {@code mapper} получает его значение ({@code null}, если {@code source} — null).
	 */
	public <S> void setItemsFrom(
			IPropertyItem<S> source,
			Function<S, E[]> mapper
	) {
		S value = source == null ? null : source.get();
		// The mapper is always called, even with a null value, and its null result becomes an
		// empty set.
		setItems(mapper.apply(value));
	}

	/** То же, но из списка. */
	public void setItems(List<E> newItems) {
		Object previous = items().length == 0 ? null : get();
		E[] d = defineItems();
		E[] template = (d == null) ? items() : d;
		if (newItems == null || newItems.isEmpty()) {
			this.items = Arrays.copyOf(template, 0);
		} else {
			// The copy takes its runtime array type from the defined set, so typed readers of
			// items() get an array of the element type.
			E[] arr = Arrays.copyOf(template, newItems.size());
			for (int i = 0; i < newItems.size(); i++) arr[i] = newItems.get(i);
			this.items = arr;
		}
		this.titles = null;
		fireUi();
		fireChanged(previous, get());
	}

	// region Текущее значение

	@Override
	public E get() {
		E[] arr = items();
		if (arr.length == 0) return null;
		// A key that is empty or missing from the set falls back to the first element, so get
		// never returns null while the set is non-empty.
		String key = currentKey();
		if (key != null && !key.isEmpty()) {
			for (E x : arr) {
				if (key.equals(keyOf(x))) return x;
			}
		}
		return arr[0];
	}

	@Override
	public void set(E value) {
		Object prev = get();
		// An empty key means "no choice", which get resolves to the first element.
		liveState.set(value == null ? "" : keyOf(value));
		fireChanged(prev, get());
	}

	/** Текущий ключ состояния. Снимок, иначе дефолтный liveState. */
	public String currentKey() {
		StringState.StringStateState snap = snapshot();
		// A bound snapshot with a non-null value wins over liveState; a snapshot holding null
		// falls through to the live key.
		if (snap != null && snap.value != null) return snap.value;
		return liveState.get();
	}

	/** Индекс текущего значения в {@link #items()} (или {@code -1}, если массив пуст). */
	public int indexOfCurrent() {
		E[] arr = items();
		String key = currentKey();
		// Same fallback as get: no key or an unknown key maps to index 0, so the index and get
		// agree.
		if (key == null || key.isEmpty()) return (arr.length == 0) ? -1 : 0;
		for (int i = 0; i < arr.length; i++) {
			if (key.equals(keyOf(arr[i]))) return i;
		}
		return (arr.length == 0) ? -1 : 0;
	}

	/** Заголовок элемента, по умолчанию {@code String.valueOf(item)} (пусто, если вне диапазона). */
	public String titleOf(int index) {
		E[] arr = items();
		if (arr.length == 0 || index < 0 || index >= arr.length) return "";
		String[] t = getTitles();
		// Missing or null titles fall back to String.valueOf, so a shorter title array is allowed.
		if (index < t.length && t[index] != null) return t[index];
		return String.valueOf(arr[index]);
	}

	/** Заголовок текущего значения. */
	public String currentTitle() {
		int idx = indexOfCurrent();
		return idx < 0 ? "" : titleOf(idx);
	}

	/** Дефолт — первый элемент, {@code null} — если массив пуст. */
	@Override
	public E getDefault() {
		E[] arr = items();
		return arr.length == 0 ? null : arr[0];
	}

	/** No-op: дефолт здесь всегда первый элемент. */
	@Override
	public void setDefault(E value) { }

	// endregion

	// region Внутреннее состояние

	private final StringState liveState = new StringState("", "");

	@Override
	public State getLiveStateRaw() { return liveState; }

	public StringState getLiveState() { return liveState; }

	@Override
	public void bindFromLive() {
		bindSnapshot(liveState.getState());
	}

	/** Распарсить сохранённый ключ в элемент текущего набора. Пусто/неизвестно — {@code null}. */
	@Override
	public E parse(String text) {
		// Unlike get, an unknown or blank key gives null here rather than the first element.
		if (text == null || text.isBlank()) return null;
		for (E x : items()) {
			if (text.equals(keyOf(x))) return x;
		}
		return null; // неизвестный ключ
	}

	/** Сохранить ключом: {@link #currentKey()} или "", если значения нет. */
	@Override
	public String save() {
		String key = currentKey();
		return key == null ? "" : key;
	}

	// endregion

	// region Контекст

	@SuppressWarnings("ClassCanBeRecord")
	public class KeyedArrayContext extends Property<StringState.StringStateState>.Context {
		public final E value;
		public final String key;

		protected KeyedArrayContext() {
			super();
			value = KeyedArrayProperty.this.get();
			key = KeyedArrayProperty.this.currentKey();
		}
	}

	@Override
	public KeyedArrayContext createContext() {
		return new KeyedArrayContext();
	}

	/** Скин для заданного {@code value}, снятый с liveState; после этого прежнее значение выставляется обратно. */
	@SuppressWarnings("unchecked")
	public IndicatorSkinTransfer skin(E value) {
		Object prev = get();
		set(value);
		IndicatorSkinTransfer transfer = new IndicatorSkinTransfer(this, getLiveStateRaw().toJSON());
		set((E) prev);
		return transfer;
	}

	// endregion
}
