package com.dradara.sdk.properties;

import com.dradara.sdk.IFileSource;
import com.dradara.sdk.IProject;
import com.dradara.sdk.ISource;
import com.dradara.sdk.ISourceList;
import com.dradara.sdk.SourceType;
import com.dradara.sdk.db.DataManager;

import java.util.ArrayList;
import java.util.List;

import org.cydebex.core.state.LongState;
import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * Свойство для подключения к источнику ({@link ISource}).
 *
 * <h2>Живое состояние</h2>
 * {@link #getLiveStateRaw()} — {@link LongState}: id выбранного источника, либо
 * {@code 0}, если ещё не выбран. Сеттер — {@link #setSourceId(long)}.
 *
 * <h2>Контекст</h2>
 * {@link SourceContext} экспортирует {@code sourceId}, {@code startTime},
 * {@code endTime} и {@code duration} выбранного источника.
 *
 * <h2>Фильтр</h2>
 * {@link SourceFilter} ограничивает кандидатов при выборе дефолтного источника.
 */
public abstract class SourceProperty extends ModelProperty<Void> {

    /** Фильтр кандидатов-источников. */
    private final SourceFilter filter;
    private final SourceType sourceType;

    /** Live state с id выбранного источника. */
    private final LongState sourceIdState = new LongState();
    /** Проект, который держит свойство. Заполняется через {@link #init(IProject)}. */
    private IProject project;

    /**
     * Стратегия дефолтного выбора источника. Задаётся через
     * {@link #setStrategy(ISourceSelectionStrategy)}; default —
     * {@link FirstInRangeStrategy}. Смена стратегии не меняет
     * существующий выбор — она применяется при следующем
     * {@link #applyDefaultSource}.
     */
    private ISourceSelectionStrategy strategy = new FirstInRangeStrategy();

    /**
     * Конструирует source-свойство с произвольным фильтром и пустым
     * SourceType (не указано по типу).
     *
     * @param filter фильтр кандидатов
     */
    protected SourceProperty(SourceFilter filter) {
        // With a null sourceType, only the filter limits which sources are candidates.
        this(null, filter);
    }

    /**
     * Конструирует source-свойство с фильтром по типу источника.
     *
     * @param sourceType тип источника
     */
    protected SourceProperty(SourceType sourceType) {
        // The generated filter compares by reference and rejects null sources.
        this(sourceType, (ISource s) -> s != null && s.getType() == sourceType);
    }

    protected SourceProperty(SourceType sourceType, SourceFilter filter) {
        this.filter = filter;
        this.sourceType = sourceType;
        // The source selection depends on the project, so it is excluded from skins and templates.
        setSkinnable(false);
        setTemplatable(false);
    }

    /** @return фильтр кандидатов-источников. */
    public SourceFilter getFilter() {
        return filter;
    }

    /**
     * Прилинковывает проект. Без него {@link #getSource()} возвращает {@code null}.
     *
     * @param project проект, в котором работает данное свойство
     */
    public void init(IProject project) {
        this.project = project;
    }

    /** Возвращает проект либо {@code null}, если {@link #init} ещё не вызывался. */
    public IProject getProject() {
        return project;
    }

    // ── Координаты источника ──────────────────────────────────────────────

    public long getSourceId() {
        Long v = sourceIdState.get();
        return v != null ? v : 0L;
    }

    public void setSourceId(long id) {
        sourceIdState.set(id);
    }

    /**
     * Текущий источник, резолвленный через {@link IProject#find}.
     * {@code null} если id = 0 или проект не прилинкован.
     */
    public ISource getSource() {
        if (project == null)
            return null;
        long id = getSourceId();
        // A non-zero id that the project cannot find resolves to whatever project.find returns.
        return id == 0 ? null : project.find(id);
    }

    /**
     * Текущий {@link IFileSource}: {@code getSource()}, приведённый
     * к подтипу, либо {@code null}, если id не указывает на
     * файловый источник.
     */
    public IFileSource getFileSource() {
        ISource src = getSource();
        return src instanceof IFileSource ? (IFileSource) src : null;
    }

    /** Проецирует {@code utcTime} в локальное время источника (raw). */
    public long convertToRawTime(long utcTime) {
        ISource src = getSource();
        // With no resolved source the result is 0, not utcTime.
        return src == null ? 0L : src.convertToRawTime(utcTime);
    }

    /** Обратное проецирование raw во {@code utcTime} источника. */
    public long convertToUtcTime(long rawTime) {
        ISource src = getSource();
        return src == null ? 0L : src.convertToUtcTime(rawTime);
    }

    /**
     * Зажимает {@code t} в окно
     * {@code [startTimeRaw, startTimeRaw + duration - 1]} источника.
     * Без источника возвращает {@code t} как есть.
     */
    public long clampToSensorRange(long t) {
        ISource src = getSource();
        if (src == null)
            return t;
        long start = src.getStartTimeRaw();
        // Math.max keeps the window non-empty when duration is 0 or less; e.g. start 500 with
        // duration 10 gives [500, 509].
        long end = Math.max(start, start + src.getDuration() - 1);
        return t < start ? start : (t > end ? end : t);
    }

    /** Возвращает тип (семейство) источника. */
    public SourceType getSourceType() {
        return sourceType;
    }

    /** Заголовок текущего источника (если выбран) либо null. */
    @Override
    public String getTitle() {
        // The title follows the selected source, so it is null until one is chosen.
        ISource src = getSource();
        return src == null ? null : src.getTitle();
    }

    /** Базовое имя файла источника (если это {@link IFileSource}) либо null. */
    public String getFileName() {
        IFileSource fs = getFileSource();
        return fs == null ? null : fs.getFileName();
    }

    /** Расширение файла источника (если это {@link IFileSource}) либо null. */
    public String getExtension() {
        IFileSource fs = getFileSource();
        return fs == null ? null : fs.getExtension();
    }

    /** Относительный путь в проекте (если это {@link IFileSource}) либо null. */
    public String getRelativePath() {
        IFileSource fs = getFileSource();
        return fs == null ? null : fs.getRelativePath();
    }

    /** Размер файла на диске в байтах (если это {@link IFileSource}), иначе 0. */
    public long getFileSizeBytes() {
        IFileSource fs = getFileSource();
        return fs == null ? 0L : fs.getFileSizeBytes();
    }

    /** Существует ли файл источника на диске в момент вызова. */
    public boolean isFileExists() {
        IFileSource fs = getFileSource();
        return fs != null && fs.isFileExists();
    }

    /**
     * Применяет стратегию {@link #setStrategy(ISourceSelectionStrategy)} к
     * источникам, прошедшим фильтр, для выбора sourceId в момент
     * {@code playerTime}. Если стратегия вернула {@code 0}, выбор не меняется.
     */
    public void applyDefaultSource(ISourceList list, long playerTime) {
        List<ISource> candidates = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            ISource s = list.get(i);
            // Candidates keep the order of the source list, which order-based strategies rely on.
            if (filter.matches(s))
                candidates.add(s);
        }
        SelectionContext ctx = new SelectionContext(candidates, playerTime, project);
        long chosen = strategy.select(ctx);
        // Returning 0 means no choice, and the previous selection is kept.
        if (chosen == 0)
            return;
        setSourceId(chosen);
    }

    /**
     * Установить стратегию дефолтного выбора источника. {@code strategy}
     * не может быть {@code null}.
     *
     * <p>Смена стратегии применяется к последующим
     * {@link #applyDefaultSource} вызовам; уже сделанный выбор не
     * сбрасывается.</p>
     */
    public void setStrategy(ISourceSelectionStrategy strategy) {
        // A null check here keeps applyDefaultSource free of null checks on strategy.
        if (strategy == null)
            throw new IllegalArgumentException("strategy must not be null");
        this.strategy = strategy;
    }

    // ── Property contract ─────────────────────────────────────────────────

    @Override
    public State getLiveStateRaw() {
        return sourceIdState;
    }

    /** Под-состояния свойства (sourceId). */
    public State[] getStates() {
        return new State[]{ sourceIdState };
    }

    /**
     * Не требуется — {@link #getLiveStateRaw()} возвращает
     * реальное состояние напрямую.
     */
    @Override
    public void bindFromLive() {}

    @Override
    protected DataManager[] defineBuiltinManagers() {
        // Встроенных менеджеров данных нет.
        return null;
    }

    // ── Context ───────────────────────────────────────────────────────────

    /**
     * Контекст, публикующий {@link #sourceId} и, если источник выбран,
     * его {@link #startTime} / {@link #endTime} / {@link #duration}.
     * При пустом выборе эти поля равны {@code 0}.
     */
    public class SourceContext extends Property<LongState.LongItemState>.Context {

        /** Id текущего источника. */
        public final long sourceId;

        /** Время начала источника, либо {@code 0}. */
        public final long startTime;

        /** Время конца источника, либо {@code 0}. */
        public final long endTime;

        /** Продолжительность источника, либо {@code 0}. */
        public final long duration;

        protected SourceContext() {
            this.sourceId = SourceProperty.this.getSourceId();
            ISource source = SourceProperty.this.getSource();
            // An unresolved source gives all time fields 0, which cannot be told apart from a real
            // zero.
            if (source != null) {
                this.startTime = source.getStartTime();
                this.endTime = source.getEndTime();
                this.duration = source.getDuration();
            } else {
                this.startTime = 0;
                this.endTime = 0;
                this.duration = 0;
            }
        }

    }

    /** Возвращает свежий {@link SourceContext}. */
    @Override
    public SourceContext createContext() {
        return new SourceContext();
    }

    // ── JSON ─────────────────────────────────────────────────────────────

    /** Ключ JSON для под-состояния, хранящего id выбранного источника. */
    public static final String JSON_KEY_SOURCE_ID = "sourceId";

    @Override
    public org.json.JSONObject toJSON(boolean forCopy) {
        org.json.JSONObject o = new org.json.JSONObject();
        // Copies omit the selected id, because it is tied to the originating project.
        if (!forCopy) {
            o.put(JSON_KEY_SOURCE_ID, sourceIdState.toJSON());
        }
        return o;
    }

    @Override
    public void fromJSON(org.json.JSONObject o) {
        // An absent key keeps the current selection.
        if (o.has(JSON_KEY_SOURCE_ID))
            sourceIdState.fromJSON(o.getJSONObject(JSON_KEY_SOURCE_ID));
    }

    // ── Functional filter ─────────────────────────────────────────────────

    /** Предикат, ограничивающий кандидатов-источников. */
    @FunctionalInterface
    public interface SourceFilter {
        /**
         * @param source источник-кандидат
         * @return {@code true}, если источник принимается этим свойством
         */
        boolean matches(ISource source);
    }

}
