/*
 * Reads and writes thumbnail records in the thumbnails table through a SQLite connector. Lookups
 * go through the sourceIdColumn and fill one ThumbnailModel, returning null when no row matches.
 * Saving stamps the timestamps and then chooses between INSERT and UPDATE based on whether the
 * record is new.
 */
package com.dradara.sensor.db;

import java.sql.PreparedStatement;
import java.util.Calendar;

import com.dradara.project.model.ElementList;
import com.dradara.project.model.Source;
import com.dradara.desktop.model.ThumbnailModel;
import com.dradara.sensor.FileSource;
import com.dradara.desktop.db.SqliteConnector;

import org.cydebex.core.db.DbProvider;

public class ThumbnailDb extends DbProvider {

    public ThumbnailDb(SqliteConnector brickId) {
        super(brickId);
    }

    /**
     * Имя таблицы БД.
     */
    public static final String TABLE_NAME = "thumbnails";

    /**
     * Получение конкретной миниатюры по элементу пула.
     *
     * @param poolItem
     *         - элемент пула.
     * @return запись БД.
     */
    public final ThumbnailModel getThumbnailByEntity(FileSource poolItem) {
        // Matches the source column against the pool item's id; LIMIT 1 keeps only the first row
        // if several share that source.
        String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE  " + Source.sourceIdColumn + "=" + poolItem.getId()
                + " LIMIT 1";

        ThumbnailModel record = new ThumbnailModel();
        return this.fill(record, sql) ? record : null;
    }

    /**
     * Получение конкретной миниатюры по данным оригинального изображения.
     *
     * @param image
     *         - оригинальное изображение.
     * @return запись БД.
     */
    private ThumbnailModel getThumbnailByAttr(Source image) {
        // An unsaved image has no stored id to look up, so it returns null without running a
        // query.
        if (image.isNew()) {
            return null;
        }

        String sql = " SELECT * "
                + " FROM " + TABLE_NAME
                + " WHERE  " + Source.sourceIdColumn + "=" + image.attrId().getLocalId()
                + " LIMIT 1";

        ThumbnailModel record = new ThumbnailModel();
        return this.fill(record, sql) ? record : null;
    }

    /**
     * Loads every thumbnail row with no filter; an empty table gives an empty list.
     */
    public ElementList getList() {
        ElementList list = new ElementList();
        String sql = " SELECT * "
                + " FROM " + TABLE_NAME;

        this.fill(list, sql);

        return list;
    }

    /**
     * Сохранение записи в БД.
     *
     * @param record
     *         - запись БД.
     */
    public final void saveThumbnail(ThumbnailModel record) {
        this.execute(db -> {
            final String sql;
            // The creation time is set only when it is missing, so re-saving keeps the first
            // value, while the update time below is refreshed on every save.
            if (record.attrTimed().attrCreated().isNull()) {
                record.attrTimed().attrCreated().set(Calendar.getInstance());
            }
            record.attrTimed().attrUpdated().set(Calendar.getInstance());

            // A new record gets INSERT; an existing one gets UPDATE keyed by its thumbnail id.
            // Both statements list the same five columns in the same order, so parameters 1 to 5
            // are bound the same way.
            if (record.isNew()) {
                sql = "INSERT INTO " + TABLE_NAME + "(" + ThumbnailModel.SOURCE_ATTR
                        + ",imageData,unfinished,"
                        + ThumbnailModel.CREATED_KEY + "," + ThumbnailModel.UPDATED_KEY + ") VALUES (?,?,?,?,?) ";
            } else {
                sql = " UPDATE " + TABLE_NAME + " SET  " + ThumbnailModel.SOURCE_ATTR
                        + "=?,imageData=?,unfinished=?,"
                        + ThumbnailModel.CREATED_KEY + "=?," + ThumbnailModel.UPDATED_KEY + "=? WHERE " + ThumbnailModel.THUMBNAIL_ID
                        + "=?";
            }

            PreparedStatement ps = db.prepareStatement(sql);
            ps.setLong(1, record.getSourceAttr().getLocalId());
            statementSetValue(ps, 2, record.getImageDataAttr().get());
            statementSetValue(ps, 3, record.getUnfinishedAttr());
            statementSetValue(ps, 4, record.attrTimed().attrCreated().get());
            statementSetValue(ps, 5, record.attrTimed().attrUpdated().get());
            // Only the UPDATE has a sixth placeholder, the WHERE id, so it is bound just for
            // records that are not new.
            if (!record.isNew()) {
                ps.setLong(6, record.attrId().getLocalId());
            }

            ps.execute();
        });
    }
}
