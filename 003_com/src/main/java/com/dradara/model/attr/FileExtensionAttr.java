/*
 * Restricts a string attribute to a fixed list of file extensions. The extensions are grouped into
 * gpx, video, telemiger and image arrays, which SourceCategoryAttr uses to pick a category. A null
 * value, or any value outside the list, clears the attribute instead of being stored.
 */
package com.dradara.model.attr;

import java.util.Arrays;

import org.cydebex.core.model.attrs.StringAttr;

/**
 * Расширение файла
 */
public final class FileExtensionAttr extends StringAttr {
    public final static String gpxValue = "gpx";
    public final static String mp4Value = "mp4";
    public final static String movValue = "mov";
    public final static String tmgValue = "tmg";
    public final static String jpgValue = "jpg";
    public final static String jpegValue = "jpeg";
    public final static String pngValue = "png";
    public final static String bmpValue = "bmp";
    public final static String gifValue = "gif";
    public final static String tifValue = "tif";
    public final static String tiffValue = "tiff";


    /**
     * This is the union of the four group arrays, so adding an extension means updating both this
     * array and its group.
     */
    public final static String[] allValues = {
            gpxValue, mp4Value, movValue, tmgValue, jpgValue, jpegValue, pngValue, bmpValue,
            gifValue, tifValue, tiffValue
    };

    public final static String[] gpxValues = {
            gpxValue
    };


    public final static String[] videoValues = {
            mp4Value, movValue
    };

    public final static String[] telemigerValues = {
            tmgValue
    };

    public final static String[] imageValues = {
            jpgValue, jpegValue, pngValue, bmpValue, gifValue, tifValue, tiffValue
    };

    public FileExtensionAttr(String name) {
        super(name);
    }

    @Override
    public final void set(String value) {
        if (value == null) {
            clean();
            return;
        }

        // Matching ignores case, but the value is stored as given. For example, "JPG" is accepted
        // and kept as "JPG", while "txt" clears the attribute.
        if (!Arrays.asList(allValues).contains(value.toLowerCase())) {
            clean();
        } else {
            super.set(value);
        }
    }

    private boolean isUnset() {
        return isNull();
    }

    /**
     * Applies the same null check and case-insensitive membership rule as set.
     */
    private static boolean isValid(String value) {
        if (value == null) {
            return false;
        }
        return Arrays.asList(allValues).contains(value.toLowerCase());
    }

}
