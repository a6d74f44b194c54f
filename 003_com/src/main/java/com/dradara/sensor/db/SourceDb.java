/*
 * Reads and writes rows of the sources table and turns each row into a typed Source model chosen
 * by its fileType column. Query methods build a SELECT and let a SourceList create models through
 * readSource. Some of them then pass each model to a per-type table provider, which adds
 * type-specific data on the same connection. Those providers are created lazily from this
 * provider's connector and cached in fields. A folder row with an empty fileName stands for the
 * root folder.
 */
package com.dradara.sensor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.FileSource;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.project.model.FolderSource;
import com.dradara.project.model.GpxSource;
import com.dradara.desktop.model.ImageSource;
import com.dradara.project.model.Source;
import com.dradara.project.model.SourceList;
import com.dradara.project.model.RootFolderSource;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.project.model.VideoSource;
import com.dradara.model.attr.SourceCategoryAttr;

import org.cydebex.core.db.DbProvider;
import org.cydebex.core.model.ModelList;
import org.cydebex.core.state.Period;
import org.cydebex.text.TextUtils;

/**
 * БД файлов-источников.
 */
public final class SourceDb
        extends DbProvider {

    /**
     * The per-type providers created below reuse this connector through getDbConnector().
     */
    public SourceDb(SqliteConnector connector) {
        super(connector);
    }

    /**
     * Table name concatenated into every statement of this class.
     */
    public final static String sourcesTable = "sources";


    private SensorDbProvider telemetryDao;

    /**
     * Built on first call and cached in the field, so later calls return the same instance; the
     * other provider getters follow the same pattern.
     */
    public final SensorDbProvider getSensorsDb() {
        if (telemetryDao != null) {
            return telemetryDao;
        }
        SensorDbProvider s = new SensorDbProvider(getDbConnector());
        return telemetryDao = s;
    }

    private TelemigerSourceTable fileDao;

    /**
     * Used by writeToTypeDao to complete telemiger rows.
     */
    public final TelemigerSourceTable getTelemigerSourceDb() {
        if (fileDao != null) {
            return fileDao;
        }
        TelemigerSourceTable s = new TelemigerSourceTable(getDbConnector());
        return fileDao = s;
    }

    private GpxSourceDao gpxDao;

    /**
     * Used by writeToTypeDao to complete gpx rows.
     */
    public final GpxSourceDao getGPXSourceDb() {
        if (gpxDao != null) {
            return gpxDao;
        }
        GpxSourceDao s = new GpxSourceDao(getDbConnector());
        return gpxDao = s;
    }

    private VideoSourceDb videoDao;

    public final VideoSourceDb getVideoSourceDb() {
        if (videoDao != null) {
            return videoDao;
        }
        VideoSourceDb s = new VideoSourceDb(getDbConnector());
        return videoDao = s;
    }

    private SourceImageProvider imageDao;

    public final SourceImageProvider getImageSourceDb() {
        if (imageDao != null) {
            return imageDao;
        }
        SourceImageProvider s = new SourceImageProvider(getDbConnector());
        return imageDao = s;
    }

    /**
     * Picks the model class from fileType and then lets the model read its own columns from the
     * same row. Example: a folder row with fileName "" and folder "" gives RootFolderSource, while
     * fileName "trip" gives FolderSource. An unrecognised type returns null instead of a model.
     */
    private static Source readSource(ResultSet rs)
            throws SQLException {
        Source model;

        final String fileType = rs.getString("fileType"),
                fileName = rs.getString("fileName"),
                folder = rs.getString("folder");

        // A NULL fileType makes this String switch throw NullPointerException, so every row is
        // expected to carry a type.
        switch (fileType) {
            case "folder" -> {
                if (TextUtils.isEmpty(fileName) && TextUtils.isEmpty(folder)) {
                    model = new RootFolderSource();
                } else {
                    model = new FolderSource();
                }
            }
            case "gpx" -> model = new GpxSource();
            case "telemiger" -> model = new TelemigerSourceModel();
            case "video" -> model = new VideoSource();
            case "image" -> model = new ImageSource();
            default -> {
                return null; // Неизвестный тип - источник не загружается
            }
        }

        model.read(rs);
        return model;
    }

    /**
     * Dispatches on the runtime class to the matching type provider, using the caller's open
     * connection. Folder and root-folder models match no branch and get no extra data.
     */
    private void writeToTypeDao(Connection connection, Source source) {
        if (source instanceof GpxSource model) {
            getGPXSourceDb().fillRow(connection, model);
        } else if (source instanceof TelemigerSourceModel model) {
            getTelemigerSourceDb().fillRow(connection, model);
        } else if (source instanceof VideoSource model) {
            getVideoSourceDb().loadVideoSource(connection, model);
        } else if (source instanceof ImageSource model) {
            getImageSourceDb().load(connection, model);
        }
    }

    /**
     * Lists the entries stored directly under the given folder key, sorted by folder and then
     * fileName. The fileName<>'' filter drops root-style folder rows.
     */
    public final SourceList findByFolder(com.dradara.sensor.FolderSource folder) {
        SourceList list = new SourceList();
        // The callback must be set before read so that the list builds typed models and not plain
        // ones.
        list.setCreateByResultSetCallback(SourceDb::readSource);
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable +
                    " WHERE folder=?" +
                    " AND fileName<>''" +
                    " ORDER BY folder, fileName");

            statementSetValue(pst, 1, folder.getFolderKey());
            list.read(pst.executeQuery());

            // Type-specific data is loaded inside the same execute block, while the connection is
            // still open.
            for (Source entry : list) {
                writeToTypeDao(connection, entry);
            }
        });
        return list;
    }

    /**
     * Runs the given SQL, completes every returned model with its type data and returns the first
     * one, or null when no row matched. Callers add LIMIT 1 themselves.
     */
    private Source queryFirstSource(String value) {
        SourceList list = new SourceList();
        list.setCreateByResultSetCallback(SourceDb::readSource);
        execute(connection -> {
            Statement st = connection.createStatement();
            list.read(st.executeQuery(value));
            for (Source it : list) {
                writeToTypeDao(connection, it);
            }
        });
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Ids that are null, zero or negative return null without a query. Example: 42 produces "...
     * WHERE <id column>=42 LIMIT 1".
     */
    public final Source loadSource(Long sourceId) {
        if (sourceId == null || sourceId <= 0) {
            return null;
        }
        return queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " " + Source.sourceIdColumn + "=" + sourceId + " LIMIT 1");

    }

    /**
     * New models are returned unchanged. Otherwise the same instance is refilled in place by its
     * local id through fill, without the per-type data that writeToTypeDao adds.
     */
    public final Source reloadSource(Source source) {
        if (source.isNew()) {
            return source;
        }
        String sql = " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " " + Source.sourceIdColumn + "=" + source.attrId().getLocalId() + " LIMIT 1";
        fill(source, sql);
        return source;
    }

    private Source refreshSource(Source source) {
        return reloadSource(source);
    }

    /**
     * The root is the folder row with an empty fileName. Returns null if no such row exists.
     */
    public final Source getRootFolder() {
        return queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='folder' AND fileName='' LIMIT 1");
    }

    /**
     * A folder name that is not found falls back to the root, so this returns null only when the
     * root is missing too.
     */
    private Source findFolderByName(String folderName) {
        // Кавычки в имени экранируются для SQL-литерала
        String escaped = String.valueOf(folderName).replace("'", "''");
        Source folder = queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='folder' AND fileName='" + escaped + "' LIMIT 1");
        if (folder != null) {
            return folder;
        }
        return getRootFolder();
    }

    /**
     * A root source is its own parent. Any other source looks up the folder named by its folder
     * attribute, with null treated as empty.
     */
    private Source findParentFolder(Source file) {
        if (file.isRoot()) {
            return file;
        }
        return findFolderByName(file.getFolderAttr().getEmptyIfNull());
    }

    /**
     * Returns the root first and then one entry per name from getFoldersWithParent, in that order.
     * Root sources get an empty list.
     */
    private SourceList listAncestorFolders(Source file) {
        SourceList list = new SourceList();
        if (file.isRoot()) {
            return list;
        }
        list.add(getRootFolder());
        String[] arr = file.getFoldersWithParent();
        if (arr.length == 0) {
            return list;
        }
        for (String name : arr) {
            // Because findFolderByName falls back to the root, an unknown name adds the root
            // again. The null check only skips a name when no root exists.
            Source ff = findFolderByName(name);
            if (ff != null) {
                list.add(ff);
            }
        }
        return list;
    }

    /**
     * With includeChild the pattern gets a trailing %, so "a/b" becomes "a/b%" and also matches
     * folders that start with it. Unlike findByFolder, no create callback is set and no type data
     * is loaded.
     */
    private SourceList listVideosInFolder(String folder, boolean includeChild) {
        SourceList list = new SourceList();
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " folder LIKE ? AND fileType='video'" + " ORDER BY folder, fileName");

            statementSetValue(pst, 1, folder + (includeChild ? "%" : ""));
            list.read(pst.executeQuery());
        });
        return list;
    }

    /**
     * The folder goes into the SQL as an escaped literal, while the type is bound as parameter 1.
     * A limit of 0 or less returns every match.
     */
    private SourceList queryFilesInFolder(Source folder, String type, boolean includeChild, int limit) {
        SourceList list = new SourceList();
        execute(connection -> {
            final String folderCondition = buildFolderCondition(folder.getFolderAttr().getEmptyIfNull(), includeChild);
            String sql = " SELECT " + " * " + " FROM " +
                    sourcesTable + " WHERE " + folderCondition +
                    "   AND fileType=?" + " ORDER BY folder, fileName";
            if (limit > 0) {
                sql = sql + " LIMIT " + limit;
            }
            PreparedStatement pst = connection.prepareStatement(sql);
            statementSetValue(pst, 1, type);
            list.read(pst.executeQuery());
        });
        return list;
    }

    private SourceList listFilesInFolder(Source folder, String type, boolean includeChild) {
        return queryFilesInFolder(folder, type, includeChild, 0);
    }

    /**
     * Returns the first match by folder and fileName order, searching the folder and its children,
     * or null when nothing matches.
     */
    private Source findFirstFileInFolder(Source folder, String type) {
        ModelList<Source> list = queryFilesInFolder(folder, type, true, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Searches the folder's own subtree first. Ancestors are then tried from the last index down,
     * that is from the nearest listed folder back to the root at index 0.
     */
    private Source findFileInFolderTree(Source folder, String type) {
        final Source direct = findFirstFileInFolder(folder, type);
        if (direct != null) {
            return direct;
        }
        // Поиск от ближайшей папки к корню
        SourceList folders = listAncestorFolders(folder);
        for (int i = folders.size() - 1; i >= 0; i--) {
            final Source ancestor = findFirstFileInFolder(folders.get(i), type);
            if (ancestor != null) {
                return ancestor;
            }
        }
        return null;
    }

    private SourceList listAllSources() {
        SourceList list = new SourceList();
        fill(list, " SELECT " + " * " + " FROM " + sourcesTable + " ORDER BY folder, fileName");
        return list;
    }

    /**
     * A type that fails validation is replaced with "error", so only checked values reach the
     * quoted literal.
     */
    private SourceList listSourcesByType(String fileType) {
        SourceList list = new SourceList();
        if (!SourceCategoryAttr.isValid(fileType)) {
            fileType = "error";
        }
        fill(list, " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='" + fileType + "' ORDER BY folder, fileName");
        return list;
    }

    /**
     * Non-folder sources return an empty list. Children are the rows whose folder column equals
     * this folder's file-name attribute.
     */
    private SourceList listFilesOfFolder(Source folder) {
        SourceList list = new SourceList();
        if (!folder.isFolder()) {
            return list;
        }
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " folder=?" + " AND fileName<>''" + " ORDER BY folder, fileName");

            statementSetValue(pst, 1, folder.getFileNameAttr());
            list.read(pst.executeQuery());
        });
        return list;
    }

    /**
     * Goes one level deep. Each direct subfolder's file list is passed to add, then the direct
     * non-folder files are appended. Subfolder rows themselves are not added.
     */
    private SourceList listNestedFiles(Source folder) {
        SourceList list = new SourceList();
        ModelList<Source> files = listFilesOfFolder(folder);
        for (Source source : files) {
            if (source.isFolder()) {
                list.add(listFilesOfFolder(source));
            }
        }
        for (Source source : files) {
            if (!source.isFolder()) {
                list.add(source);
            }
        }
        return list;
    }

    /**
     * Matches rows that start strictly inside the period, or that start at or before its start and
     * are still running then. Example, period 100–200: timeRaw 150 matches, timeRaw 90 with
     * duration 20 matches (ends 110), timeRaw 90 with duration 5 does not, and timeRaw 200 does
     * not.
     */
    private static String buildPeriodCondition(Period period) {
        long startPro = period.getStartTime();
        long endPro = period.getEndTime();
        String fld = "timeRaw";
        return "((" + startPro + "<" + fld + " AND " + endPro + ">" + fld + " ) OR (" + startPro + ">=" + fld + " AND " + startPro + "<" + "(timeRaw+duration)" + " ))";
    }

    /**
     * Example: "a'b" with includeChild gives (folder LIKE 'a''b%').
     */
    private static String buildFolderCondition(String folder, boolean includeChild) {
        // Кавычки в имени экранируются для SQL-литерала
        String escaped = String.valueOf(folder).replace("'", "''");
        return "(folder LIKE '" + escaped + (includeChild ? "%" : "") + "')";
    }

    private static String buildFolderConditionFor(Source folder, boolean includeChild) {
        return buildFolderCondition(folder.getFolderAttr().getEmptyIfNull(), includeChild);
    }

    /**
     * Combines the period, the folder subtree and an optional type. An empty fileType allows any
     * type, and a limit of 0 returns all rows.
     */
    private SourceList listFilesInPeriod(Source folder, Period period, String fileType, int limit) {
        SourceList list = new SourceList();
        String cond = buildPeriodCondition(period);
        cond += " AND " + buildFolderConditionFor(folder, true);
        if (!TextUtils.isEmpty(fileType)) {
            cond += " AND fileType='" + fileType + "'";
        }
        String sql = " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + cond + " ORDER BY folder, fileName";
        if (limit > 0) {
            sql = sql + " LIMIT " + limit;
        }
        fill(list, sql);
        return list;
    }

    private SourceList listVideosInPeriod(Source folder, Period period, int limit) {
        return listFilesInPeriod(folder, period, "video", limit);
    }

    private SourceList listVideosInPeriodAll(Source folder, Period period) {
        return listVideosInPeriod(folder, period, 0);
    }

    /**
     * Returns the first video by folder and fileName order, not the earliest in time, or null.
     */
    private Source findVideoInPeriod(Source folder, Period period) {
        ModelList<Source> list = listVideosInPeriod(folder, period, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Only new models are accepted. Timestamps are refreshed inside execute before they are bound.
     * parseTime is not written here, and no generated key is read back in this method.
     */
    public final void insert(Source source) {
        if (!source.isNew()) {
            throw new IllegalArgumentException("Source must be new model");
        }

        execute((connection) -> {
            source.updateTimestamps();
            PreparedStatement pst = connection.prepareStatement("INSERT INTO " + sourcesTable + "(" +
                    "folder," +
                    "fileName," +
                    "fileExt," +
                    "fileType," +
                    "timeRaw," +
                    "duration," +
                        Source.createdColumn +"," +
                        Source.updatedColumn +
                    ") VALUES (?,?,?,?,?,?,?,?) ");

            pst.setString(1, strNotNull(source.getFolderAttr().get()));
            pst.setString(2, strNotNull(source.getFileNameAttr().get()));
            pst.setString(3, strNotNull(source.getExtAttr().get()));
            pst.setString(4, strNotNull(source.getTypeAttr().get()));
            statementSetValue(pst, 5, source.getTimeRawAttr());
            statementSetValue(pst, 6, source.getDurationAttr());
            statementSetValue(pst, 7, source.attrTimed().attrCreated().get());
            statementSetValue(pst, 8, source.attrTimed().attrUpdated().get());

            pst.execute();
        });
    }

    /**
     * Only stored models are accepted. Every column, including parseTime and created, is
     * overwritten for the row with the model's local id, which is bound as parameter 10.
     */
    private void updateSource(Source source) {
        if (source.isNew()) {
            throw new IllegalArgumentException("Source can not be new model");
        }

        execute((connection) -> {
            source.updateTimestamps();
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "folder=?," +
                    "fileName=?," +
                    "fileExt=?," +
                    "fileType=?," +
                    "parseTime=?," +
                    "timeRaw=?," +
                    "duration=?," +
                        Source.createdColumn +"=?," +
                        Source.updatedColumn +"=?" +
                    " WHERE " + Source.sourceIdColumn + "=?");

            pst.setString(1, strNotNull(source.getFolderAttr().get()));
            pst.setString(2, strNotNull(source.getFileNameAttr().get()));
            pst.setString(3, strNotNull(source.getExtAttr().get()));
            pst.setString(4, strNotNull(source.getTypeAttr().get()));
            statementSetValue(pst, 5, source.getParseTimeAttr().get());
            statementSetValue(pst, 6, source.getTimeRawAttr());
            statementSetValue(pst, 7, source.getDurationAttr());
            statementSetValue(pst, 8, source.attrTimed().attrCreated().get());
            statementSetValue(pst, 9, source.attrTimed().attrUpdated().get());
            pst.setLong(10, source.attrId().getLocalId());

            pst.execute();
        });
    }

    /**
     * Обновить время начала и продолжительность источника медиа.
     */
    public final void updateDateTime(FileSource entry) {
        // Start and duration come from the entry's raw period, and the updated column gets the
        // current time in epoch seconds. The entry must also be a ProjectItem, or the cast throws
        // ClassCastException.
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "timeRaw=?," +
                    "duration=?," +
                    Source.updatedColumn + "=?" +
                    " WHERE " + Source.sourceIdColumn + "=?");

            statementSetValue(pst, 1, Long.valueOf(entry.getDateTime().getRawPeriod().getStartTime()));
            statementSetValue(pst, 2, Long.valueOf(entry.getDateTime().getRawPeriod().getDuration().get()));
            pst.setLong(3, System.currentTimeMillis() / 1000L);
            pst.setLong(4, ((ProjectItem) entry).getId());

            pst.execute();
        });
    }

    /**
     * Stores the current time in seconds. Example: 12345678 ms gives 12345. The entry must be a
     * ProjectItem for its id to be read.
     */
    public final void updateParseTime(FileSource entry) {
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "parseTime=?" +
                    " WHERE " + Source.sourceIdColumn + "=?");

            pst.setLong(1, System.currentTimeMillis() / 1000L);
            pst.setLong(2, ((ProjectItem) entry).getId());

            pst.execute();
        });
    }
}
