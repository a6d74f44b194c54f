/*
 * Builds SQL that selects whole rows from the owning sensor property's table, filtered to one
 * sensor. buildAtom() wraps that SQL in a single-atom SensorDataManager and buildList() wraps it
 * in a SensorDataListManager. Both share buildSql(), take the atom class from the property and
 * register the manager with it. Setters are chained, and only their values at build time are used.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.data.SensorAtom;
import com.dradara.sdk.db.DataCacheRule;
import com.dradara.sdk.db.SensorDataListManager;
import com.dradara.sdk.db.SensorDataManager;

/**
 * Строит {@link SensorDataManager} (single-atom lookup) или
 * {@link SensorDataListManager} (range-fetch) из SQL-запроса.
 *
 * <p>Table берётся из владельца property.</p>
 */
public class AtomQueryBuilder<A extends SensorAtom> {

    private final SensorProperty<A> sensorProperty;
    private final String name;

    private String whereClause;
    private String orderClause;
    /**
     * Zero or a negative limit means no LIMIT clause is emitted.
     */
    private int limit = 0;
    /**
     * Defaults are a time-range cache rule and 16 entries, unless cache() or cacheSize() change
     * them.
     */
    private DataCacheRule cacheRule = DataCacheRule.byTimeRange();
    private int cacheSize = 16;

    AtomQueryBuilder(SensorProperty<A> sensorProperty, String name) {
        this.sensorProperty = sensorProperty;
        this.name = name;
    }

    public AtomQueryBuilder<A> where(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public AtomQueryBuilder<A> orderBy(String orderClause) {
        this.orderClause = orderClause;
        return this;
    }

    public AtomQueryBuilder<A> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AtomQueryBuilder<A> cache(DataCacheRule rule) {
        this.cacheRule = rule;
        return this;
    }

    public AtomQueryBuilder<A> cacheSize(int size) {
        this.cacheSize = size;
        return this;
    }

    /**
     * Строит {@link SensorDataManager} (запрос одного атома) и добавляет его
     * в owner property.
     */
    public void buildAtom() {
        // The manager is typed with the property's atom class, so its result maps to A.
        var manager = new SensorDataManager.Builder<>(name, sensorProperty.getAtomClass())
                .sql(buildSql())
                .cache(cacheRule)
                .cacheSize(cacheSize)
                .build();

        sensorProperty.addManager(manager);
    }

    /**
     * Строит {@link SensorDataListManager} (запрос списка атомов) и
     * добавляет его в owner property.
     */
    public void buildList() {
        var manager = new SensorDataListManager.Builder<>(name, sensorProperty.getAtomClass())
                .sql(buildSql())
                .cache(cacheRule)
                .cacheSize(cacheSize)
                .build();

        sensorProperty.addManager(manager);
    }

    /**
     * The clause order is fixed as WHERE, ORDER BY, LIMIT, whatever the setter order: where("ts >
     * 5").orderBy("ts DESC").limit(1) gives "SELECT * FROM <table> WHERE sensor_id = {sensorId}
     * AND (ts > 5) ORDER BY ts DESC LIMIT 1".
     */
    private String buildSql() {
        var sb = new StringBuilder();
        sb.append("SELECT * FROM ").append(sensorProperty.getTableName());
        sb.append(" WHERE sensor_id = ").append("{sensorId}");
        if (whereClause != null) {
            sb.append(" AND (").append(whereClause).append(")");
        }
        if (orderClause != null) {
            sb.append(" ORDER BY ").append(orderClause);
        }
        if (limit > 0) {
            sb.append(" LIMIT ").append(limit);
        }
        return sb.toString();
    }

}
