/*
 * Abstract model for one file or folder, stored with the "source" prefix. The constructor puts the
 * shared attributes (folder, name, extension, category, parse time, raw time, duration, row dates)
 * ahead of a subclass's own attributes. The other methods read these attributes to build display
 * names, paths and cumulative folder prefixes, compare two entries by their location, convert
 * timestamps between time zones and stamp the created and updated times.
 */
package com.dradara.desktop.model;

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

public abstract class MediaFile extends Model implements IRowDateModel {
    public static final String SOURCE = "source";

    public static final String FOLDER = "folder";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_EXT = "fileExt";
    public static final String FILE_TYPE = "fileType";
    public static final String TIME_RAW = "timeRaw";
    public static final String DURATION = "duration";
    public static final String PARSE_TIME = "parseTime";

    public static final String TIMED = "timed";

    /**
     * Id and timestamp column names are built with join from the prefixes above.
     */
    public static final String SOURCE_ID = join(SOURCE, "id");
    
    public static final String TIMED_CREATED = join(TIMED, "created");
    public static final String TIMED_UPDATED = join(TIMED, "updated");
    
    protected MediaFile(Attributable[] attrs){
        // Delegates to the public constructor with a byte of 0.
        this(attrs, (byte)0);
    }
    
    public MediaFile(Attributable[] attrs, byte b){
        // The shared attributes come first, and the attributes passed in by a subclass are
        // combined after them into one array for the base Model.
        super(SOURCE, join(new Attributable[] {
                new StringAttr(FOLDER),
                new StringAttr(FILE_NAME),
                new FileExtensionAttr(FILE_EXT),
                new SourceCategoryAttr(FILE_TYPE),
                new DateAttr(PARSE_TIME),
                new CalendarAttr(TIME_RAW),
                new LongAttr(DURATION),
                new RowDateAttr(TIMED)
        }, attrs));
    }
    
    public MediaFile(){
        // Resolves to the one-argument constructor, so no subclass attributes are added.
        this(null);
    }
    
    public StringAttr getFolder(){
        return attr(FOLDER);
    }
    
    public StringAttr getFileName(){
        return attr(FILE_NAME);
    }
    
    public FileExtensionAttr getFileExt(){
        return attr(FILE_EXT);
    }
    
    public SourceCategoryAttr getFileType(){
        return attr(FILE_TYPE);
    }
    
    public DateAttr getParseTime(){
        return attr(PARSE_TIME);
    }
    
    public CalendarAttr getTimeRaw(){
        return attr(TIME_RAW);
    }
    
    public LongAttr getDuration(){
        return attr(DURATION);
    }
    
    @Override
    public RowDateAttr attrTimed(){
        return attr(TIMED);
    }
    
    private boolean isVideo(){
        final String type = getFileType().get();
        // The comparison is exact and case-sensitive against the category's string value.
        return "video".equals(type);
    }
    
    public final boolean isDir(){
        return getFileType().isFolder();
    }
    
    public boolean isSupported(){
        // Throws unless a subclass overrides it.
        throw new IllegalArgumentException();
    }
    
    /**
     * A folder gets no extension. A file with name "clip" and extension "mp4" gives "clip.mp4",
     * and a file with no extension gives "clip." because the empty extension still follows the
     * dot.
     */
    public final String getFullName(){
        String name = getFileName().getEmptyIfNull();
        if(!getFileType().isFolder()){
            name += '.' + getFileExt().getEmptyIfNull();
        }
        return name;
    }
    
    /**
     * With folder "a/b" this gives "a/b" + File.separator + "clip.mp4"; with an empty folder it
     * gives only the full name. The separator is the platform's own.
     */
    public final String getPath(){
        String fullName = getFullName();
        String folder = getFolder().getEmptyIfNull();
        
        if(TextUtils.isEmpty(folder)){
            return fullName;
        }
        return folder + File.separator + fullName;
    }
    
    /**
     * Always appends "_speed.mov" to the bare name, whatever the file's own extension, and
     * prefixes the folder in the same way as getPath.
     */
    private String getSpeedFileName(){
        String name = getFileName().getEmptyIfNull()+"_speed.mov";
        
        String folder = getFolder().getEmptyIfNull();
        if(TextUtils.isEmpty(folder)){
            return name;
        }
        return folder + File.separator + name;
    }
    
    /**
     * Subtracts the zone's offset at the given instant and then adds timeDelta. A null zone id
     * means UTC, whose offset is 0. For example, 3600000 ms in a zone at +1h gives 0, plus
     * timeDelta. An unrecognised id falls back to GMT in TimeZone.getTimeZone.
     */
    public static long adjustForTimeZone(long timeMillis, String timeZoneId, long timeDelta){
        if(timeZoneId == null){
            timeZoneId = "UTC";
        }
        TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
        timeMillis -= timeZone.getOffset(timeMillis);
        return timeMillis + timeDelta;
    }
    
    private static String normalizeSeparators(String path){
        return path.replace("\\", "/");
    }
    
	/**
	 * Equality depends only on folder, name, category and extension, and ignores ids and
	 * timestamps; f must not be null.
	 */
	public final boolean isSameFile(MediaFile f) {
		if (!getFolder().equals(f.getFolder())){ return false; }
		if (!getFileName().equals(f.getFileName())){ return false; }
		if (!getFileType().equals(f.getFileType())){ return false; }
		if (!getFileExt().equals(f.getFileExt())){ return false; }
		return true;
	}
    
	/**
	 * Returns each cumulative prefix of the folder. For example, "a\\b//c" becomes "a/b//c",
	 * splits into a, b, "", c, skips the empty part and gives "a", "a/b", "a/b/c". An empty folder
	 * gives an empty array. A leading slash produces an empty first part, so it is dropped.
	 */
	public final String[] getFolderParts(){
        final String folder = getFolder().get();
        if(TextUtils.isEmpty(folder)){
        	return new String[]{};
        }
        final String[] parts = normalizeSeparators(folder).split("/");
        
    	final List<String> folders = new ArrayList<>();

        String path = "";
		for (String part : parts) {
        	if (TextUtils.isEmpty(part)) {
        		continue;
        	}
        	if (TextUtils.isEmpty(path)) {
        		path = part;
        	} else {
        		path += "/" + part;
        	}
        	folders.add(path);
		}
        return folders.toArray(String[]::new);
	}
	
	/**
	 * The created time is set only while it is still null, so it keeps the first touch; the
	 * updated time is replaced on every call.
	 */
	public final void touch(){
		if (attrTimed().attrCreated().isNull()) {
			attrTimed().attrCreated().set(Calendar.getInstance());
		}
		attrTimed().attrUpdated().set(Calendar.getInstance());
	}

    /**
     * Applies only to folders whose name is longer than the folder path plus one character. It
     * drops folder.length()+1 leading characters, going by length alone. For example, folder "a/b"
     * and name "a/b/c" give "c". Every other case returns the name unchanged.
     */
    public String getBaseName() {
        String fileName = getFileName().getEmptyIfNull();
        String folder = getFolder().getEmptyIfNull();
        if (getFileType().isFolder() && (fileName.length() > 0) && (folder.length() > 0) && (fileName.length() > (folder.length() + 1))) {
            return fileName.substring(folder.length() + 1);
        }
        return fileName;
    }
}
