/*
 * Collects a SELECT expression, an optional extra filter and cache settings through chained
 * setters, then build() turns them into one SQL string aimed at the owning sensor property's table
 * and registers the resulting DataManager with that property. The setters can come in any order.
 * Only values set before build() reach the manager, because build() reads the fields at that
 * moment.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.db.DataCacheRule;
import com.dradara.sdk.db.DataManager;

/**
 * Строит {@link DataManager}, возвращающий скалярное агрегатное значение
 * ({@code MAX/MIN/AVG/...}).
 */
public class AggregateQueryBuilder {

    private final SensorProperty<?> sensorProperty;
    private final String name;

    private String selectClause;
    private String whereClause;
    /**
     * Unless cache() or cacheSize() override them, managers get no caching rule and a cache size
     * of 4.
     */
    private DataCacheRule cacheRule = DataCacheRule.none();
    private int cacheSize = 4;

    AggregateQueryBuilder(SensorProperty<?> sensorProperty, String name) {
        this.sensorProperty = sensorProperty;
        this.name = name;
    }

    public AggregateQueryBuilder select(String selectClause) {
        this.selectClause = selectClause;
        return this;
    }

    public AggregateQueryBuilder where(String whereClause) {
        this.whereClause = whereClause;
        return this;
    }

    public AggregateQueryBuilder cache(DataCacheRule rule) {
        this.cacheRule = rule;
        return this;
    }

    public AggregateQueryBuilder cacheSize(int size) {
        this.cacheSize = size;
        return this;
    }

    /**
     * Строит {@link DataManager}, возвращающий скалярное агрегатное
     * значение (MAX, MIN, AVG, …), и добавляет его в owner property.
     */
    public void build() {
        StringBuilder sb = new StringBuilder();
        // If select() was never called, selectClause is null and StringBuilder appends the text
        // null here.
        sb.append("SELECT ").append(selectClause);
        sb.append(" FROM ").append(sensorProperty.getTableName());
        // The {sensorId} token is written literally and is not resolved by this builder.
        sb.append(" WHERE sensor_id = ").append("{sensorId}");
        // The extra filter is wrapped in parentheses so an OR inside it stays under the sensor_id
        // condition: where("a = 1 OR b = 2") gives "... WHERE sensor_id = {sensorId} AND (a = 1 OR
        // b = 2)".
        if (whereClause != null) {
            sb.append(" AND (").append(whereClause).append(")");
        }

        var manager = new DataManager.Builder(name)
                .sql(sb.toString())
                .cache(cacheRule)
                .cacheSize(cacheSize)
                .build();

        sensorProperty.addManager(manager);
    }

}
