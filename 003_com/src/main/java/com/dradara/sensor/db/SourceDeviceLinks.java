/*
 * Keeps links between sources and devices, one row per source id and source type, with the type
 * stored as the enum name. linkSourceToDevice replaces the row for a pair by deleting and then
 * inserting. unlinkSource clears the device on a type-wide row but deletes per-source rows, and
 * unlinkDevice removes every row that points to a device. Reads return null, false or an empty
 * collection when no row matches, and every method runs its statements through execute.
 */
package com.dradara.sensor.db;

import com.dradara.desktop.db.SqliteConnector;
import com.dradara.sdk.SourceType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cydebex.core.db.DbProvider;

/**
 * Связи источников с устройствами по типу источника.
 * <b>device_id</b> = 0 означает, что устройство не задано.
 * <b>source_id</b> = 0 означает запись, относящуюся к типу источника в целом.
 */
public final class SourceDeviceLinks
        extends DbProvider {
    public SourceDeviceLinks(SqliteConnector connector) {
        super(connector);
    }

    public static final String TABLE_NAME = "source_device_links";
    public static final String idColumn = "id";
    public static final String sourceIdColumn = "source_id";
    public static final String sourceTypeColumn = "sourceType";
    public static final String deviceIdColumn = "device_id";

    /**
     * Sentinel zeros stored in source_id and device_id.
     */
    public static final long NO_SOURCE_ID = 0L;
    public static final long NO_DEVICE_ID = 0L;


    /**
     * Returns null both when no row exists and when the row holds NO_DEVICE_ID, so callers cannot
     * tell the two apart. The result goes through a one-element array because the lambda cannot
     * assign a local variable.
     */
    public final Long findDeviceId(long sourceId, SourceType type) {
        final Long[] result = {null};
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(
                    " SELECT "
                            + "device_id"
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + sourceIdColumn
                            + "=? "
                            + "  AND "
                            + sourceTypeColumn
                            + "=? " +
                            " LIMIT 1");
            pst.setLong(1, sourceId);
            pst.setString(2, type.name());
            ResultSet rst = pst.executeQuery();
            if (rst.next()) {
                long value = rst.getLong(1);
                if (value != NO_DEVICE_ID) {
                    result[0] = value;
                }
            }
        });
        return result[0];
    }

    /**
     * Checks only the type-wide row, where source_id is 0, and ignores per-source rows. The result
     * stays true after unlinkSource on that row, because that call keeps the row and only zeroes
     * its device.
     */
    public final boolean hasAnyLinkOfType(SourceType type) {
        final boolean[] result = {false};
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(
                    " SELECT 1"
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + sourceIdColumn
                            + "=? "
                            + "  AND "
                            + sourceTypeColumn
                            + "=? " +
                            " LIMIT 1");
            pst.setLong(1, NO_SOURCE_ID);
            pst.setString(2, type.name());
            ResultSet rst = pst.executeQuery();
            if (rst.next()) {
                result[0] = true;
            }
        });
        return result[0];
    }

    /**
     * Maps each type to its device id. Rows with a null or unknown type name are skipped, and a
     * device id of 0 is kept as 0, unlike in findDeviceId. If a type appears twice, the later row
     * overwrites the earlier one.
     */
    private Map<SourceType, Long> findLinksBySource(long sourceId) {
        Map<SourceType, Long> result = new HashMap<>();
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(
                    " SELECT "
                            + "sourceType,device_id"
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + sourceIdColumn
                            + "=?");
            pst.setLong(1, sourceId);
            ResultSet rst = pst.executeQuery();
            while (rst.next()) {
                String sType = rst.getString(1);
                if (sType == null) {
                    continue;
                }
                try {
                    SourceType type = SourceType.valueOf(sType);
                    result.put(type, rst.getLong(2));
                } catch (IllegalArgumentException ignored) {

                }

            }
        });
        return result;
    }


    /**
     * Returns every source id linked to the device, including 0 for type-wide rows, in query order
     * and with duplicates kept.
     */
    private List<Long> findSourceIdsByDevice(long deviceId) {
        List<Long> result = new ArrayList<>();
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(
                    " SELECT "
                            + sourceIdColumn
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + deviceIdColumn
                            + "=?");
            pst.setLong(1, deviceId);
            ResultSet rst = pst.executeQuery();
            while (rst.next()) {
                result.add(rst.getLong(1));
            }
        });
        return result;
    }

    /**
     * Deleting first leaves one row for the source and type pair after this call. Passing
     * NO_DEVICE_ID stores a link with no device.
     */
    public final void linkSourceToDevice(long sourceId, SourceType type, long deviceId) {
        execute(connection -> {
            PreparedStatement delPst;

            delPst = connection.prepareStatement(
                    " DELETE"
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + sourceIdColumn
                            + "=? "
                            + "  AND "
                            + sourceTypeColumn
                            + "=?");
            delPst.setLong(1, sourceId);
            delPst.setString(2, type.name());
            delPst.execute();

            PreparedStatement pst;

            pst = connection.prepareStatement(
                    " INSERT INTO " + TABLE_NAME + " ("
                            + sourceIdColumn + ","
                            + sourceTypeColumn + ","
                            + deviceIdColumn +
                            ") VALUES (?,?,?)");
            pst.setLong(1, sourceId);
            pst.setString(2, type.name());
            pst.setLong(3, deviceId);
            pst.execute();
        });
    }

    /**
     * For the type-wide id the row is kept with device_id set to 0, so hasAnyLinkOfType still
     * finds it. For any other id the row is deleted.
     */
    public final void unlinkSource(long sourceId, SourceType type) {
        execute(connection -> {
            PreparedStatement pst;
            if (sourceId == NO_SOURCE_ID) {
                pst = connection.prepareStatement(
                        " UPDATE "
                                + TABLE_NAME
                                + " SET "
                                + deviceIdColumn
                                + "=" + NO_DEVICE_ID
                                + " WHERE "
                                + sourceIdColumn
                                + "=? "
                                + "  AND "
                                + sourceTypeColumn
                                + "=?");
                pst.setLong(1, sourceId);
                pst.setString(2, type.name());
                pst.execute();
                return;
            }

            PreparedStatement delPst;

            delPst = connection.prepareStatement(
                    " DELETE"
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + sourceIdColumn
                            + "=? "
                            + "  AND "
                            + sourceTypeColumn
                            + "=?");
            delPst.setLong(1, sourceId);
            delPst.setString(2, type.name());
            delPst.execute();
        });
    }

    /**
     * Deletes per-source and type-wide rows alike. Passing 0 deletes every link that has no
     * device.
     */
    public final void unlinkDevice(long deviceId) {
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(
                    " DELETE "
                            + " FROM "
                            + TABLE_NAME
                            + " WHERE "
                            + deviceIdColumn
                            + "=?");
            pst.setLong(1, deviceId);
            pst.execute();
        });
    }


}
