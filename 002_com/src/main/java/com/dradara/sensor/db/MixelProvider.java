/*
 * Persists mixel records in the mixels table, each keyed by a source id and a mixel type string.
 * Lookups fill a Mixel or a MixelList from a SELECT. save stamps the created and updated times,
 * then either inserts a new mixel or updates an existing one by its id, all inside one execute
 * call.
 */
package com.dradara.sensor.db;

import com.dradara.sensor.SourceNode;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.project.model.Mixel;
import com.dradara.project.model.MixelList;

import java.sql.PreparedStatement;
import java.util.Calendar;

import org.cydebex.core.db.DbProvider;

public class MixelProvider extends DbProvider {

    public static final String TABLE_NAME = "mixels";

    public MixelProvider(SqliteConnector db) {
        super(db);
    }

    /**
     * Shorthand for the mixel whose type is "source" for the given source node.
     */
    public final Mixel findSource(SourceNode source) {
        return findByType(source, "source");
    }

    public final Mixel findByType(SourceNode source, String mixelType) {
        // quotes are doubled so the value stays inside the SQL string literal
        String query = ""
                .concat(" SELECT *  FROM " + TABLE_NAME)
                .concat(" WHERE  " + com.dradara.project.model.Source.sourceIdColumn + "=" + source.getId())
                .concat(" AND mixelType='" + String.valueOf(mixelType).replace("'", "''") + "'")
                .concat(" LIMIT 1");

        Mixel rec = new Mixel();
        // null is returned when fill returns false. Because of LIMIT 1, only one row is used if
        // several share the same source and type.
        if (!fill(rec, query)) {
            return null;
        }

        return rec;
    }

    public MixelList getList() {
        MixelList list = new MixelList();
        String query = " SELECT *  FROM " + TABLE_NAME;
        // The fill result is ignored, so the caller gets a list object even when the table has no
        // rows.
        fill(list, query);
        return list;
    }

    public final void save(Mixel mixel) {
        execute(connection -> {
            // The created time is set only when it is still null, so an existing mixel keeps its
            // creation time, while the updated time moves to now on every save.
            if (mixel.attrTimed().attrCreated().isNull()) {
                mixel.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            mixel.attrTimed().attrUpdated().set(Calendar.getInstance());

            PreparedStatement ps;
            // isNew picks the statement. The INSERT writes type and source, but the UPDATE changes
            // only the data and the two times, so a stored mixel keeps its type and source.
            if (mixel.isNew()) {
                ps = connection.prepareStatement(""
                        .concat("INSERT INTO " + TABLE_NAME)
                        .concat("(").concat("mixelType")
                        .concat(",").concat(Mixel.sourceIdColumn)
                        .concat(",").concat("mixelData")
                        .concat(",").concat(Mixel.createdColumn)
                        .concat(",").concat(Mixel.updatedColumn)
                        .concat(") VALUES (?,?,?,?,?) ")
                );
                ps.setString(1, mixel.getMixelTypeAttr().get());
                ps.setLong(2, mixel.getSourceAttr().getLocalId());
                statementSetValue(ps, 3, mixel.getDataAttr().get());
                statementSetValue(ps, 4, mixel.attrTimed().attrCreated().get());
                statementSetValue(ps, 5, mixel.attrTimed().attrUpdated().get());
            } else {
                ps = connection.prepareStatement(""
                        .concat(" UPDATE " + TABLE_NAME + " SET ")
                        .concat(" mixelData=?")
                        .concat(",").concat(Mixel.createdColumn).concat("=?")
                        .concat(",").concat(Mixel.updatedColumn).concat("=?")
                        .concat(" WHERE ").concat(Mixel.idColumn).concat("=?")
                );

                statementSetValue(ps, 1, mixel.getDataAttr().get());
                statementSetValue(ps, 2, mixel.attrTimed().attrCreated().get());
                statementSetValue(ps, 3, mixel.attrTimed().attrUpdated().get());
                // The row is found by the mixel's local id, bound as the fourth and last
                // placeholder after the three SET values.
                ps.setLong(4, mixel.attrId().getLocalId());
            }

            ps.execute();
        });
    }
}
