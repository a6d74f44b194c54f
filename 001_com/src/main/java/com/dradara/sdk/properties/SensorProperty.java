package com.dradara.sdk.properties;

import com.dradara.sdk.IFileSource;
import com.dradara.sdk.IProject;
import com.dradara.sdk.ISource;
import com.dradara.sdk.ISourceList;
import com.dradara.sdk.data.ISensor;
import com.dradara.sdk.data.ISensorList;
import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.db.DataCacheRule;
import com.dradara.sdk.db.DataCacheStorage;
import com.dradara.sdk.db.DataManager;
import com.dradara.sdk.db.DataParams;
import com.dradara.sdk.db.SensorData;
import com.dradara.sdk.db.SensorDataManager;

import java.util.List;

import org.cydebex.core.db.DbProvider;
import org.cydebex.core.state.LongState;
import org.cydebex.core.state.State;
import org.json.JSONObject;

/**
 * Свойство, привязанное к сенсору определённого типа в источнике проекта.
 * <ul>
 *   <li>хранит выбранные {@code sourceId} и {@code sensorId} в двух
 *       отдельных {@link LongState}</li>
 *   <li>имеет встроенные менеджеры данных ({@link #BY_TIME}, {@link #LAST})</li>
 *   <li>{@link #getLiveStateRaw()} возвращает состояние {@code sensorId}</li>
 * </ul>
 *
 * <h2>Дефолты</h2>
 * Владелец зовёт {@link #applyDefaultSource}, чтобы выбрать источник и сенсор.
 *
 * @param <A> тип атома сенсора
 */
public abstract class SensorProperty<A extends SensorAtom> extends ModelProperty<A> {

    private final String sensorType;
    private final Class<A> atomClass;
    private final String tableName;

    private final LongState sourceIdState = new LongState();
    private final LongState sensorIdState = new LongState();

    /** Проект, который держит свойство. Заполняется через {@link #init(IProject)}. */
    private IProject project;

    protected SensorProperty(String sensorType, Class<A> atomClass, String tableName) {
        this.sensorType = sensorType;
        this.atomClass = atomClass;
        this.tableName = tableName;
        // Source and sensor selection belongs to the project, so it is excluded from skins and
        // templates.
        setSkinnable(false);
        setTemplatable(false);
    }

    /**
     * Строковый идентификатор типа сенсора. Используется при выборе
     * дефолтного источника.
     */
    public String getSensorType() {
        return sensorType;
    }

    /** Конкретный тип атома, живущего в этом свойстве. */
    public Class<A> getAtomClass() {
        return atomClass;
    }

    /** Имя таблицы, содержащей атомы этого сенсора. */
    public String getTableName() {
        return tableName;
    }

    // ── Проект ────────────────────────────────────────────────────────────

    /** Связывает это свойство с проектом-владельцем. */
    public void init(IProject project) {
        this.project = project;
    }

    /** Возвращает проект либо {@code null}, если {@link #init} ещё не вызывался. */
    public IProject getProject() {
        return project;
    }

    // ── Координаты источника/сенсора ──────────────────────────────────────

    /** Выбранный id источника, либо {@code 0}, если ещё не выбран. */
    public long getSourceId() {
        // An unset state reads as 0, which the rest of the class treats as no selection.
        Long v = sourceIdState.get();
        return v != null ? v : 0L;
    }

    /** Выбранный id сенсора в пределах выбранного источника, либо {@code 0}. */
    public long getSensorId() {
        Long v = sensorIdState.get();
        return v != null ? v : 0L;
    }

    public void setSourceId(long id) {
        sourceIdState.set(id);
    }

    public void setSensorId(long id) {
        sensorIdState.set(id);
    }

    /**
     * Текущий источник, резолвленный через {@link IProject#find}.
     * Либо {@code null}, если id = 0 или {@link #project} ещё не задан.
     */
    public ISource getSource() {
        if (project == null)
            return null;
        long id = getSourceId();
        // Id 0 is never looked up, so it cannot be mistaken for a real source.
        return id == 0L ? null : project.find(id);
    }

    /**
     * Выбирает дефолтный {@code (sourceId, sensorId)} для этого свойства
     * из {@code list} в момент {@code playerTime}.
     *
     * <p>Алгоритм:</p>
     * <ol>
     *   <li>Первый файловый источник, чьё окно накрывает
     *       {@code playerTime}, и у которого есть сенсор нужного типа.</li>
     *   <li>Fallback: первый файловый источник с нужным сенсором независимо
     *       от range.</li>
     * </ol>
     * Если ничего не найдено, выбор не меняется.
     *
     * @param list source-list проекта
     * @param playerTime текущее время воспроизведения
     */
    public void applyDefaultSource(ISourceList list, long playerTime) {
        ISource match = null;
        ISensor matchSensor = null;
        for (int i = 0; i < list.size(); i++) {
            ISource m = list.get(i);
            // The first pass requires the source's window to cover playerTime, so a source active
            // at that moment wins over one earlier in the list.
            if (!(m instanceof IFileSource) || !m.isInRange(playerTime))
                continue;
            ISensor f = ((IFileSource) m).getSensorList().getBySensorType(sensorType);
            if (f != null) {
                match = m;
                matchSensor = f;
                break;
            }
        }
        // Fallback: первый файловый источник, у которого вообще есть сенсор (независимо от range).
        if (match == null) {
            for (int i = 0; i < list.size(); i++) {
                ISource m = list.get(i);
                if (!(m instanceof IFileSource))
                    continue;
                ISensor f = ((IFileSource) m).getSensorList().getBySensorType(sensorType);
                if (f != null) {
                    match = m;
                    matchSensor = f;
                    break;
                }
            }
        }
        if (match == null)
            return;
        // Source and sensor ids are always set together, from the same match, so the pair stays
        // consistent.
        setSourceId(match.getId());
        setSensorId(matchSensor.getId());
    }

    /** Проецирует {@code utcTime} в локальное время текущего источника (raw). */
    public long convertToRawTime(long utcTime) {
        // The sensor id is checked first, so with no sensor chosen the result is 0 even if a
        // source is selected.
        if (getSensorId() == 0)
            return 0;
        ISource source = getSource();
        if (source == null)
            return 0;
        return source.convertToRawTime(utcTime);
    }

    // ── Выбранный сенсор ──────────────────────────────────────────────────

    private long cachedSensorId = -1;
    private ISource cachedSource;

    /**
     * Резолвает текущий {@code sensorId} против {@code getSensorList()} у
     * источника. Возвращает {@code null}, если {@code sensorId} пуст,
     * источник не файловый, либо сенсора с таким id нет.
     */
    public ISensor getSensor() {
        // The cache is keyed by sensor id and the resolved source, so changing the source id or
        // the project invalidates it.
        long sid = getSensorId();
        ISource source = getSource();
        // Кэшируем по id сенсора и источнику.
        if (cachedSensorId == sid && cachedSource == source)
            return cachedSensor;
        cachedSensorId = sid;
        cachedSource = source;
        if (sid == 0) {
            cachedSensor = null;
            return cachedSensor;
        }

        if (!(getSource() instanceof IFileSource)) {
            cachedSensor = null;
            return cachedSensor;
        }
        ISensorList list = ((IFileSource) getSource()).getSensorList();
        for (int i = 0; i < list.size(); i++) {
            ISensor f = list.get(i);
            if (f.getId() == sid) {
                cachedSensor = f;
                return cachedSensor;
            }
        }
        cachedSensor = null;
        return cachedSensor;
    }
    private ISensor cachedSensor;

    // ── Видимое окно ──────────────────────────────────────────────────────

    /**
     * Зажимает {@code t} в окно
     * {@code [sensor.startTimeRaw, sensor.startTimeRaw + sensor.duration - 1]}.
     *
     * <p>Если сенсор ещё не вырезолвлен, возвращает {@code t} как есть.</p>
     */
    public long clampToSensorRange(long t) {
        ISensor f = getSensor();
        if (f == null)
            return t;
        long start = f.getStartTimeRaw();
        // Math.max keeps end at or above start when duration is 0 or negative; e.g. start 1000
        // with duration 50 gives end 1049.
        long end = Math.max(start, start + f.getDuration() - 1);
        return t < start ? start : (t > end ? end : t);
    }

    // ── Property contract ─────────────────────────────────────────────────

    @Override
    public State getLiveStateRaw() {
        // The live state is the sensor id only; sourceId is reached through getStates().
        return sensorIdState;
    }

    /** Под-состояния свойства (sourceId + sensorId). */
    public State[] getStates() {
        return new State[]{ sourceIdState, sensorIdState };
    }

    /**
     * Не требуется — {@link #getLiveStateRaw()} уже возвращает реальный
     * {@link LongState}.
     */
    @Override
    public void bindFromLive() {}

    // ── DbProvider ────────────────────────────────────────────────────────

    /** DbProvider, через который выполняются запросы {@code query*}. */
    private DbProvider dbProvider;

    public void setDbProvider(DbProvider dbProvider) {
        this.dbProvider = dbProvider;
    }

    /** @return DbProvider, либо {@code null}, если ещё не задан. */
    public DbProvider getDbProvider() {
        return dbProvider;
    }

    /**
     * Запрос одного атома текущего сенсора через менеджер {@link #BY_TIME}.
     *
     * @param playerTime момент запроса
     * @return атом, либо {@code null}, если менеджера {@link #BY_TIME} нет
     */
    public A queryAtom(long playerTime) {
        // A BY_TIME manager that is not a SensorDataManager also yields null.
        DataManager m = (DataManager) getManagers().get(BY_TIME);
        if (m instanceof SensorDataManager)
            return (A) ((SensorDataManager) m).queryAtom(getSensorId(), playerTime, dbProvider);
        return null;
    }

    /**
     * Последний атом текущего сенсора через кэшируемый менеджер {@link #LAST}.
     *
     * @return атом, либо {@code null}, если менеджера нет
     */
    public A queryLast() {
        DataManager m = (DataManager) getManagers().get(LAST);
        if (m == null)
            return null;
        // The key is fixed by sensorId and time 0, so LAST_CACHE_RULE can serve repeated calls for
        // the same sensor.
        return (A) m.query(DataParams.of("sensorId", getSensorId()).set("time", 0L), dbProvider);
    }

    /**
     * Запрос одного атома текущего сенсора через именованный менеджер.
     *
     * @return атом, либо {@code null}, если менеджер не является {@link SensorDataManager}
     */
    public A queryAtom(String managerName, long playerTime) {
        DataManager m = (DataManager) getManagers().get(managerName);
        if (m instanceof SensorDataManager)
            return (A) ((SensorDataManager) m).queryAtom(getSensorId(), playerTime, dbProvider);
        return null;
    }

    /** Запрос атома через именованный менеджер с явными параметрами. */
    public A queryAtom(String managerName, DataParams params) {
        DataManager m = (DataManager) getManagers().get(managerName);
        if (m == null)
            return null;
        return (A) m.query(params, dbProvider);
    }

    /** Запрос списка атомов; {@code null}, если менеджера нет или результат не список. */
    public List<A> queryList(String managerName, DataParams params) {
        DataManager m = (DataManager) getManagers().get(managerName);
        if (m == null)
            return null;
        Object result = m.query(params, dbProvider);
        return result instanceof List ? (List<A>) result : null;
    }

    /** Запрос {@link SensorData}; {@code null}, если менеджера нет или результат другого типа. */
    public SensorData queryItem(String managerName, DataParams params) {
        DataManager m = (DataManager) getManagers().get(managerName);
        if (m == null)
            return null;
        Object result = m.query(params, dbProvider);
        return result instanceof SensorData ? (SensorData) result : null;
    }

    // ── AtomContext ───────────────────────────────────────────────────────

    /**
     * Контекст свойства с зафиксированными {@link #sensorId} и {@link #sourceId}
     * на момент создания.
     */
    public class SensorAtomContext extends Property<LongState.LongItemState>.Context {

        /** id сенсора на момент создания контекста. */
        public final long sensorId;

        /** id источника на момент создания контекста. */
        public final long sourceId;

        /**
         * The ids are copied when the context is created, so later selection changes do not affect
         * an existing context.
         */
        protected SensorAtomContext() {
            this.sensorId = SensorProperty.this.getSensorId();
            this.sourceId = SensorProperty.this.getSourceId();
        }

    }

    /** Возвращает свежий {@link SensorAtomContext}. */
    @Override
    public SensorAtomContext createContext() {
        return new SensorAtomContext();
    }

    // ── Встроенные менеджеры (byTime / last) ─────────────────────────────

    public static final String BY_TIME = "byTime";
    public static final String LAST = "last";

    /** Кэш-правило для {@link #LAST}: ключ по sensorId. */
    private static final DataCacheRule LAST_CACHE_RULE = new DataCacheRule() {
        @Override
        public boolean isCached(DataParams p, DataCacheStorage s) {
            // A request without sensorId would fail here, since id is dereferenced without a
            // check.
            Number id = (Number) p.get("sensorId");
            // Keys look like "last:42", one entry per sensor id.
            return s.has("last:" + id.longValue());
        }

        @Override
        public Object getFromCache(DataParams p, DataCacheStorage s) {
            Number id = (Number) p.get("sensorId");
            return s.get("last:" + id.longValue());
        }

        @Override
        public void store(DataParams p, Object result, DataCacheStorage s) {
            Number id = (Number) p.get("sensorId");
            s.put("last:" + id.longValue(), result);
        }
    };

    /** Встроенные менеджеры {@link #BY_TIME} и {@link #LAST} по таблице сенсора. */
    @Override
    protected DataManager[] defineBuiltinManagers() {
        // LAST has a cache size of 1, so switching sensors replaces the single cached entry.
        return new DataManager[]{
                new SensorDataManager.Builder<>(BY_TIME, atomClass).table(tableName).byTime().build(),
                new SensorDataManager.Builder<>(LAST, atomClass).table(tableName).last()
                        .cache(LAST_CACHE_RULE).cacheSize(1).build()};
    }

    /** Создаёт построитель запроса атомов с именем {@code queryId}.
     *  <p>См. doc в {@link AtomQueryBuilder}.</p> */
    public AtomQueryBuilder<A> query(String queryId) {
        return new AtomQueryBuilder<A>(this, queryId);
    }

    /** Запускает builder для агрегатного (scalar) запроса. */
    public AggregateQueryBuilder aggregate(String queryId) {
        return new AggregateQueryBuilder(this, queryId);
    }

    /** Хук компиляции; по умолчанию ничего не делает. */
    public void onCompile(DbProvider db) {
    }

    /** Ключи JSON для под-состояний. */
    private static final String SOURCE_ID_KEY = "sourceId";
    private static final String SENSOR_ID_KEY = "sensorId";

    // ── JSON ─────────────────────────────────────────────────────────────

    @Override
    public org.json.JSONObject toJSON(boolean forCopy) {
        org.json.JSONObject o = new org.json.JSONObject();
        // Copies leave the selection out, because source and sensor ids belong to the originating
        // project.
        if (!forCopy) {
            o.put(SOURCE_ID_KEY, sourceIdState.toJSON());
            o.put(SENSOR_ID_KEY, sensorIdState.toJSON());
        }
        return o;
    }

    @Override
    public void fromJSON(org.json.JSONObject o) {
        // Absent keys leave the current state as it is, so partial JSON does not reset the
        // selection.
        if (o.has(SOURCE_ID_KEY))
            sourceIdState.fromJSON(o.getJSONObject(SOURCE_ID_KEY));
        if (o.has(SENSOR_ID_KEY))
            sensorIdState.fromJSON(o.getJSONObject(SENSOR_ID_KEY));
    }
}
