package com.dradara.sensor.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import com.dradara.project.model.Identifiable;
import com.dradara.project.model.ImageEntry;
import com.dradara.desktop.sensor.project.ProjectFolder;
import com.dradara.desktop.db.SqliteConnector;
import com.dradara.desktop.sensor.project.model.FolderSource;
import com.dradara.desktop.model.GpxSource;
import com.dradara.desktop.model.ImageSource;
import com.dradara.desktop.model.MediaFile;
import com.dradara.desktop.model.MediaFileList;
import com.dradara.desktop.model.RootFolderSource;
import com.dradara.desktop.model.TelemigerSourceModel;
import com.dradara.desktop.sensor.project.model.VideoSource;
import com.dradara.model.attr.SourceCategoryAttr;

import org.cydebex.core.db.DbProvider;
import org.cydebex.core.model.ModelList;
import org.cydebex.core.state.Period;
import org.cydebex.text.TextUtils;

/**
 * БД файлов-источников.
 */
public final class SourceRepository
        extends DbProvider {

    public SourceRepository(SqliteConnector connector) {
        super(connector);
    }

    public final static String sourcesTable = "sources";


    private SensorProvider telemetryDao;

    public final SensorProvider getTelemetryDao() {
        if (telemetryDao != null) {
            return telemetryDao;
        }
        SensorProvider s = new SensorProvider(getDbConnector());
        return telemetryDao = s;
    }

    private TelemigerSourceTable fileDao;

    public final TelemigerSourceTable getFileDao() {
        if (fileDao != null) {
            return fileDao;
        }
        TelemigerSourceTable s = new TelemigerSourceTable(getDbConnector());
        return fileDao = s;
    }

    private GpxSourceDao gpxDao;

    public final GpxSourceDao getGpxDao() {
        if (gpxDao != null) {
            return gpxDao;
        }
        GpxSourceDao s = new GpxSourceDao(getDbConnector());
        return gpxDao = s;
    }

    private VideoSourceTable videoDao;

    public final VideoSourceTable getVideoDao() {
        if (videoDao != null) {
            return videoDao;
        }
        VideoSourceTable s = new VideoSourceTable(getDbConnector());
        return videoDao = s;
    }

    private ImageSourceProvider imageDao;

    public final ImageSourceProvider getImageDao() {
        if (imageDao != null) {
            return imageDao;
        }
        ImageSourceProvider s = new ImageSourceProvider(getDbConnector());
        return imageDao = s;
    }

    private static MediaFile readSource(ResultSet rs)
            throws SQLException {
        MediaFile model;

        // Unknown types and the two folder kinds are told apart only by these three columns; a
        // root folder is the row whose fileName and folder are both empty.
        final String fileType = rs.getString("fileType"),
                fileName = rs.getString("fileName"),
                folder = rs.getString("folder");

        // A null fileType makes a switch on String throw NullPointerException, so every row must
        // carry a type.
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
                // The null goes back to the list callback, which decides whether the row is
                // skipped.
                return null; // Неизвестный тип - источник не загружается
            }
        }

        // The model reads its own columns only after its concrete class is chosen from fileType.
        model.read(rs);
        return model;
    }

    /**
     * Despite the name this only reads: each typed DAO fills extra detail on the model from its
     * own table on the same connection. Folders and unknown kinds get no details.
     */
    private void writeToTypeDao(Connection connection, MediaFile source) {
        if (source instanceof GpxSource model) {
            getGpxDao().loadDetails(connection, model);
        } else if (source instanceof TelemigerSourceModel model) {
            getFileDao().loadDetails(connection, model);
        } else if (source instanceof VideoSource model) {
            getVideoDao().loadDetails(connection, model);
        } else if (source instanceof ImageSource model) {
            getImageDao().loadDetails(connection, model);
        }
    }

    public final MediaFileList findSourcesByFolder(ProjectFolder folder) {
        MediaFileList list = new MediaFileList();
        list.setCreateByResultSetCallback(SourceRepository::readSource);
        execute(connection -> {
            PreparedStatement pst;
            // fileName<>'' drops folder marker rows such as the root, so only entries inside the
            // folder come back.
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable +
                    " WHERE folder=?" +
                    " AND fileName<>''" +
                    " ORDER BY folder, fileName");

            statementSetValue(pst, 1, folder.getPath());
            list.read(pst.executeQuery());

            for (MediaFile entry : list) {
                // Details are loaded inside the same execute call, so they use the connection that
                // read the rows.
                writeToTypeDao(connection, entry);
            }
        });
        return list;
    }

    /**
     * Runs raw SQL, so callers must build it from numbers or escaped text only. Returns the first
     * row or null when nothing matched.
     */
    private MediaFile queryFirstSource(String value) {
        MediaFileList list = new MediaFileList();
        list.setCreateByResultSetCallback(SourceRepository::readSource);
        execute(connection -> {
            Statement st = connection.createStatement();
            list.read(st.executeQuery(value));
            for (MediaFile it : list) {
                writeToTypeDao(connection, it);
            }
        });
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    public final MediaFile findSourceById(Long sourceId) {
        // Ids of zero or less never match a stored row, so the query is skipped.
        if (sourceId == null || sourceId <= 0) {
            return null;
        }
        return queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " " + MediaFile.SOURCE_ID + "=" + sourceId + " LIMIT 1");

    }

    public final MediaFile reloadSource(MediaFile source) {
        // A new model has no stored row yet, so it is returned unchanged.
        if (source.isNew()) {
            return source;
        }
        String sql = " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " " + MediaFile.SOURCE_ID + "=" + source.attrId().getLocalId() + " LIMIT 1";
        fill(source, sql);
        return source;
    }

    private MediaFile refreshSource(MediaFile source) {
        return reloadSource(source);
    }

    public final MediaFile findRootFolder() {
        // The root folder is the folder row with an empty fileName, matching the check in
        // readSource.
        return queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='folder' AND fileName='' LIMIT 1");
    }

    private MediaFile findFolderByName(String folderName) {
        // Кавычки в имени экранируются для SQL-литерала
        String escaped = String.valueOf(folderName).replace("'", "''");
        // When no folder of that name exists, the search falls back to the root folder, so a
        // non-null result is not proof the name was found.
        MediaFile folder = queryFirstSource(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='folder' AND fileName='" + escaped + "' LIMIT 1");
        if (folder != null) {
            return folder;
        }
        return findRootFolder();
    }

    private MediaFile findParentFolder(MediaFile file) {
        // A supported file acts as its own folder here and is returned unchanged.
        if (file.isSupported()) {
            return file;
        }
        return findFolderByName(file.getFolder().getEmptyIfNull());
    }

    private MediaFileList listAncestorFolders(MediaFile file) {
        MediaFileList list = new MediaFileList();
        if (file.isSupported()) {
            return list;
        }
        // The root comes first, so the list runs from the root down to the deepest part found;
        // missing parts are skipped.
        list.add(findRootFolder());
        String[] arr = file.getFolderParts();
        if (arr.length == 0) {
            return list;
        }
        for (String name : arr) {
            MediaFile ff = findFolderByName(name);
            if (ff != null) {
                list.add(ff);
            }
        }
        return list;
    }

    private MediaFileList listVideosInFolder(String folder, boolean includeChild) {
        MediaFileList list = new MediaFileList();
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " folder LIKE ? AND fileType='video'" + " ORDER BY folder, fileName");

            // With includeChild the value becomes a prefix match, e.g. "trips/a" matches "trips/a"
            // and "trips/a/b". LIKE wildcards inside the folder itself are not escaped.
            statementSetValue(pst, 1, folder + (includeChild ? "%" : ""));
            list.read(pst.executeQuery());
        });
        return list;
    }

    private MediaFileList queryFilesInFolder(MediaFile folder, String type, boolean includeChild, int limit) {
        MediaFileList list = new MediaFileList();
        execute(connection -> {
            final String folderCondition = buildFolderCondition(folder.getFolder().getEmptyIfNull(), includeChild);
            String sql = " SELECT " + " * " + " FROM " +
                    sourcesTable + " WHERE " + folderCondition +
                    "   AND fileType=?" + " ORDER BY folder, fileName";
            // A limit of zero or less means no LIMIT clause.
            if (limit > 0) {
                sql = sql + " LIMIT " + limit;
            }
            PreparedStatement pst = connection.prepareStatement(sql);
            statementSetValue(pst, 1, type);
            list.read(pst.executeQuery());
        });
        return list;
    }

    private MediaFileList listFilesInFolder(MediaFile folder, String type, boolean includeChild) {
        return queryFilesInFolder(folder, type, includeChild, 0);
    }

    private MediaFile findFirstFileInFolder(MediaFile folder, String type) {
        ModelList<MediaFile> list = queryFilesInFolder(folder, type, true, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    private MediaFile findFileInFolderTree(MediaFile folder, String type) {
        final MediaFile direct = findFirstFileInFolder(folder, type);
        if (direct != null) {
            return direct;
        }
        // Поиск от ближайшей папки к корню
        MediaFileList folders = listAncestorFolders(folder);
        // The list is ordered from the root down, so walking it backwards tries the closest
        // ancestor first and the root last.
        for (int i = folders.size() - 1; i >= 0; i--) {
            final MediaFile ancestor = findFirstFileInFolder(folders.get(i), type);
            if (ancestor != null) {
                return ancestor;
            }
        }
        return null;
    }

    private MediaFileList listAllSources() {
        MediaFileList list = new MediaFileList();
        fill(list, " SELECT " + " * " + " FROM " + sourcesTable + " ORDER BY folder, fileName");
        return list;
    }

    private MediaFileList listSourcesByType(String fileType) {
        MediaFileList list = new MediaFileList();
        if (!SourceCategoryAttr.isValid(fileType)) {
            // Unknown types are swapped for a value meant to match no row, which also keeps raw
            // text out of the SQL literal.
            fileType = "error";
        }
        fill(list, " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " fileType='" + fileType + "' ORDER BY folder, fileName");
        return list;
    }

    private MediaFileList listFilesOfFolder(MediaFile folder) {
        MediaFileList list = new MediaFileList();
        // Only directories have children; otherwise the result is empty.
        if (!folder.isDir()) {
            return list;
        }
        execute(connection -> {
            PreparedStatement pst;
            pst = connection.prepareStatement(" SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + " folder=?" + " AND fileName<>''" + " ORDER BY folder, fileName");

            // A child's folder column holds its parent's fileName, which is why the name is bound
            // here and not the path.
            statementSetValue(pst, 1, folder.getFileName());
            list.read(pst.executeQuery());
        });
        return list;
    }

    private MediaFileList listNestedFiles(MediaFile folder) {
        MediaFileList list = new MediaFileList();
        ModelList<MediaFile> files = listFilesOfFolder(folder);
        for (MediaFile source : files) {
            if (source.isDir()) {
                // Files from subfolders come first, and only one level deep, followed by this
                // folder's own files.
                list.add(listFilesOfFolder(source));
            }
        }
        for (MediaFile source : files) {
            if (!source.isDir()) {
                list.add(source);
            }
        }
        return list;
    }

    private static String buildPeriodCondition(Period period) {
        long startPro = period.getStartTime();
        long endPro = period.getEndTime();
        String fld = "timeRaw";
        // Matches rows that start strictly inside the period, or that started at or before its
        // start and are still running then. For a period of 100..200, a row at timeRaw 90 with
        // duration 20 matches (90<=100<110), and so does one at 150; one at 200 does not.
        return "((" + startPro + "<" + fld + " AND " + endPro + ">" + fld + " ) OR (" + startPro + ">=" + fld + " AND " + startPro + "<" + "(timeRaw+duration)" + " ))";
    }

    private static String buildFolderCondition(String folder, boolean includeChild) {
        // Кавычки в имени экранируются для SQL-литерала
        String escaped = String.valueOf(folder).replace("'", "''");
        // The trailing % turns the exact folder match into a prefix match over subfolders.
        return "(folder LIKE '" + escaped + (includeChild ? "%" : "") + "')";
    }

    private static String buildFolderConditionFor(MediaFile folder, boolean includeChild) {
        return buildFolderCondition(folder.getFolder().getEmptyIfNull(), includeChild);
    }

    private MediaFileList listFilesInPeriod(MediaFile folder, Period period, String fileType, int limit) {
        MediaFileList list = new MediaFileList();
        String cond = buildPeriodCondition(period);
        cond += " AND " + buildFolderConditionFor(folder, true);
        if (!TextUtils.isEmpty(fileType)) {
            // fileType goes into the literal unescaped, so only fixed values such as "video" are
            // passed.
            cond += " AND fileType='" + fileType + "'";
        }
        String sql = " SELECT " + " * " + " FROM " + sourcesTable + " WHERE " + cond + " ORDER BY folder, fileName";
        if (limit > 0) {
            sql = sql + " LIMIT " + limit;
        }
        fill(list, sql);
        return list;
    }

    private MediaFileList listVideosInPeriod(MediaFile folder, Period period, int limit) {
        return listFilesInPeriod(folder, period, "video", limit);
    }

    private MediaFileList listVideosInPeriodAll(MediaFile folder, Period period) {
        return listVideosInPeriod(folder, period, 0);
    }

    private MediaFile findVideoInPeriod(MediaFile folder, Period period) {
        ModelList<MediaFile> list = listVideosInPeriod(folder, period, 1);
        if (list.isEmpty()) {
            return null;
        }
        return list.get(0);
    }

    public final void addSource(MediaFile source) {
        // Inserting a row that is already stored would duplicate it, so only new models are
        // accepted.
        if (!source.isNew()) {
            throw new IllegalArgumentException("Source must be new model");
        }

        execute((connection) -> {
            // touch runs before the values are bound, so the stored timestamps include this write.
            source.touch();
            PreparedStatement pst = connection.prepareStatement("INSERT INTO " + sourcesTable + "(" +
                    "folder," +
                    "fileName," +
                    "fileExt," +
                    "fileType," +
                    "timeRaw," +
                    "duration," +
                        MediaFile.TIMED_CREATED +"," +
                        MediaFile.TIMED_UPDATED +
                    ") VALUES (?,?,?,?,?,?,?,?) ");

            // Text columns get an empty string in place of null; the empty fileName is what marks
            // the root folder.
            pst.setString(1, strNotNull(source.getFolder().get()));
            pst.setString(2, strNotNull(source.getFileName().get()));
            pst.setString(3, strNotNull(source.getFileExt().get()));
            pst.setString(4, strNotNull(source.getFileType().get()));
            statementSetValue(pst, 5, source.getTimeRaw());
            statementSetValue(pst, 6, source.getDuration());
            statementSetValue(pst, 7, source.attrTimed().attrCreated().get());
            statementSetValue(pst, 8, source.attrTimed().attrUpdated().get());

            pst.execute();
        });
    }

    private void updateSource(MediaFile source) {
        // Updating needs the stored id from attrId, which a new model does not have.
        if (source.isNew()) {
            throw new IllegalArgumentException("Source can not be new model");
        }

        execute((connection) -> {
            source.touch();
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "folder=?," +
                    "fileName=?," +
                    "fileExt=?," +
                    "fileType=?," +
                    "parseTime=?," +
                    "timeRaw=?," +
                    "duration=?," +
                        MediaFile.TIMED_CREATED +"=?," +
                        MediaFile.TIMED_UPDATED +"=?" +
                    " WHERE " + MediaFile.SOURCE_ID + "=?");

            pst.setString(1, strNotNull(source.getFolder().get()));
            pst.setString(2, strNotNull(source.getFileName().get()));
            pst.setString(3, strNotNull(source.getFileExt().get()));
            pst.setString(4, strNotNull(source.getFileType().get()));
            statementSetValue(pst, 5, source.getParseTime().get());
            statementSetValue(pst, 6, source.getTimeRaw());
            statementSetValue(pst, 7, source.getDuration());
            statementSetValue(pst, 8, source.attrTimed().attrCreated().get());
            statementSetValue(pst, 9, source.attrTimed().attrUpdated().get());
            pst.setLong(10, source.attrId().getLocalId());

            pst.execute();
        });
    }

    /**
     * Обновить время начала и продолжительность источника медиа.
     */
    public final void updatePlayback(ImageEntry entry) {
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "timeRaw=?," +
                    "duration=?," +
                    MediaFile.TIMED_UPDATED + "=?" +
                    " WHERE " + MediaFile.SOURCE_ID + "=?");

            statementSetValue(pst, 1, Long.valueOf(entry.getTimeInfo().getPeriod().getStartTime()));
            statementSetValue(pst, 2, Long.valueOf(entry.getTimeInfo().getPeriod().getDuration().get()));
            // Timestamps are in whole seconds, e.g. 1700000000123 ms becomes 1700000000.
            pst.setLong(3, System.currentTimeMillis() / 1000L);
            // The cast fails with ClassCastException if the entry does not also implement
            // Identifiable.
            pst.setLong(4, ((Identifiable) entry).getId());

            pst.execute();
        });
    }

    public final void updateParseTime(ImageEntry entry) {
        execute(connection -> {
            PreparedStatement pst = connection.prepareStatement(" UPDATE " + sourcesTable + " SET " + " " +
                    "parseTime=?" +
                    " WHERE " + MediaFile.SOURCE_ID + "=?");

            // Records the time of parsing in seconds, not the media time.
            pst.setLong(1, System.currentTimeMillis() / 1000L);
            pst.setLong(2, ((Identifiable) entry).getId());

            pst.execute();
        });
    }
}
