package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringState;

/**
 * Свойство Property для хранения строкового значения.
 */
public class StringProperty extends Property<StringState.StringStateState> implements IPropertyItem<String> {

    private static final String TITLE_KEY = "Plugin.Property.text.title";
    private static final String NAME      = "text";

    /** Имя свойства; если не задано — {@code "text"}. */
    private String name;
    /** Заголовок свойства для UI; если не задан — локализованный по умолчанию. */
    private String title;
    /** Значение по-умолчанию. Используется в {@link #get()} как fallback. */
    private String defaultValue = "";

    /** Лайв-состояние со строковым значением. */
    private final StringState liveState;

    protected StringProperty() {
        this(new StringState("", ""));
    }

    public StringProperty(String value) {
        this(new StringState(value, value));
        // A null value is normalized to an empty default, even though the live state keeps the
        // null.
        this.defaultValue = value != null ? value : "";
    }

    public StringProperty(String value, String name, String title) {
        this(value);
        this.name = name;
        this.title = title;
    }

    protected StringProperty(StringState liveState) {
        this.liveState = liveState;
    }

    @Override
    public String getName() {
        return name != null ? name : NAME;
    }

    @Override
    public String getTitle() {
        return title != null ? title : localized(TITLE_KEY);
    }

    public StringState getLiveState() {
        return liveState;
    }

    @Override
    public State getLiveStateRaw() {
        return liveState;
    }

    @Override
    public String getDefault() {
        return defaultValue;
    }

    @Override
    public void setDefault(String value) {
        // A null argument leaves the default unchanged instead of clearing it.
        this.defaultValue = value != null ? value : this.defaultValue;
    }

    /**
     * @return активное значение. Приоритет (пустые строки пропускаются):
     * <ol>
     *   <li>{@link #snapshot()}.</li>
     *   <li>{@link StringState#get()} — мастер-значение.</li>
     *   <li>{@link #getDefault()} — fallback.</li>
     * </ol>
     */
    @Override
    public String get() {
        StringState.StringStateState snap = snapshot();
        // An empty string counts as unset, so setting "" falls through to the live state or the
        // default.
        if (snap != null && snap.value != null && !snap.value.isEmpty())
            return snap.value;
        String live = liveState.get();
        if (live != null && !live.isEmpty())
            return live;
        return getDefault();
    }

    /** Записывает значение в лайв-состояние и оповещает об изменении. */
    @Override
    public void set(String value) {
        // The old and new values go through get(), so the event reports resolved values; a
        // non-empty snapshot can hide the change.
        String oldValue = get();
        liveState.set(value);
        fireChanged(oldValue, get());
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(liveState.getState());
    }

    /** Строка сохраняется как есть. */
    @Override
    public String parse(String store) {
        return store;
    }

    /** Записывает текущее значение ({@link #get()}). */
    @Override
    public String save() {
        return get();
    }

    /**
     * Контекст свойства; кладёт уже резолвленное значение ({@link #get()} —
     * с приоритетом snapshot > liveState > default) в {@code value}.
     */
    public class StringContext extends Property<StringState.StringStateState>.Context {
        public final String value;

        protected StringContext() {
            super();
            this.value = StringProperty.this.get();
        }
    }

    @Override
    public StringContext createContext() {
        return new StringContext();
    }

    /**
     * Создаёт {@link IndicatorSkinTransfer} с лайв-состоянием, в котором
     * временно установлено значение {@code id}; после этого прежнее значение
     * восстанавливается.
     */
    public IndicatorSkinTransfer skin(String id) {
        // The live value is swapped in only long enough to serialize it; the two set calls fire
        // change events along the way.
        String oldValue = liveState.get();
        set(id);
        IndicatorSkinTransfer itm = new IndicatorSkinTransfer(this, this.getLiveStateRaw().toJSON());
        set(oldValue);
        return itm;
    }
}
