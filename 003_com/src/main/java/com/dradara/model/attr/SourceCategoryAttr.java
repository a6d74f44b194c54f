/*
 * Restricts a string attribute to six resource categories and maps between categories, file
 * extensions and SourceType values. setByFileExtension picks a category from the extension groups
 * in FileExtensionAttr and stores it through set, which clears the attribute for anything
 * unlisted. The geo category is accepted, and typeOf reads it back as GPX, but neither an
 * extension nor a SourceType maps to it.
 */
package com.dradara.model.attr;

import com.dradara.sdk.SourceType;

import java.util.Arrays;

import org.cydebex.core.model.attrs.StringAttr;
import org.cydebex.text.TextUtils;

/**
 * Категория ресурса
 */
public final class SourceCategoryAttr extends StringAttr {

    public final static String folderValue = "folder";
    public final static String gpxValue = "gpx";
    public final static String videoValue = "video";
    public final static String telemigerValue = "telemiger";
    public final static String imageValue = "image";
    public final static String geoValue = "geo";


    public final static String[] values = {
            folderValue, gpxValue, videoValue, telemigerValue, imageValue, geoValue
    };

    public SourceCategoryAttr(String name) {
        super(name);
    }

    @Override
    public final void set(String value) {
        // This check is case-sensitive and accepts null input: isValid(null) is false, so null
        // clears the attribute.
        if (isValid(value)) {
            super.set(value);
        } else {
            clean();
        }
    }

    /**
     * An unknown extension yields null, which set turns into a clean. For example, "MP4" is
     * lowercased and stored as "video".
     */
    public final void setByFileExtension(String extension) {
        String value = categoryForExtension(extension);
        set(value);
    }

    private boolean isUnset() {
        return isNull();
    }

    public final boolean isFolder() {
        return folderValue.equals(get());
    }

    private boolean isGpx() {
        return gpxValue.equals(get());
    }

    private boolean isVideo() {
        return videoValue.equals(get());
    }

    private boolean isTelemiger() {
        return telemigerValue.equals(get());
    }

    private boolean isImage() {
        return imageValue.equals(get());
    }

    private boolean isGeo() {
        return geoValue.equals(get());
    }


    public static boolean isValid(String value) {
        return Arrays.asList(values).contains(value);
    }

    private static String categoryForExtension(String extension) {
        // An extension that TextUtils.isEmpty reports as empty is treated as a folder.
        if (TextUtils.isEmpty(extension)) {
            return folderValue;
        } else {

            extension = extension.toLowerCase();

            // The four groups share no extension, so the order of these checks does not change the
            // result.
            if (Arrays.asList(FileExtensionAttr.gpxValues).contains(extension)) {
                return gpxValue;
            } else if (Arrays.asList(FileExtensionAttr.videoValues).contains(extension)) {
                return videoValue;
            } else if (Arrays.asList(FileExtensionAttr.imageValues).contains(extension)) {
                return imageValue;
            } else if (Arrays.asList(FileExtensionAttr.telemigerValues).contains(extension)) {
                return telemigerValue;
            }

            return null;
        }
    }

    public static String nameOf(SourceType sourceType) {
        // Switching on a null enum would throw NullPointerException, hence the early return.
        if (sourceType == null) {
            return null;
        }

        switch (sourceType) {
            case FOLDER:
                return folderValue;

            case VIDEO:
                return videoValue;

            case GPX:
                return gpxValue;

            case TELEMIGER:
                return telemigerValue;

            case IMAGE:
                return imageValue;

            // Any SourceType not listed above has no category name.
            default:
                return null;
        }
    }

    public static SourceType typeOf(String name) {
        if (name == null) {
            return null;
        }

        // Both "gpx" and "geo" map to GPX, so typeOf("geo") followed by nameOf gives "gpx". The
        // null check comes first because a String switch on null throws.
        switch (name) {
            case SourceCategoryAttr.imageValue:
                return SourceType.IMAGE;
            case SourceCategoryAttr.gpxValue:
            case SourceCategoryAttr.geoValue:
                return SourceType.GPX;
            case SourceCategoryAttr.videoValue:
                return SourceType.VIDEO;
            case SourceCategoryAttr.folderValue:
                return SourceType.FOLDER;
            case SourceCategoryAttr.telemigerValue:
                return SourceType.TELEMIGER;
            default:
                return null;
        }
    }


}
