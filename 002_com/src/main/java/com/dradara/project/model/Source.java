/*
 * Abstract row model for the "source" table, one row per file or folder, with folder path, file
 * name, extension, category, parse time, raw time, duration and created/updated timestamps.
 * Subclasses add attributes through the children array, appended after these. Rows are linked by
 * the folder string, an empty folder meaning the root folder. getRelativePath,
 * getFoldersWithParent and getTitle all derive the hierarchy from that string rather than from
 * ids.
 */
package com.dradara.project.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.cydebex.core.model.IRowDateModel;
import org.cydebex.core.model.Model;
import org.cydebex.core.model.attr.Attributable;
import org.cydebex.core.model.attrs.CalendarAttr;
import org.cydebex.core.model.attrs.DateAttr;
import org.cydebex.core.model.attrs.LongAttr;
import org.cydebex.core.model.attrs.RowDateAttr;
import org.cydebex.core.model.attrs.StringAttr;
import org.cydebex.text.TextUtils;

import com.dradara.model.attr.FileExtensionAttr;
import com.dradara.model.attr.SourceCategoryAttr;

/**
 * Модель таблицы "source".
 * <p>
 * Файлы связаны между собой строковым полем folder, если поле не заполнено, значит родитель - корневая папка.
 */
public abstract class Source extends Model implements IRowDateModel {

    public static final String modelName = "source";

    public static final String folderKey = "folder";
    public static final String fileNameKey = "fileName";
    public static final String fileExtKey = "fileExt";
    public static final String fileTypeKey = "fileType";
    public static final String timeRawKey = "timeRaw";
    public static final String durationKey = "duration";
    public static final String parseTimeKey = "parseTime";
    public static final String timedKey = "timed";

    public static final String sourceIdColumn = join(modelName, "id");
    public static final String createdColumn = join(timedKey, "created");
    public static final String updatedColumn = join(timedKey, "updated");

    /**
     * The byte parameter only sets this public constructor apart from the private one-argument
     * one; children may be null, as Source() passes.
     */
    public Source(Attributable[] children, byte unused) {
        super(modelName,
                join(new Attributable[]{
                        new StringAttr(folderKey),
                        new StringAttr(fileNameKey),
                        new FileExtensionAttr(fileExtKey),
                        new SourceCategoryAttr(fileTypeKey),
                        new DateAttr(parseTimeKey),
                        new CalendarAttr(timeRawKey),
                        new LongAttr(durationKey),
                        new RowDateAttr(timedKey),
                },
                        children));
    }

    private Source(Attributable[] children) {
        this(children, (byte) 0);
    }

    public Source() {
        this(null, (byte) 0);
    }

    public final StringAttr getFolderAttr() {
        return (StringAttr) attr(folderKey);
    }

    public final StringAttr getFileNameAttr() {
        return (StringAttr) attr(fileNameKey);
    }

    public final FileExtensionAttr getExtAttr() {
        return (FileExtensionAttr) attr(fileExtKey);
    }

    public final SourceCategoryAttr getTypeAttr() {
        return (SourceCategoryAttr) attr(fileTypeKey);
    }

    public final DateAttr getParseTimeAttr() {
        return (DateAttr) attr(parseTimeKey);
    }

    public final CalendarAttr getTimeRawAttr() {
        return (CalendarAttr) attr(timeRawKey);
    }

    public final LongAttr getDurationAttr() {
        return (LongAttr) attr(durationKey);
    }

    @Override
    public RowDateAttr attrTimed() {
        return (RowDateAttr) attr(timedKey);
    }

    /**
     * Compares with the literal first, so a null category gives false.
     */
    public final boolean isVideo() {
        return "video".equals(getTypeAttr().get());
    }

    public final boolean isFolder() {
        return getTypeAttr().isFolder();
    }

    /**
     * The base class throws IllegalArgumentException on each call; RootFolderSource overrides it.
     */
    public boolean isRoot() {
        throw new IllegalArgumentException();
    }

    /**
     * Folders return the bare name; other types get "." and the extension, e.g. "clip" and "mp4"
     * give "clip.mp4". An empty extension leaves a trailing dot, as in "clip.". Nulls are read as
     * empty strings.
     */
    public String getFileName() {
        String filePath = getFileNameAttr().getEmptyIfNull();
        if (!getTypeAttr().isFolder()) {
            filePath += "." + getExtAttr().getEmptyIfNull();
        }
        return filePath;
    }

    /**
     * Puts the folder and the platform File.separator in front of getFileName when the folder is
     * non-empty; with no folder the bare file name is returned. SourceList.findByRelativePath
     * compares against this exact form.
     */
    public String getRelativePath() {
        String filePath = getFileName();
        String folder = getFolderAttr().getEmptyIfNull();
        if (!TextUtils.isEmpty(folder)) {
            filePath = folder + File.separator + filePath;
        }
        return filePath;
    }

    /**
     * Builds name + "_speed.mov" in the same folder, ignoring the stored extension: "clip" in
     * folder "trip" gives "trip", the separator, then "clip_speed.mov".
     */
    public String getVideoRecordFile() {
        String filePath = getFileNameAttr().getEmptyIfNull() + "_speed" + ".mov";
        String folder = getFolderAttr().getEmptyIfNull();
        if (!TextUtils.isEmpty(folder)) {
            filePath = folder + File.separator + filePath;
        }
        return filePath;
    }

    /**
     * Subtracts the zone's offset at variedTime, in milliseconds, then adds realTime. A null
     * offset means "UTC", and TimeZone.getTimeZone falls back to GMT for an id it does not
     * recognise. Example: "GMT+03:00" gives 10800000, so the result is variedTime - 10800000 +
     * realTime.
     */
    public static long adjustForTimeZone(long variedTime, String timeOffset, long realTime) {
        if (timeOffset == null) timeOffset = "UTC";

        TimeZone timeZone = TimeZone.getTimeZone(timeOffset);
        long timeZoneOffset = timeZone.getOffset(variedTime);
        return (variedTime - timeZoneOffset) + realTime;
    }

    /**
     * Same file means equal folder, file name, category and extension attributes, as judged by
     * each attribute's equals; ids, times and timestamps are not compared.
     */
    public final boolean isSameFile(Source exists) {
        if (getFolderAttr().equals(exists.getFolderAttr())
                && getFileNameAttr().equals(exists.getFileNameAttr())
                && getTypeAttr().equals(exists.getTypeAttr())
                && getExtAttr().equals(exists.getExtAttr())
        ) {
            return true;
        }
        return false;
    }

    /**
     * Returns each ancestor path of the folder, shortest first, always joined with "/" even where
     * getRelativePath uses File.separator. Backslashes become "/" first and empty segments are
     * skipped, so a\b//c/ gives a, a/b and a/b/c. A null or empty folder gives an empty array.
     */
    public String[] getFoldersWithParent() {
        String folders = getFolderAttr().get();
        if (TextUtils.isEmpty(folders)) {
            return new String[0];
        }

        folders = normalizeSeparators(folders);
        String[] items = folders.split("/");

        // List to store the result
        List<String> result = new ArrayList<>();

        String currentPath = "";
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {

                if (TextUtils.isEmpty(currentPath)) {
                    currentPath = item;
                } else {
                    currentPath = currentPath + "/" + item;
                }
                result.add(currentPath);
            }
        }
        return result.toArray((length) -> new String[length]);
    }

    /**
     * Created is written once, while still null; updated is reset to the current time on each
     * call.
     */
    public final void updateTimestamps() {
        if (attrTimed().attrCreated().isNull()) {
            attrTimed().attrCreated().set(Calendar.getInstance());
        }
        attrTimed().attrUpdated().set(Calendar.getInstance());
    }

    /**
     * Возвращает заголовок для отображения в интерфейсе
     *
     * @return String заголовок
     */
    public String getTitle() {
        // For folders whose name is longer than the folder plus one character, the first
        // folder.length()+1 characters are cut, e.g. folder "a" and name "a/b" give "b"; the
        // prefix itself is not compared. Other types, and folders with an empty name or folder,
        // return the stored name.
        String title = getFileNameAttr().getEmptyIfNull();
        String folder = getFolderAttr().getEmptyIfNull();
        //  забираем если папка, для других типов, название файла и так корректное
        if (getTypeAttr().isFolder() && title.length() > 0 && folder.length() > 0 && title.length() > folder.length() + 1) {
            title = title.substring(folder.length() + 1);
        }
        return title;
    }

    // Helper to normalize the separators (replace \ with /)
    private static String normalizeSeparators(String path) {
        // Only backslashes are replaced; forward slashes and every other character pass through.
        return path.replace("\\", "/");
    }
}
