/*
 * Reads and writes rows of the mixels table, each linked to a source and tagged with a mixelType
 * string. Lookups build a SELECT and let the inherited fill copy either one matching row into a
 * Mixel or every row into a MixelList. Saving stamps the created and updated times on the Mixel
 * itself, then chooses INSERT or UPDATE from isNew(), all inside a single execute callback.
 */
package com.dradara.sensor.db;

import java.sql.PreparedStatement;
import java.util.Calendar;

import org.cydebex.core.db.DbProvider;

import com.dradara.project.model.BaseSource;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.Mixel;
import com.dradara.desktop.model.MixelList;

public final class MixelProvider extends DbProvider {
    public static final String TABLE = "mixels";

    public MixelProvider(SqliteConnector connector) {
        super(connector);
    }

    private Mixel findSourceMixel(BaseSource source) {
        return this.findMixel(source, "source");
    }
    /**
     * Matches on the source's id and the quoted type. The method returns null when fill reports no
     * row; otherwise LIMIT 1 means the Mixel holds one matching row.
     */
    private Mixel findMixel(
            BaseSource source, String mixelType) {
        String sql = " SELECT *  FROM mixels WHERE  " +
                MediaFile.SOURCE_ID + "=" + source.getId() +
                " AND mixelType='" + mixelType + '\'' +
                " LIMIT 1";
        Mixel mixel = new Mixel();
        if (!this.fill(mixel, sql))
            return null;
        return mixel;
    }

    /**
     * Loads every row of mixels into one MixelList, with no filter and no ORDER BY.
     */
    private MixelList newMixelRecord() {
        MixelList rows = new MixelList();
        String sql = " SELECT *  FROM mixels";
        this.fill(rows, sql);
        return rows;
    }

    private void save(Mixel mixel) {
        this.execute((connection) -> {
            Mixel m = mixel;
            // The created time is set only while it is still null, so saving an existing mixel
            // keeps its first creation time, while the updated time is refreshed on every save.
            if (mixel.attrTimed().attrCreated().isNull()) {
                m.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            m.attrTimed().attrUpdated().set(Calendar.getInstance());
            PreparedStatement ps;
            // A new mixel is inserted with its type and its source's local id. An existing mixel
            // is matched by its own local id, and the UPDATE changes only mixelData and the two
            // times, leaving the type and the source column as stored.
            if (mixel.isNew()) {
                ps = connection.prepareStatement(
                        "INSERT INTO mixels(mixelType,"
                                + Mixel.createdRefKey
                                + ",mixelData,"
                                + Mixel.timedCreatedKey + "," + Mixel.timedUpdatedKey
                                + ") VALUES (?,?,?,?,?) "
                );
                ps.setString(1, mixel.getMixelType().get());
                ps.setLong(2, mixel.getSource().getLocalId());
                statementSetValue(ps, 3, mixel.getMixelData().get());
                statementSetValue(ps, 4, mixel.attrTimed().attrCreated().get());
                statementSetValue(ps, 5, mixel.attrTimed().attrUpdated().get());
            } else {
                ps = connection.prepareStatement(
                        " UPDATE mixels SET " +
                                " mixelData=?," + Mixel.timedCreatedKey + "=?," + Mixel.timedUpdatedKey + "=?" +
                                " WHERE " + Mixel.mixelIdKey + "=?"
                );
                statementSetValue(ps, 1, mixel.getMixelData().get());
                statementSetValue(ps, 2, mixel.attrTimed().attrCreated().get());
                statementSetValue(ps, 3, mixel.attrTimed().attrUpdated().get());
                ps.setLong(4, mixel.attrId().getLocalId());
            }
            ps.execute();
        });
    }

}
